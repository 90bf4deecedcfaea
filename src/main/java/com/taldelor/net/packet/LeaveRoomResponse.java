/*
 * ResultResponse.decrypt reads the result byte first, and the eight-byte room id follows it; the
 * super call must stay first to keep that order.
 */
package com.taldelor.net.packet;

import com.taldelor.net.PacketCodec;
import com.taldelor.net.crypt.EncryptMode;

/**
 * 退出会话应答：result(1), roomId(8)
 * 
 */
public class LeaveRoomResponse extends ResultResponse {

	public LeaveRoomResponse(int code, int requestCode, EncryptMode encryptMode, boolean isRequest) {
		super(code, requestCode, encryptMode, isRequest);
	}

	private long roomId;

	@Override
	public PacketCodec decrypt() {
		super.decrypt();
		roomId = getBuffer().getLong();
		return this;
	}

	public long getRoomId() {
		return roomId;
	}
}
