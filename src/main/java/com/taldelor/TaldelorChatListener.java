package com.taldelor;

import com.taldelor.audio.VoiceEffect;
import com.taldelor.bean.TaldelorMessage;
import com.taldelor.bean.TaldelorTargetable;
import com.taldelor.bean.TaldelorVoiceMessage;

import java.util.List;

/**
 * Every callback takes the app key and username first. onStartTalkTo and onStopTalkTo carry the same
 * target, voice effect and room mode flag that TaldelorAPI.startTalkTo takes; onStopTalkTo adds the
 * resulting voice message, elapsed time and status.
 */
public interface TaldelorChatListener {

	/**
	 * 接受消息
	 * 
	 * @param appKey
	 * @param username
	 * @param message
	 */
	public void onReceiveMessage(String appKey, String username, TaldelorMessage message);

	/**
	 * 接收语音
	 * 
	 * @param appKey
	 * @param username
	 * @param target
	 * @param src
	 */
	public void onReceiveVoiceMessage(String appKey, String username, TaldelorTargetable target, TaldelorTargetable src);

	/**
	 * 语音播放完毕
	 * 
	 * @param appKey
	 * @param username
	 * @param target
	 * @param src
	 */
	public void onVoiceMessageEnd(String appKey, String username, TaldelorTargetable target, TaldelorTargetable src);

	/**
	 * 发送消息
	 * 
	 * @param appKey
	 * @param username
	 * @param message
	 * @param status
	 */
	public void onSendMessage(String appKey, String username, TaldelorMessage message, int status);

	/**
	 * 获取历史消息记录
	 * 
	 * @param appKey
	 * @param username
	 * @param target
	 * @param offset
	 * @param messages
	 * @param append
	 * @param status
	 */
	public void onGetHistoryMessages(String appKey, String username, TaldelorTargetable target, long offset,List<TaldelorMessage> messages, boolean append, int status);

	/**
	 * 开始对讲
	 * 
	 * @param appKey
	 * @param username
	 * @param target
	 * @param voiceEffect
	 * @param roomMode
	 */
	public void onStartTalkTo(String appKey, String username, TaldelorTargetable target, VoiceEffect voiceEffect, boolean roomMode);

	/**
	 * 结束对讲
	 * 
	 * @param appKey
	 * @param username
	 * @param target
	 * @param voiceEffect
	 * @param roomMode
	 * @param msg
	 * @param timeElapsed
	 * @param status
	 */
	public void onStopTalkTo(String appKey, String username, TaldelorTargetable target, VoiceEffect voiceEffect, boolean roomMode,TaldelorVoiceMessage msg, long timeElapsed, int status);

}
