/*
 * Room request whose whole body is the room id written by RoomRequest.setRoomId.
 */
package com.taldelor.net.packet;

import com.taldelor.net.crypt.EncryptMode;

/**
 * 申请会话语音：roomId(8)
 * 
 */
public class RequestMicRequest extends RoomRequest {

	public RequestMicRequest(int code, EncryptMode encryptMode, boolean isRequest) {
		super(code, encryptMode, isRequest);
	}
}
