/*
 * Sends the token taken from LoginApiResponse, together with the username, to the user server in
 * TransportConnection.login.
 */
package com.taldelor.net.packet;

import com.taldelor.net.Packet;
import com.taldelor.net.crypt.EncryptMode;

/**
 * 用户登录：token, username
 * 
 */
public class UserLoginRequest extends Packet {

	public UserLoginRequest(int code, EncryptMode encryptMode, boolean isRequest) {
		super(code, encryptMode, isRequest);
	}

	public final void setLogin(String token, String username) {
		writeString(token);
		writeString(username);
	}
}
