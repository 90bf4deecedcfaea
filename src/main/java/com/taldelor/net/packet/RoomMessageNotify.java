/*
 * Reuses ShortMessageNotify.decrypt for the sender, type, timestamp and payload, then reads the
 * room id and the record id as longs. The super call must come first so the buffer is already past
 * the payload.
 */
package com.taldelor.net.packet;

import com.taldelor.net.PacketCodec;
import com.taldelor.net.crypt.EncryptMode;

/**
 * 接收会话消息：短消息的内容之后 roomId(8), recordId(8)
 * 
 */
public class RoomMessageNotify extends ShortMessageNotify {

	public RoomMessageNotify(int code, EncryptMode encryptMode, boolean isRequest) {
		super(code, encryptMode, isRequest);
	}

	private long roomId;
	private long recordId;

	@Override
	public PacketCodec decrypt() {
		super.decrypt();
		roomId = getBuffer().getLong();
		recordId = getBuffer().getLong();
		return this;
	}

	public long getRoomId() {
		return roomId;
	}

	public long getRecordId() {
		return recordId;
	}
}
