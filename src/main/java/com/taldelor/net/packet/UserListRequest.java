/*
 * setQuery appends the room id long and then the page as one byte; it is meant to be called once
 * per packet.
 */
package com.taldelor.net.packet;

import com.taldelor.net.Packet;
import com.taldelor.net.crypt.EncryptMode;

/**
 * 获取用户列表：roomId(8), page(1)
 * 
 */
public class UserListRequest extends Packet {

	public UserListRequest(int code, EncryptMode encryptMode, boolean isRequest) {
		super(code, encryptMode, isRequest);
	}

	public final void setQuery(long roomId, byte page) {
		getBuffer().putLong(roomId);
		getBuffer().put(page);
	}
}
