package com.taldelor;

/**
 * Registered through TaldelorAPI.addLoginListener; username is the current user.
 */
public interface TaldelorLoginListener {
	/**
	 * 登陆监听
	 * 
	 * @param appKey
	 * @param username
	 *            当前用户
	 * @param status
	 */
	public void onLogin(String appKey, String username, int status);

	/**
	 * 登出监听
	 * 
	 * @param appKey
	 * @param username
	 *            当前用户
	 * @param status
	 */
	public void onLogout(String appKey, String username, int status);
}
