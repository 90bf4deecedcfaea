/*
 * Reads one unsigned result byte (0 to 255) after the base decrypt; subclasses call this first and
 * then read their own fields from where it stops.
 */
package com.taldelor.net.packet;

import com.taldelor.net.Packet;
import com.taldelor.net.PacketCodec;
import com.taldelor.net.crypt.EncryptMode;

/**
 * 带结果码的应答：result(1)
 * 
 */
public class ResultResponse extends Packet {

	public ResultResponse(int code, int requestCode, EncryptMode encryptMode, boolean isRequest) {
		super(code, requestCode, encryptMode, isRequest);
	}

	private int resultCode;

	@Override
	public PacketCodec decrypt() {
		super.decrypt();
		resultCode = readUnsignedByte();
		return this;
	}

	public int getResultCode() {
		return resultCode;
	}

	/**
	 * Lets TransportConnection build a response that was never received, such as a failed login or
	 * a forced logout, without decoding one.
	 */
	public final void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}
}
