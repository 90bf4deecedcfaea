/*
 * Has no body; TransportConnection.readLoop ends the session on it and records a forced-logout
 * LogoutResponse.
 */
package com.taldelor.net.packet;

import com.taldelor.net.Packet;
import com.taldelor.net.crypt.EncryptMode;

/**
 * 强制下线：无内容
 * 
 */
public class ForceLogoutNotify extends Packet {

	public ForceLogoutNotify(int code, EncryptMode encryptMode, boolean isRequest) {
		super(code, encryptMode, isRequest);
	}
}
