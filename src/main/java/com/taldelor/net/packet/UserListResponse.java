/*
 * After the result byte, reads a count byte (0 to 255) and that many name strings; a count of 0
 * gives an empty array, not null.
 */
package com.taldelor.net.packet;

import com.taldelor.net.PacketCodec;
import com.taldelor.net.crypt.EncryptMode;

/**
 * 用户列表应答：result(1), count(1), username × count
 * 
 */
public class UserListResponse extends ResultResponse {

	public UserListResponse(int code, int requestCode, EncryptMode encryptMode, boolean isRequest) {
		super(code, requestCode, encryptMode, isRequest);
	}

	private String[] userNames;

	@Override
	public PacketCodec decrypt() {
		super.decrypt();
		userNames = new String[readUnsignedByte()];
		for (int i = 0; i < userNames.length; i++) {
			userNames[i] = readString();
		}
		return this;
	}

	public String[] getUserNames() {
		return userNames;
	}
}
