/*
 * Integer status codes, from STATUS_OK at 0 through 16 in steps of one, plus 9999 for an unknown
 * error. As interface constants they are implicitly public, static and final, so any class
 * implementing the interface can use them without qualification.
 */
package com.taldelor;

public interface TaldelorStatusCode {
	public final static int STATUS_OK = 0;
	public final static int STATUS_TIMEOUT = 1;
	public final static int STATUS_VERIFY_FAILED = 2;
	public final static int STATUS_LOGIN_FAILED = 3;
	public final static int STATUS_FORCE_LOGOUT = 4;
	public final static int STATUS_NETWORK_DISCONNECTED = 5;
	public final static int STATUS_ROOM_NOT_EXISTS = 6;
	public final static int STATUS_ROOM_FULL = 7;
	public final static int STATUS_PARAME_ERROR = 8;
	public final static int STATUS_SYSTEM_ERROR = 9;
	public final static int STATUS_NOT_IN_ROOM = 10;
	public final static int STATUS_USER_NOT_EXISTS = 11;
	public final static int STATUS_SEND_MSG_TO_SELF = 12;
	public final static int STATUS_REQUEST_MIC_FAILED = 13;
	public final static int STATUS_FORBIDDEN_SEND_MSG = 14;
	public final static int STATUS_VOICE_TIME_UP = 15;
	public final static int STATUS_RECORDING_ERROR = 16;
	public final static int STATUS_UNKOWN_ERROR = 9999;

}
