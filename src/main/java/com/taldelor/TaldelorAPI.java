package com.taldelor;

import android.graphics.Bitmap;

import com.taldelor.audio.VoiceEffect;
import com.taldelor.bean.TaldelorMessage;
import com.taldelor.bean.TaldelorRoom;
import com.taldelor.bean.TaldelorTargetable;
import com.taldelor.bean.TaldelorUser;
import com.taldelor.net.TaldelorRequestFuture;

import java.io.IOException;
import java.io.InputStream;

/**
 * Instances come from Taldelor.makeTaldelorAPIForUser and are cached per app key and username, so
 * repeated calls for one user can return the same object. Methods documented as asynchronous
 * return before the work completes; those returning TaldelorRequestFuture hand back a request token,
 * while the void ones give no token at all.
 */
public interface TaldelorAPI {
	/**
	 * Key for getUserState naming the rooms the user has entered; the result comes back as Object
	 * and the caller must cast it.
	 */
	public final static String STATE_ENTERED_ROOMS = "taldelor_entered_rooms";
	/**
	 * Key for getUserState naming the user's own id. These two keys are the only ones the
	 * getUserState doc lists as available.
	 */
	public final static String STATE_USER_ID = "taldelor_self_userid";

	/**
	 * 获取当前用户
	 * 
	 * @return 用户名称（账号）
	 */
	public String getUsername();

	/**
	 * 获取appkey
	 */
	public String getAppKey();

	/**
	 * 判断是否为登陆状态
	 */
	public boolean isOnline();

	/**
	 * 登陆用户
	 */
	public void login();

	/**
	 * 用户退出
	 */
	public void logout();

	/**
	 * 获取系统状态
	 * 
	 * @param key
	 *            目前可用key：STATE_ENTERED_ROOMS，STATE_USER_ID
	 */
	public Object getUserState(String key);

	/**
	 * 添加登陆监听
	 * 
	 * @param listener
	 *            回调接口
	 */
	public void addLoginListener(TaldelorLoginListener listener);

	/**
	 * 移除登陆监听
	 * 
	 * @param listener
	 *            回调接口
	 */
	public void removeLoginListener(TaldelorLoginListener listener);

	/**
	 * 移除所有登陆监听
	 */
	public void removeAllLoginListener();

	/**
	 * 添加房间消息监听
	 * 
	 * @param listener
	 *            回调接口
	 */
	public void addRoomListener(TaldelorRoomListener listener);

	/**
	 * 移除房间消息监听
	 * 
	 * @param listener
	 *            回调接口
	 */
	public void removeRoomListener(TaldelorRoomListener listener);

	/**
	 * 移除所有房间监听
	 */
	public void removeAllRoomListener();

	/**
	 * 添加用户消息监听
	 * 
	 * @param listener
	 *            回调接口
	 */
	public void addUserListener(TaldelorUserListener listener);

	/**
	 * 移除用户消息监听
	 * 
	 * @param listener
	 *            回调接口
	 */

	public void removeUserListener(TaldelorUserListener listener);

	/**
	 * 移除所有用户监听
	 */
	public void removeAllUserListener();

	/**
	 * 添加私聊消息监听
	 * 
	 * @param listener
	 */
	public void addChatListener(TaldelorChatListener listener);

	/**
	 * 移除私聊消息监听
	 * 
	 * @param listener
	 */
	public void removeChatListener(TaldelorChatListener listener);

	/**
	 * 
	 * 移除所有私聊监听
	 */
	public void removeAllChatListener();

	/**
	 * 设置静音状态
	 * 
	 * @param mute
	 */
	public void setMute(boolean mute);

	/**
	 * 获取用户信息，该接口异步返回
	 * 
	 * @param user
	 *            用户
	 * @return 请求token
	 */
	public TaldelorRequestFuture getUserInfo(TaldelorUser user);

	/**
	 * 获取房间列表，该接口异步返回
	 * 
	 * @param offset
	 *            起始页码
	 */
	public TaldelorRequestFuture getRoomList(int offset);

	/**
	 * 房间内用户列表，该接口异步返回
	 * 
	 * @param room
	 *            房间信息
	 * @param offset
	 *            起始页码
	 */
	public void getRoomUserList(TaldelorRoom room, int offset);

	/**
	 * 进入房间
	 * 
	 * @param room
	 *            需要进入的房间
	 */
	public void enterRoom(TaldelorRoom room);

	/**
	 * 离开房间
	 * 
	 * @param room
	 *            需要离开的房间
	 */
	public void leaveRoom(TaldelorRoom room);

	/**
	 * 申请麦
	 * 
	 * @param room
	 *            目标房间
	 */
	public void requestMic(TaldelorRoom room);

	/**
	 * 释放麦
	 * 
	 * @param room
	 *            目标房间
	 */
	public void releaseMic(TaldelorRoom room);

	/**
	 * 修改用户信息
	 * 
	 * @param newUser
	 *            用户信息
	 * @param avatarImage
	 *            用户头像
	 */
	public TaldelorRequestFuture modifyUserInfo(TaldelorUser newUser, Bitmap avatarImage);

	/**
	 * 举报用户
	 * 
	 * @param user
	 *            用户
	 * @param reportType
	 * @param reason
	 *            被举报的原因
	 * @param msg
	 */
	public TaldelorRequestFuture report(TaldelorUser user, int reportType, String reason, TaldelorMessage msg);

	/**
	 * 下载资源
	 * 
	 * @param url
	 * @param targetFile
	 * @param listener
	 * @throws IOException
	 */
	public TaldelorRequestFuture downloadRes(String url, String targetFile, TaldelorProgressListener listener)
			throws IOException;

	/**
	 * 发消息
	 * 
	 * @param msg
	 */
	public void sendMessageToTarget(TaldelorMessage msg);

	/**
	 * 获取历史记录
	 * 
	 * @param target
	 * @param start
	 * @param limit
	 * @param before
	 */
	public TaldelorRequestFuture getHistoryMessage(TaldelorTargetable target, long start, int limit, boolean before);

	/**
	 * 发送语音
	 * 
	 * @param target
	 *            目标
	 * @param voiceEffect
	 * @param roomMode
	 * @param timeout
	 *            语音最长时间
	 */
	public boolean startTalkTo(TaldelorTargetable target, VoiceEffect voiceEffect,boolean roomMode,long timeout);

	/**
	 * 结束对讲
	 */
	public void stopTalk();

	/**
	 * 播放音频
	 * 
	 * @param in
	 *            音频流
	 * @param listener
	 *            播放回调
	 */
	public void startPlayStream(InputStream in, TaldelorStreamPlayListener listener);

	/**
	 * 停止播放
	 */
	public void stopPlayStream();

}
