/*
 * Adds no body to Packet; only the code, encryption mode and request flag given to the constructor
 * set it apart.
 */
package com.taldelor.net.packet;

import com.taldelor.net.Packet;
import com.taldelor.net.crypt.EncryptMode;

/**
 * 上线通知：无内容
 * 
 */
public class ClientOnlineNotify extends Packet {

	public ClientOnlineNotify(int code, EncryptMode encryptMode, boolean isRequest) {
		super(code, encryptMode, isRequest);
	}
}
