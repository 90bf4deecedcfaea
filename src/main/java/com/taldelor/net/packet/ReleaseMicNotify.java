/*
 * Reads the room id and the session key, then a third long that is stored through setTimeStamp on
 * the packet rather than in a field of its own, so callers get it with getTimeStamp.
 */
package com.taldelor.net.packet;

import com.taldelor.net.Packet;
import com.taldelor.net.PacketCodec;
import com.taldelor.net.crypt.EncryptMode;

/**
 * 会话语音结束：roomId(8), sessionKey(8), timestamp(8)；时间到时 sessionKey 等于 timestamp
 * 
 */
public class ReleaseMicNotify extends Packet {

	public ReleaseMicNotify(int code, EncryptMode encryptMode, boolean isRequest) {
		super(code, encryptMode, isRequest);
	}

	private long roomId;
	private long sessionKey;

	@Override
	public PacketCodec decrypt() {
		super.decrypt();
		roomId = getBuffer().getLong();
		sessionKey = getBuffer().getLong();
		setTimeStamp(getBuffer().getLong());
		return this;
	}

	public long getRoomId() {
		return roomId;
	}

	public long getSessionKey() {
		return sessionKey;
	}
}
