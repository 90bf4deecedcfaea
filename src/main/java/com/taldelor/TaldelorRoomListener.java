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
	 * @param clientId
	 * @param namespace
	 * @param room
	 *            房间
	 * @param offset
	 * @param users
	 *            用户列表
	 * @param status
	 */
	public void onGetRoomUserList(String clientId, String namespace, TaldelorRoom room, int offset, List<TaldelorUser> users,
			int status);

	/**
	 * 房间列表监听
	 * 
	 * @param clientId
	 * @param namespace
	 * @param offset
	 * @param rooms
	 * @param status
	 */
	public void onGetRoomList(String clientId, String namespace, int offset, List<TaldelorRoom> rooms, int status);

	/**
	 * 进入房间
	 * 
	 * @param clientId
	 * @param namespace
	 * @param room
	 * @param timestamp
	 * @param status
	 */
	public void onEnterRoom(String clientId, String namespace, TaldelorRoom room, long timestamp, int status);

	/**
	 * 离开房间
	 * 
	 * @param clientId
	 * @param namespace
	 * @param room
	 * @param status
	 */
	public void onLeaveRoom(String clientId, String namespace, TaldelorRoom room, int status);
}
