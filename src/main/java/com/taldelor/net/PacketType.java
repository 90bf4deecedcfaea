package com.taldelor.net;

import com.taldelor.net.crypt.EncryptMode;
import com.taldelor.net.packet.ClientOnlineNotify;
import com.taldelor.net.packet.EnterRoomRequest;
import com.taldelor.net.packet.EnterRoomResponse;
import com.taldelor.net.packet.ForceLogoutNotify;
import com.taldelor.net.packet.LeaveRoomRequest;
import com.taldelor.net.packet.LeaveRoomResponse;
import com.taldelor.net.packet.LoginApiRequest;
import com.taldelor.net.packet.LoginApiResponse;
import com.taldelor.net.packet.LogoutRequest;
import com.taldelor.net.packet.LogoutResponse;
import com.taldelor.net.packet.PushMessageNotify;
import com.taldelor.net.packet.ReleaseMicNotify;
import com.taldelor.net.packet.ReleaseMicRequest;
import com.taldelor.net.packet.ReleaseMicResponse;
import com.taldelor.net.packet.RequestMicNotify;
import com.taldelor.net.packet.RequestMicRequest;
import com.taldelor.net.packet.RequestMicResponse;
import com.taldelor.net.packet.RoomMessageNotify;
import com.taldelor.net.packet.RoomVoiceNotify;
import com.taldelor.net.packet.SendMessageRequest;
import com.taldelor.net.packet.SendMessageResponse;
import com.taldelor.net.packet.SendRoomMessageRequest;
import com.taldelor.net.packet.SendRoomMessageResponse;
import com.taldelor.net.packet.SendVoiceRequest;
import com.taldelor.net.packet.ShortMessageNotify;
import com.taldelor.net.packet.UserListRequest;
import com.taldelor.net.packet.UserListResponse;
import com.taldelor.net.packet.UserLoginRequest;
import com.taldelor.net.packet.UserLoginResponse;
import com.taldelor.utils.AppLog;

import java.lang.reflect.Constructor;
import java.util.HashMap;

/**
 * 消息类型
 * 
 */
public enum PacketType {

	/**
	 * 登录验证
	 */
	C2L_REQ_LOGIN_API(new LoginApiRequest(15000, EncryptMode.UNECRYPT, true)), L2C_RESP_LOGIN_API(
	new LoginApiResponse(15001, 15000, EncryptMode.UNECRYPT, false)),

	/**
	 * 用户登录
	 */
	C2U_REQ_LOGIN_API(new UserLoginRequest(15002, EncryptMode.UNECRYPT, true)), U2C_RESP_LOGIN_API(
	new UserLoginResponse(15003, 15002, EncryptMode.ENCRYPT, false)),

	/**
	 * 用户登出
	 */
	C2U_REQ_LOGOUT_API(new LogoutRequest(15004, EncryptMode.ENCRYPT, true)), U2C_RESP_LOGOUT_API(new LogoutResponse(15005, 15004, EncryptMode.ENCRYPT, false)),

	/**
	 * 上线
	 */
	C2U_NOTIFY_CLIENT_ONLINE_API(new ClientOnlineNotify(15006, EncryptMode.ENCRYPT, false)),

	/**
	 * 强制下线
	 */
	U2C_SYN_FORCE_LOGOUT_API(new ForceLogoutNotify(15100, EncryptMode.ENCRYPT, false)),

	/**
	 * 服务端推送消息
	 */
	U2C_NOTIFY_PUSH_MSG_API(new PushMessageNotify(15101, EncryptMode.ENCRYPT, false)),

	/**
	 * 发短消息
	 */
	C2U_REQ_SHORT_MSG_API(new SendMessageRequest(15200, EncryptMode.ENCRYPT, true)), U2C_RESP_SHORT_MSG_API(new SendMessageResponse(15201, 15200, EncryptMode.ENCRYPT, false)),

	/**
	 * 接短消息
	 */
	U2C_NOTIFY_SHORT_MSG_API(new ShortMessageNotify(15202, EncryptMode.ENCRYPT, false)),

	// 实时会话

	/**
	 * 加入会话
	 */
	C2U_REQ_ENTER_ROOM_API(new EnterRoomRequest(15300, EncryptMode.ENCRYPT, true)), U2C_RESP_ENTER_ROOM_API(
	new EnterRoomResponse(15301, 15300, EncryptMode.ENCRYPT, false)),

