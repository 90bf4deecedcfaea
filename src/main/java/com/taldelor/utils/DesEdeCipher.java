package com.taldelor.utils;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/**
 * DESede over 8-byte blocks with the 24-byte key the login hands out. The caller pads the data to
 * whole blocks; encrypt fills the last padding bytes with their count, and decrypt strips them.
 */
public final class DesEdeCipher {

	private static Cipher cipher(int mode, byte[] key) throws Exception {
		// NoPadding: the bytes from offset must be a whole number of 8-byte blocks, or doFinal
		// throws.
		Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
		// DESedeKeySpec throws InvalidKeyException for a key shorter than 24 bytes.
		cipher.init(mode, SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(key)));
		return cipher;
	}

	public static byte[] encrypt(byte[] key, byte[] data, int offset, int padding) throws Exception {
		// This writes into the caller's array. With padding 3 on 16 bytes, bytes 13 to 15 become
		// 3.
		for (int i = data.length - padding; i < data.length; i++) {
			data[i] = (byte) padding;
		}
		return cipher(Cipher.ENCRYPT_MODE, key).doFinal(data, offset, data.length - offset);
	}

	public static byte[] decrypt(byte[] key, byte[] data) throws Exception {
		byte[] plain = cipher(Cipher.DECRYPT_MODE, key).doFinal(data);
		// The last byte holds the padding count, and only 1 to 8 is accepted, so data encrypted
		// with padding 0 fails here.
		int padding = plain.length == 0 ? 0 : plain[plain.length - 1] & 0xff;
		if (padding < 1 || padding > 8) {
			throw new IllegalArgumentException("bad padding");
		}
		byte[] result = new byte[plain.length - padding];
		System.arraycopy(plain, 0, result, 0, result.length);
		return result;
	}
}
