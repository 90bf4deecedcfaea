/*
 * Writes the receiver string, the type ordinal byte, a two-byte length and the payload. The short
 * cast keeps only the low 16 bits, so the length field fits payloads of up to 65535 bytes.
 */
package com.taldelor.net.packet;

import com.taldelor.net.Packet;
import com.taldelor.net.crypt.EncryptMode;
import com.taldelor.net.protocol.MessageType;

/**
 * 发短消息：receiver, type(1), length(2), payload
 * 
 */
public class SendMessageRequest extends Packet {

	public SendMessageRequest(int code, EncryptMode encryptMode, boolean isRequest) {
		super(code, encryptMode, isRequest);
	}

	public final void send(String receiver, MessageType type, byte[] payload) {
		writeString(receiver);
		getBuffer().put((byte) type.ordinal());
		getBuffer().putShort((short) payload.length);
		getBuffer().put(payload);
	}
}
