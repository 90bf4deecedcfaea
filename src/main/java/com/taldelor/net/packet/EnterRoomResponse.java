/*
 * Runs the base decrypt, then reads the reason as an unsigned byte (0 to 255), followed by the
 * room id and the timestamp as eight-byte longs. The reads must keep this order because each one
 * takes its field from the buffer's current position.
 */
package com.taldelor.net.packet;

import com.taldelor.net.Packet;
import com.taldelor.net.PacketCodec;
import com.taldelor.net.crypt.EncryptMode;

/**
 * 进入会话应答：reason(1), roomId(8), timestamp(8)
 * 
 */
public class EnterRoomResponse extends Packet {

	public EnterRoomResponse(int code, int requestCode, EncryptMode encryptMode, boolean isRequest) {
		super(code, requestCode, encryptMode, isRequest);
	}

	private int reason;
	private long roomId;
	private long timestamp;

	@Override
	public PacketCodec decrypt() {
		super.decrypt();
		reason = readUnsignedByte();
		roomId = getBuffer().getLong();
		timestamp = getBuffer().getLong();
		return this;
	}

	public int getReason() {
		return reason;
	}

	public long getRoomId() {
		return roomId;
	}

	public long getTimestamp() {
		return timestamp;
	}
}
