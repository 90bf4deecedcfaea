/*
 * Room request whose whole body is the room id written by RoomRequest.setRoomId.
 */
package com.taldelor.net.packet;

import com.taldelor.net.crypt.EncryptMode;

/**
 * 进入会话：roomId(8)
 * 
 */
public class EnterRoomRequest extends RoomRequest {

	public EnterRoomRequest(int code, EncryptMode encryptMode, boolean isRequest) {
		super(code, encryptMode, isRequest);
	}
}
