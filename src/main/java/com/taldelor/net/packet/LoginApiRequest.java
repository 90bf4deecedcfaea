/*
 * Fills the login-server request body in a fixed order using writeString and one platform byte.
 * TransportConnection.login sends it on its own socket before any session key exists.
 */
package com.taldelor.net.packet;

import com.taldelor.net.Packet;
import com.taldelor.net.crypt.EncryptMode;
import com.taldelor.net.protocol.ClientPlatform;

/**
 * 登录验证：appKey, packageName, platform(1), username, version（字符串均为1字节长度加UTF-8）
 * 
 */
public class LoginApiRequest extends Packet {

	public LoginApiRequest(int code, EncryptMode encryptMode, boolean isRequest) {
		super(code, encryptMode, isRequest);
	}

	public final void setLogin(String appKey, String packageName, ClientPlatform platform, String username, String version) {
		writeString(appKey);
		writeString(packageName);
		// The platform goes out as its ordinal in one byte, so ANDROID is sent as 0.
		getBuffer().put((byte) platform.ordinal());
		writeString(username);
		writeString(version);
	}
}
