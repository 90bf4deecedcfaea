/*
 * Carries only a result code; readLoop ends the session on it and delivers it after the
 * disconnect.
 */
package com.taldelor.net.packet;

import com.taldelor.net.crypt.EncryptMode;

/**
 * 用户登出应答：result(1)
 * 
 */
public class LogoutResponse extends ResultResponse {

	public LogoutResponse(int code, int requestCode, EncryptMode encryptMode, boolean isRequest) {
		super(code, requestCode, encryptMode, isRequest);
	}
}
