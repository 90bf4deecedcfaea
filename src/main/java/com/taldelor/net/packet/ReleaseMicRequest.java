/*
 * Room request whose whole body is the room id written by RoomRequest.setRoomId.
 */
package com.taldelor.net.packet;

import com.taldelor.net.crypt.EncryptMode;

/**
 * 停止会话语音：roomId(8)
 * 
 */
public class ReleaseMicRequest extends RoomRequest {

	public ReleaseMicRequest(int code, EncryptMode encryptMode, boolean isRequest) {
		super(code, encryptMode, isRequest);
	}
}
