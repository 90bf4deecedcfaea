/*
 * Requests a page of rooms and parses the JSON reply into TaldelorRoom objects. setPageNumber adds
 * the page parameter. onResponse reads the body as UTF-8, maps the server status to a
 * TaldelorStatusCode and reports it through notifyRooms, which sets the code on the future under
 * this object's lock. A network error is reported as STATUS_NETWORK_DISCONNECTED the same way.
 */
package com.taldelor.net.request;

import com.taldelor.TaldelorStatusCode;
import com.taldelor.bean.TaldelorRoom;
import com.taldelor.net.json.JsonArrayWrapper;
import com.taldelor.net.json.JsonObjectWrapper;
import com.taldelor.utils.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class RoomListRequest extends TaldelorBaseRequest implements ResponseHandler{
	
	public RoomListRequest(){
		super(actionName);
	}
	
	private static String actionName = "GetRoomList";
	
	/**
	 * Keeps the last status parsed from a reply; it stays 0 if the body was empty or could not be
	 * parsed.
	 */
	private int status = 0;
	
	/**
	 * Each call appends another PageNumber parameter, so calling it twice sends both values.
	 */
	public final void setPageNumber(int pageNumber){
		addParam("PageNumber", pageNumber);
	}
	
	private void requestPage(int pageNumber){
		addParam("PageNumber", pageNumber);
	}
	
	@SuppressWarnings("unchecked")
	public final boolean onResponse(InputStream response, long size) {

		ArrayList<TaldelorRoom> rooms = new ArrayList<TaldelorRoom>();
		
		InputStreamReader in = null;
		try {
			in = new InputStreamReader(response, "utf-8");
			BufferedReader reader = new BufferedReader(in);
			char[] buff = new char[1024];
			StringBuffer resultBuffer = new StringBuffer();
			int len = 0;

			while ((len = reader.read(buff)) != -1) {
				resultBuffer.append(buff, 0, len);
			}
			
			String resultText = resultBuffer.toString();
			// An empty body is reported as STATUS_UNKOWN_ERROR before any JSON parsing.
			if(StringUtil.isEmpty(resultText)){
				notifyRooms(rooms, TaldelorStatusCode.STATUS_UNKOWN_ERROR);
				return true;
			}

			JsonObjectWrapper resultObject = new JsonObjectWrapper(resultBuffer.toString());
			status = resultObject.getInt("status");
			JsonArrayWrapper roomList = null;
			resultBuffer.setLength(0);
			
			// Status 200 fills the list, 310 maps to STATUS_PARAME_ERROR, 300 to
			// STATUS_VERIFY_FAILED, 500 to STATUS_SYSTEM_ERROR and anything else to
			// STATUS_UNKOWN_ERROR. Every status except 200 comes with an empty list.
			if(status == 200){
				roomList = resultObject.getArray("roomList");

				for (int i = 0; i < roomList.size(); i++) {
					JsonObjectWrapper roomObject = (JsonObjectWrapper) roomList.get(i);
					TaldelorRoom room = new TaldelorRoom(roomObject.getLong("roomID"));
					room.setCurUerCount(roomObject.getInt("curNumber"));
					room.setRoomName(roomObject.getText("roomName"));
					room.setUserLimit(roomObject.getInt("ceilingNumber"));
					room.setIcon(roomObject.getText("headValue"));
					// Only an isTop of exactly 1 marks the room as top; 0 or any other number does
					// not.
					room.setTop(roomObject.getInt("isTop") == 1 ? true : false);

					rooms.add(room);
				}
				
				notifyRooms(rooms, TaldelorStatusCode.STATUS_OK);
			}else if(status == 310){
				ArrayList<TaldelorRoom> emptyList = new ArrayList<TaldelorRoom>();
				notifyRooms(emptyList, TaldelorStatusCode.STATUS_PARAME_ERROR);
			}else if(status == 300){
				ArrayList<TaldelorRoom> emptyList = new ArrayList<TaldelorRoom>();
				notifyRooms(emptyList, TaldelorStatusCode.STATUS_VERIFY_FAILED);
			}else if(status == 500){
				ArrayList<TaldelorRoom> emptyList = new ArrayList<TaldelorRoom>();
				notifyRooms(emptyList, TaldelorStatusCode.STATUS_SYSTEM_ERROR);
			}else{
				ArrayList<TaldelorRoom> emptyList = new ArrayList<TaldelorRoom>();
				notifyRooms(emptyList, TaldelorStatusCode.STATUS_UNKOWN_ERROR);
			}
		} catch (Exception e) {
			// A failure in any room entry abandons the whole page and reports STATUS_UNKOWN_ERROR
			// with an empty list, not a partial one.
			e.printStackTrace();
			ArrayList<TaldelorRoom> emptyList = new ArrayList<TaldelorRoom>();
			notifyRooms(emptyList, TaldelorStatusCode.STATUS_UNKOWN_ERROR);
			return true;
		} finally {
			if (in != null) {
				try {
					response.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}
	
	public void notifyRooms(List<TaldelorRoom> rooms,int status){
		synchronized (this) {
			this.getFuture().setCode(status);
		}
	}

	@Override
	public final void onStart() {
	}

	@Override
	public final void onError(int error) {
		ArrayList<TaldelorRoom> emptyList = new ArrayList<TaldelorRoom>();
		notifyRooms(emptyList, TaldelorStatusCode.STATUS_NETWORK_DISCONNECTED);
	}

	@Override
	public final boolean shouldEncrypt() {
		return false;
	}

}
