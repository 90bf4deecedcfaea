/*
 * Base class for requests whose body is one long room id. setRoomId appends eight bytes, so
 * calling it twice writes the id twice.
 */
package com.taldelor.net.packet;

import com.taldelor.net.Packet;
import com.taldelor.net.crypt.EncryptMode;

/**
 * 带会话号的请求：roomId(8)
 * 
 */
public class RoomRequest extends Packet {

	public RoomRequest(int code, EncryptMode encryptMode, boolean isRequest) {
		super(code, encryptMode, isRequest);
	}

	public final void setRoomId(long roomId) {
		getBuffer().putLong(roomId);
	}
}
