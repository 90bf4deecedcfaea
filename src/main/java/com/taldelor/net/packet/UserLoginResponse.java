/*
 * Reads the user id long after the result byte, even when the result is non-zero; login passes it
 * to handler.setUserId only on success.
 */
package com.taldelor.net.packet;

import com.taldelor.net.PacketCodec;
import com.taldelor.net.crypt.EncryptMode;

/**
 * 用户登录应答：result(1), userId(8)
 * 
 */
public class UserLoginResponse extends ResultResponse {

	public UserLoginResponse(int code, int requestCode, EncryptMode encryptMode, boolean isRequest) {
		super(code, requestCode, encryptMode, isRequest);
	}

	private long userId;

	@Override
	public PacketCodec decrypt() {
		super.decrypt();
		userId = getBuffer().getLong();
		return this;
	}

	public long getUserId() {
		return userId;
	}
}
