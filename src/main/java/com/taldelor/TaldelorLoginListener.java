package com.taldelor;

/**
 * Registered through TaldelorAPI.addLoginListener; namespace is the current username.
 */
public interface TaldelorLoginListener {
	/**
	 * 登陆监听
	 * 
	 * @param clientId
	 * @param namespace
	 *            当前用户
	 * @param status
	 */
	public void onLogin(String clientId, String namespace, int status);

	/**
	 * 登出监听
	 * 
	 * @param clientId
	 * @param namespace
	 *            当前用户
	 * @param status
	 */
	public void onLogout(String clientId, String namespace, int status);
}
