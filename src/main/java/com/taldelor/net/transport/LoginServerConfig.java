package com.taldelor.net.transport;

/**
 * Login server address, set through Taldelor.setLoginIP and setLoginPort.
 */
public final class LoginServerConfig {

	/**
	 * login() reads both fields each time a session starts, so they must be set before that.
	 */
	public static String ip;

	public static int port;
}
