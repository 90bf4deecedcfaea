package com.taldelor;

import com.taldelor.bean.TaldelorRoom;
import com.taldelor.bean.TaldelorUser;

/**
 * onGetUser, onModifyUser and onReport match TaldelorAPI.getUserInfo, modifyUserInfo and report;
 * onGagged carries no status.
 */
public interface TaldelorUserListener {

	/**
	 * 获取用户信息监听
	 * 
	 * @param appKey
	 * @param username
	 *            当前用户账号
	 * @param user
	 *            获取的用户信息
	 * @param status
	 */
	public void onGetUser(String appKey, String username, TaldelorUser user, int status);

	/**
	 * 修改用户信息监听
	 */

	public void onModifyUser(String appKey, String username, TaldelorUser user, int status);

	/**
	 * 禁言消息
	 * 
	 * @param appKey
	 * @param username
	 * @param user
	 *            被禁言/解禁用户
	 * @param isGag
	 *            true：被禁言，false：被解禁
	 * @param room
	 *            当前所在房间
	 */
	public void onGagged(String appKey, String username, TaldelorUser user, boolean isGag, TaldelorRoom room);

	/**
	 * 用户举报信息
	 * 
	 * @param appKey
	 * @param username
	 * @param user
	 * @param status
	 */
	public void onReport(String appKey, String username, TaldelorUser user, int status);
}
