/*
 * Writes the room id, then the duration and the length as two-byte values, then length bytes of
 * data starting at offset. A duration of 50 means 50 × 20 ms, one second.
 */
package com.taldelor.net.packet;

import com.taldelor.net.Packet;
import com.taldelor.net.crypt.EncryptMode;

/**
 * 发送会话语音：roomId(8), duration(2，单位20毫秒), length(2), data
 * 
 */
public class SendVoiceRequest extends Packet {

	public SendVoiceRequest(int code, EncryptMode encryptMode, boolean isRequest) {
		super(code, encryptMode, isRequest);
	}

	public final void setVoice(long roomId, int duration, byte[] data, int offset, int length) {
		getBuffer().putLong(roomId);
		getBuffer().putShort((short) duration);
		getBuffer().putShort((short) length);
		getBuffer().put(data, offset, length);
	}
}
