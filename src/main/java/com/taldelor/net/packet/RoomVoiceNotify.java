/*
 * Reads the session key, then an unsigned two-byte length (0 to 65535) and exactly that many data
 * bytes; a length of 320 gives a 320-byte array.
 */
package com.taldelor.net.packet;

import com.taldelor.net.Packet;
import com.taldelor.net.PacketCodec;
import com.taldelor.net.crypt.EncryptMode;

/**
 * 接收会话语音：sessionKey(8), length(2), data
 * 
 */
public class RoomVoiceNotify extends Packet {

	public RoomVoiceNotify(int code, EncryptMode encryptMode, boolean isRequest) {
		super(code, encryptMode, isRequest);
	}

	private long sessionKey;
	private byte[] data;

	@Override
	public PacketCodec decrypt() {
		super.decrypt();
		sessionKey = getBuffer().getLong();
		data = readBytes(readUnsignedShort());
		return this;
	}

	public long getSessionKey() {
		return sessionKey;
	}

	public byte[] getData() {
		return data;
	}
}
