/*
 * Decodes the sender, the message type, the timestamp and a length-prefixed payload;
 * RoomMessageNotify extends this and reads its own fields after it.
 */
package com.taldelor.net.packet;

import com.taldelor.net.Packet;
import com.taldelor.net.PacketCodec;
import com.taldelor.net.crypt.EncryptMode;
import com.taldelor.net.protocol.MessageType;

/**
 * 接短消息：sender, type(1), timestamp(8), length(2), payload
 * 
 */
public class ShortMessageNotify extends Packet {

	public ShortMessageNotify(int code, EncryptMode encryptMode, boolean isRequest) {
		super(code, encryptMode, isRequest);
	}

	private String senderId;
	private MessageType messageType;
	private long timestamp;
	private byte[] payload;

	@Override
	public PacketCodec decrypt() {
		super.decrypt();
		senderId = readString();
		// The byte indexes MessageType by ordinal, 0 for EMT_TEXT through 3 for EMT_RICH_TEXT; a
		// byte of 4 or more throws ArrayIndexOutOfBoundsException.
		messageType = MessageType.values()[readUnsignedByte()];
		timestamp = getBuffer().getLong();
		// The length is read unsigned, so it can be 0 to 65535 bytes.
		payload = readBytes(readUnsignedShort());
		return this;
	}

	public String getSenderId() {
		return senderId;
	}

	public MessageType getMessageType() {
		return messageType;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public byte[] getPayload() {
		return payload;
	}
}