	/**
	 * 退出会话
	 */
	C2U_REQ_LEAVE_ROOM_API(new LeaveRoomRequest(15302, EncryptMode.ENCRYPT, true)), U2C_RESP_LEAVE_ROOM_API(new LeaveRoomResponse(15303, 15302, EncryptMode.ENCRYPT, false)),

	/**
	 * 获取用户列表
	 */
	C2U_REQ_USER_LIST_API(new UserListRequest(15304, EncryptMode.ENCRYPT, true)), U2C_RESP_USER_LIST_API(
	new UserListResponse(15305, 15304, EncryptMode.ENCRYPT, true)),

	/**
	 * 发送会话文本消息
	 */
	C2U_REQ_ROOM_SENDMSG_API(new SendRoomMessageRequest(15306, EncryptMode.ENCRYPT, true)), U2C_RESP_ROOM_SENDMSG_API(
	new SendRoomMessageResponse(15307, 15306, EncryptMode.ENCRYPT, false)),

	/**
	 * 接收会话文本消息
	 */
	U2C_NOTIFY_ROOM_RECVTMSG_API(new RoomMessageNotify(15308, EncryptMode.ENCRYPT, false)),

	/**
	 * 申请会话语音
	 */
	C2U_REQ_ROOM_VOICEBEGIN_API(new RequestMicRequest(15309, EncryptMode.ENCRYPT, true)), U2C_RESP_ROOM_VOICEBEGIN_API(
	new RequestMicResponse(15310, 15309, EncryptMode.ENCRYPT, false)), U2C_NOTIFY_ROOM_VOICEBEGIN_API(
	new RequestMicNotify(15311, 15310, EncryptMode.ENCRYPT, false)),

	/**
	 * 发送会话语音
	 */
	C2U_REQ_ROOM_SENDVOICE_API(new SendVoiceRequest(15312, EncryptMode.ENCRYPT, false)), U2C_NOTIFY_ROOM_RECVVOICE_API(
	new RoomVoiceNotify(15313, EncryptMode.ENCRYPT, false)),

	/**
	 * 停止会话语音
	 */
	C2U_REQ_ROOM_VOICEEND_API(new ReleaseMicRequest(15314, EncryptMode.ENCRYPT, true)), U2C_RESP_ROOM_VOICEEND_API(
	new ReleaseMicResponse(15315, 15314, EncryptMode.ENCRYPT, false)), U2C_NOTIFY_ROOM_VOICEEND_API(
	new ReleaseMicNotify(15316, EncryptMode.ENCRYPT, false));

	/**
	 * Template packet for this type. Callers get copies from newPacket, never the template itself.
	 */
	private Packet packet;

	PacketType(Packet packet) {
		this.packet = packet;
		// Codes go into the map held by Registry, because an enum constructor cannot use the
		// enum's own static fields. A repeated code replaces the earlier entry.
		registry().put(packet.getCode(), this);
	}

	/**
	 * setAccessible lets a private constructor be used. If construction fails, packet stays null,
	 * the type is not registered and newPacket throws NullPointerException.
	 */
	PacketType(int code, boolean isRequest, EncryptMode encryptMode, Class<? extends Packet> clazz) {
		try {
			Constructor<? extends Packet> constructor = clazz.getDeclaredConstructor(int.class, EncryptMode.class, boolean.class);
			constructor.setAccessible(true);
			packet = constructor.newInstance(code, encryptMode, isRequest);
			registry().put(code, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same, for response types that also carry the code of the request they answer; for example,
	 * 15001 answers 15000.
	 */
	PacketType(int code, int requestCode, boolean isRequest, EncryptMode encryptMode, Class<? extends Packet> clazz) {
		try {
			Constructor<? extends Packet> constructor = clazz.getDeclaredConstructor(int.class, int.class, EncryptMode.class, boolean.class);
			constructor.setAccessible(true);
			packet = constructor.newInstance(code, requestCode, encryptMode, isRequest);
			registry().put(code, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final Packet newPacket() {
		Packet p = null;
		try {
			// copy returns null on failure, so this can return null too.
			p = packet.copy();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return p;
	}

	/**
	 * For an unregistered id, get returns null and this throws NullPointerException. Each lookup
	 * is logged.
	 */
	public static Packet forId(int id) {
		AppLog.debug("", "find package id --- > " + id);
		return registry().get(id).newPacket();
	}

	private static HashMap<Integer, PacketType> registry() {
		return Registry.registry;
	}

	/**
	 * This nested class is initialised on first use, before the first enum constant registers its
	 * code.
	 */
	final static class Registry {
		static HashMap<Integer, PacketType> registry = new HashMap<Integer, PacketType>();
	}
}
