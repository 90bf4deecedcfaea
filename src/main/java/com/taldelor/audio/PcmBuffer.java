/*
 * Holds a copied slice of 16-bit samples with its length, alongside static helpers for byte-order
 * conversion, 2-bit and base-3 packing within a byte, MD5 hex digests, and reading or copying
 * streams. The multi-byte helpers are little-endian except bytesToInt, which is big-endian. The
 * helpers share no state.
 */
package com.taldelor.audio;

import com.taldelor.utils.StringUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class PcmBuffer {
	public PcmBuffer(short[] samples, int offset, int length) {
		// copyOfRange pads with zeros past the source end, e.g. length 4 from offset 2 of a
		// 4-element array gives [s2, s3, 0, 0]; a null source leaves samples null but still sets
		// length.
		this.samples = samples == null ? null : Arrays.copyOfRange(samples, offset, offset + length);
		this.length = length;
	}

	public PcmBuffer() {
	}

	public int length;
	public short[] samples;
	private int position;

	public static int toUnsigned(byte b) {
		return (b & 0xff);
	}

	/**
	 * Little-endian and not sign-extended: (0x34, 0x12) gives 0x1234, and (0xFF, 0xFF) gives
	 * 65535, which becomes -1 only when cast to short.
	 */
	public static int bytesToShort(byte bLow, byte bHigh) {
		return (bHigh & 0xff) << 8 | (bLow & 0xff);
	}

	private static short[] bytesToShorts(byte[] datas) {
		int i =0;
		int j=0;
		short[] shorts = new short[datas.length / 2];
		// For an odd-length input the last byte is dropped, since each step needs a pair.
		while (i < datas.length-1) {
			shorts[j] = (short)bytesToShort(datas[i], datas[i+1]);
			i+=2;
			j+=1;
		}
		return shorts;
	}

	/**
	 * Big-endian over the first four bytes: {0x00, 0x00, 0x01, 0x02} gives 258.
	 */
	private static int bytesToInt(byte[] res) {
		int temp = 0;
		int value = 0;
		temp = res[0] & 0xff;
		value |= temp << 24;
		temp = res[1] & 0xff;
		value |= temp << 16;
		temp = res[2] & 0xff;
		value |= temp << 8;
		temp = res[3] & 0xff;
		value |= temp;
		return value;
	}

	private static byte[] shortToBytes(short s) {
		byte[] bz = new byte[2];
		bz[1] = (byte)(s >> 8);
		bz[0] = (byte)s;
		return bz;
	}

	private static short bytesToShortLE(byte[] res) {
		int temp = res[0] & 0xff;
		return (short)((res[1] & 0xff) << 8 | temp);
	}

	/**
	 * Position 0 is the top two bits and any value above 2 means the bottom two; e.g. 0xB4 at
	 * position 1 shifts to ...1011 and masks to 3.
	 */
	private static byte extractBits(int startingSignificance, byte input) {
		byte output = 0;
		byte operatorCode = 0x03;
		if (startingSignificance == 0) {
			output = (byte)(input >> 6);
			output = (byte)(output & operatorCode);
		}
		else if (startingSignificance == 1) {
			output = (byte)(input >> 4);
			output = (byte)(output & operatorCode);
		}
		else if (startingSignificance == 2) {
			output = (byte)(input >> 2);
			output = (byte)(output & operatorCode);
		}
		else {
			output = (byte)(input & operatorCode);
		}
		return output;
	}

	/**
	 * Adds rather than ORs, so each slot must be filled once with t in 0-3, or bits carry into the
	 * next slot.
	 */
	private static byte packBits(int startingSignificance, byte packedResult,
			byte t) {
		byte output = 0;

		if (startingSignificance == 0) {
			output = (byte)(t << 6);
		}
		else if (startingSignificance == 1) {
			output = (byte)(t << 4);

		}
		else if (startingSignificance == 2) {
			output = (byte)(t << 2);

		}
		else {
			output = (byte)(t << 0);
		}
		packedResult += output;
		return packedResult;
	}

	/**
	 * Places a base-3 digit with weight 81, 27, 9, 3, or 1 for any other position; digits
	 * 1,0,2,0,1 give 81+18+1 = 100, and five digits reach at most 242. Overflow in t wraps, but
	 * the byte sum stays correct modulo 256.
	 */
	private static byte packTrits(int startingSignificance, byte packedResult, byte t) {

		if (startingSignificance == 0) {
			t *= 81;
		}
		else if (startingSignificance == 1) {
			t *= 27;

		}
		else if (startingSignificance == 2) {
			t *= 9;

		}
		else if (startingSignificance == 3) {
			t *= 3;

		}

		return (byte)((packedResult & 0xFF) + t);

	}

	/**
	 * Inverse of packTrits: 100 yields 1,0,2,0,1 for positions 0-4, and positions outside 0-4
	 * yield 0.
	 */
	private static byte unpackTrit(int startingSignificance, byte originalByte) {
		byte trit = 0;
		if (startingSignificance == 0) {
			trit = (byte)((originalByte & 0xFF) / 81);
		}
		else if (startingSignificance == 1) {
			trit = (byte)(((originalByte & 0xFF) % 81) / 27);
		}
		else if (startingSignificance == 2) {
			trit = (byte)(((originalByte & 0xFF) % 27) / 9);
		}
		else if (startingSignificance == 3) {
			trit = (byte)(((originalByte & 0xFF) % 9) / 3);
		}
		else if (startingSignificance == 4) {
			trit = (byte)((originalByte & 0xFF) % 3);
		}
		return trit;
	}

	private static long bytesToLong(byte b0, byte b1, byte b2, byte b3) {
		// Computed as int before widening, so a b3 of 0x80 or more produces a negative long.
		return ((b3 & 0xff) << 24) | ((b2 & 0xff) << 16) | ((b1 & 0xff) << 8) | ((b0 & 0xff) << 0);
	}

	/**
	 * Keeps only the low 32 bits, lowest byte first.
	 */
	public static byte[] longToBytes(long s) {
		byte[] bz = new byte[4];

		bz[0] = (byte)s;
		bz[1] = (byte)(s >> 8);
		bz[2] = (byte)(s >> 16);
		bz[3] = (byte)(s >> 24);

		return bz;
	}

	/**
	 * Keeps only the low 16 bits: 0x12345 gives {0x45, 0x23}.
	 */
	public static byte[] intToBytes(int s) {
		byte[] bz = new byte[2];

		bz[0] = (byte)s;
		bz[1] = (byte)(s >> 8);
		return bz;
	}

	private static byte[] longsToBytes(long[] values) {
		byte[] result = new byte[values.length << 2];
		for (int i = 0; i < values.length; i++) {
			System.arraycopy(longToBytes(values[i]), 0,
							 result, i << 2, 4);
		}
		return result;
	}

	private static byte[] intToShortBytes(int b) {
		byte[] bz = new byte[2];
		bz[1] = (byte)(b >> 8);
		bz[0] = (byte)b;

		return bz;
	}

	/**
	 * Returns the 32 lowercase hex characters as UTF-8 bytes, not the raw 16-byte digest;
	 * single-digit bytes are zero-padded.
	 */
	public static byte[] md5Hex(byte[] bytesToCrypt) throws UnsupportedEncodingException {

		MessageDigest algorithm = null;

		try {
			algorithm = MessageDigest.getInstance("MD5");
			algorithm.reset();
			algorithm.update(bytesToCrypt);
		}
		catch (NoSuchAlgorithmException e) {
			System.out.println("NoSuchAlgorithmException caught!");
			System.exit(-1);

		}
		byte[] messageDigest = algorithm.digest();

		StringBuffer hexString = new StringBuffer();

		for (int i = 0; i < messageDigest.length; i++) {
			if (Integer.toHexString(0xFF & messageDigest[i]).length() == 1)
				hexString.append("0").append(Integer.toHexString(0xFF & messageDigest[i]));
			else
				hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
		}

		byte[] md5Hex = null;
		try {
			md5Hex = hexString.toString().getBytes("utf-8");
		}
		catch (UnsupportedEncodingException e) {

			e.printStackTrace();
		}

		return md5Hex;
	}

	/**
	 * len must be at least twice shorts.length or the loop throws; any extra bytes stay 0.
	 */
	private static byte[] shortsToBytes(short[] shorts, int len) {
		byte[] bytes = new byte[len];
		for (int i = 0; i < shorts.length; i++) {

			bytes[i * 2] = (byte)shorts[i];
			bytes[i * 2 + 1] = (byte)(shorts[i] >> 8);
		}
		return bytes;
	}

	/**
	 * Converts only the first count samples, so len needs to be at least 2*count.
	 */
	private static byte[] shortsToBytesN(short[] shorts, int count, int len) {
		byte[] bytes = new byte[len];
		for (int i = 0; i < count; i++) {
			bytes[i * 2] = (byte)shorts[i];
			bytes[i * 2 + 1] = (byte)(shorts[i] >> 8);
		}
		return bytes;
	}

	/**
	 * The first two bytes, little-endian, as an unsigned length.
	 */
	private static int readLength(byte[] command) {
		return bytesToShort(command[0], command[1]);
	}

	private static String readString(byte[] buf) {
		return StringUtil.getString(buf, 2, buf.length - 2);
	}

	/**
	 * Reads to the end as UTF-8 in 1024-char chunks; the stream is not closed here.
	 */
	private static String readStream(InputStream fileReader) throws IOException {
		InputStreamReader isr = new InputStreamReader(fileReader, "utf-8");
		BufferedReader bufReader = new BufferedReader(isr);
		char[] buf = new char[1024];
		int bytesRead = 0;
		StringBuffer dataBuffer = new StringBuffer();
		while ((bytesRead = bufReader.read(buf)) != -1) {
			dataBuffer = dataBuffer.append(buf, 0, bytesRead);
		}
		return dataBuffer.toString();
	}

	/**
	 * Copies in 2046-byte chunks; the input stream stays open, while the file stream is closed
	 * through bos and again in finally.
	 */
	private static void copyToFile(InputStream in, File dest) throws Exception {
		FileOutputStream fos = null;
		BufferedOutputStream bos;
		BufferedInputStream bis = null;
		try {
			try {
				fos = new FileOutputStream(dest);
			} catch (Exception e) {
				throw e;
			}
			bos = new BufferedOutputStream(fos);
			bis = new BufferedInputStream(in);
			int c;
			byte[] buffer = new byte[2046];

			while ((c = bis.read(buffer)) != -1) {
				bos.write(buffer, 0, c);
			}

			bos.flush();
			bos.close();
		} catch (Exception e) {
			throw e;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e2) {
					//ignore e2
				}
			}
		}
	}
}
