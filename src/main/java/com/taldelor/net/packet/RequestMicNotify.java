/*
 * Reads the room id long, the user id string and the session key long, in that order. Unlike the
 * other notifies here, its constructor takes a requestCode and passes it on to Packet.
 */
package com.taldelor.net.packet;

import com.taldelor.net.Packet;
import com.taldelor.net.PacketCodec;
import com.taldelor.net.crypt.EncryptMode;

/**
 * 有人开始会话语音：roomId(8), userId, sessionKey(8)
 * 
 */
public class RequestMicNotify extends Packet {

	public RequestMicNotify(int code, int requestCode, EncryptMode encryptMode, boolean isRequest) {
		super(code, requestCode, encryptMode, isRequest);
	}

	private long roomId;
	private String userId;
	private long sessionKey;

	@Override
	public PacketCodec decrypt() {
		super.decrypt();
		roomId = getBuffer().getLong();
		userId = readString();
		sessionKey = getBuffer().getLong();
		return this;
	}

	public long getRoomId() {
		return roomId;
	}

	public String getUserId() {
		return userId;
	}

	public long getSessionKey() {
		return sessionKey;
	}
}
