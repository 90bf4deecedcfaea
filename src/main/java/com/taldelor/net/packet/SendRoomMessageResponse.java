/*
 * Carries only a result code, parsed by ResultResponse; this class adds nothing but its
 * constructor.
 */
package com.taldelor.net.packet;

import com.taldelor.net.crypt.EncryptMode;

/**
 * 发送会话消息应答：result(1)
 * 
 */
public class SendRoomMessageResponse extends ResultResponse {

	public SendRoomMessageResponse(int code, int requestCode, EncryptMode encryptMode, boolean isRequest) {
		super(code, requestCode, encryptMode, isRequest);
	}
}
