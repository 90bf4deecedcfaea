/*
 * Carries only a result code, parsed by ResultResponse; this class adds nothing but its
 * constructor.
 */
package com.taldelor.net.packet;

import com.taldelor.net.crypt.EncryptMode;

/**
 * 停止会话语音应答：result(1)
 * 
 */
public class ReleaseMicResponse extends ResultResponse {

	public ReleaseMicResponse(int code, int requestCode, EncryptMode encryptMode, boolean isRequest) {
		super(code, requestCode, encryptMode, isRequest);
	}
}
