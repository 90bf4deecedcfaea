/*
 * Writes the room id long, the type ordinal byte, a two-byte length and the payload. The short
 * cast keeps only the low 16 bits, so the length field fits payloads of up to 65535 bytes.
 */
package com.taldelor.net.packet;

import com.taldelor.net.Packet;
import com.taldelor.net.crypt.EncryptMode;
import com.taldelor.net.protocol.MessageType;

/**
 * 发送会话消息：roomId(8), type(1), length(2), payload
 * 
 */
public class SendRoomMessageRequest extends Packet {

	public SendRoomMessageRequest(int code, EncryptMode encryptMode, boolean isRequest) {
		super(code, encryptMode, isRequest);
	}

	public final void send(long roomId, MessageType type, byte[] payload) {
		getBuffer().putLong(roomId);
		getBuffer().put((byte) type.ordinal());
		getBuffer().putShort((short) payload.length);
		getBuffer().put(payload);
	}
}
