package com.taldelor;

import com.taldelor.bean.TaldelorRoom;
import com.taldelor.bean.TaldelorUser;

import java.util.List;

/**
 * Offsets match the parameter TaldelorAPI.getRoomList and getRoomUserList take, documented there as a
 * starting page number.
 */
public interface TaldelorRoomListener {

	/**
	 * 批量获取房间内用户
	 * 
	 * @param appKey
	 * @param username
	 * @param room
	 *            房间
	 * @param offset
	 * @param users
	 *            用户列表
	 * @param status
	 */
	public void onGetRoomUserList(String appKey, String username, TaldelorRoom room, int offset, List<TaldelorUser> users,
			int status);

	/**
	 * 房间列表监听
	 * 
	 * @param appKey
	 * @param username
	 * @param offset
	 * @param rooms
	 * @param status
	 */
	public void onGetRoomList(String appKey, String username, int offset, List<TaldelorRoom> rooms, int status);

	/**
	 * 进入房间
	 * 
	 * @param appKey
	 * @param username
	 * @param room
	 * @param timestamp
	 * @param status
	 */
	public void onEnterRoom(String appKey, String username, TaldelorRoom room, long timestamp, int status);

	/**
	 * 离开房间
	 * 
	 * @param appKey
	 * @param username
	 * @param room
	 * @param status
	 */
	public void onLeaveRoom(String appKey, String username, TaldelorRoom room, int status);
}
