/*
 * Parses the login server's answer: an unsigned result byte, then the token, key and host strings,
 * a two-byte unsigned port (0 to 65535) and the url. TransportConnection.login treats a non-zero
 * result as failure. Otherwise it turns the key into the session key bytes, passes the url to the
 * request sender as its base URL, and connects to host and port for the user login.
 */
package com.taldelor.net.packet;

import com.taldelor.net.Packet;
import com.taldelor.net.PacketCodec;
import com.taldelor.net.crypt.EncryptMode;

/**
 * 登录验证应答：result(1), token, key, host, port(2), url
 * 
 */
public class LoginApiResponse extends Packet {

	public LoginApiResponse(int code, int requestCode, EncryptMode encryptMode, boolean isRequest) {
		super(code, requestCode, encryptMode, isRequest);
	}

	private int resultCode;
	private String token;
	private String key;
	private String host;
	private int port;
	private String url;

	@Override
	public PacketCodec decrypt() {
		super.decrypt();
		resultCode = readUnsignedByte();
		token = readString();
		key = readString();
		host = readString();
		port = readUnsignedShort();
		url = readString();
		return this;
	}

	public int getResultCode() {
		return resultCode;
	}

	public String getToken() {
		return token;
	}

	/**
	 * Returns the string read into the key field.
	 */
	public String getDesKey() {
		return key;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getUrl() {
		return url;
	}
}
