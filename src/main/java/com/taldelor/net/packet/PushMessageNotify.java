/*
 * Decodes a push in three parts: a type byte, a count byte with that many user-id strings, and a
 * count byte with that many longs. Each count is 0 to 255, and a count of 0 gives an empty array.
 * A type byte of 7 or more has no Type constant, and values() indexing throws
 * ArrayIndexOutOfBoundsException.
 */
package com.taldelor.net.packet;

import com.taldelor.net.Packet;
import com.taldelor.net.PacketCodec;
import com.taldelor.net.crypt.EncryptMode;

/**
 * 服务端推送：type(1), count(1), userId × count, count(1), flag(8) × count；禁言时 flags 为 {0 禁言/1 解除, roomId 或 0}
 * 
 */
public class PushMessageNotify extends Packet {

	public PushMessageNotify(int code, EncryptMode encryptMode, boolean isRequest) {
		super(code, encryptMode, isRequest);
	}

	/**
	 * The wire byte is the ordinal, so TYPE_0 is 0 through GAG at 6; inserting or reordering
	 * constants changes what each byte means.
	 */
	public enum Type {
		TYPE_0, TYPE_1, TYPE_2, TYPE_3, TYPE_4, TYPE_5, GAG
	}

	private Type type;
	private String[] userIds;
	private long[] flags;

	@Override
	public PacketCodec decrypt() {
		super.decrypt();
		type = Type.values()[readUnsignedByte()];
		userIds = new String[readUnsignedByte()];
		for (int i = 0; i < userIds.length; i++) {
			userIds[i] = readString();
		}
		flags = new long[readUnsignedByte()];
		for (int i = 0; i < flags.length; i++) {
			flags[i] = getBuffer().getLong();
		}
		return this;
	}

	public Type getType() {
		return type;
	}

	public String[] getUserIds() {
		return userIds;
	}

	public long[] getFlags() {
		return flags;
	}
}
