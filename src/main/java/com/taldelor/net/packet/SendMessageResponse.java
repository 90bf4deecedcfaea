/*
 * Carries only a result code, parsed by ResultResponse; this class adds nothing but its
 * constructor.
 */
package com.taldelor.net.packet;

import com.taldelor.net.crypt.EncryptMode;

/**
 * 发短消息应答：result(1)
 * 
 */
public class SendMessageResponse extends ResultResponse {

	public SendMessageResponse(int code, int requestCode, EncryptMode encryptMode, boolean isRequest) {
		super(code, requestCode, encryptMode, isRequest);
	}
}
