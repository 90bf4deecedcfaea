/*
 * Request with no body; only its constructor arguments set it apart from other packets.
 */
package com.taldelor.net.packet;

import com.taldelor.net.Packet;
import com.taldelor.net.crypt.EncryptMode;

/**
 * 用户登出：无内容
 * 
 */
public class LogoutRequest extends Packet {

	public LogoutRequest(int code, EncryptMode encryptMode, boolean isRequest) {
		super(code, encryptMode, isRequest);
	}
}
