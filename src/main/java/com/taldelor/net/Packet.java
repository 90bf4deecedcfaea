package com.taldelor.net;

import com.taldelor.net.crypt.EncryptMode;
import com.taldelor.utils.DesEdeCipher;
import com.taldelor.utils.StringUtil;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 通信消息
 * 
 */
public class Packet implements PacketCodec {

	/**
	 * New packets start as STATE_PENDING. decrypt sets STATE_NONE on success; it sets STATE_FAILED
	 * on error, as a failed build does.
	 */
	private static int STATE_NONE = 0;
	private static int STATE_PENDING = 1;
	private static int STATE_SENT = 2;
	private static int STATE_FAILED = 3;
	private static int STATE_OK = 4;
	private static int STATE_CLOSED = 5;

	private static final long serialVersionUID = 949540337195137304L;
	private int dataLength;
	private int sequenceNumber;
	private int code;
	private int requestCode;
	private byte[] data;
	private ByteBuffer buffer;
	private boolean isRequest = false;
	private EncryptMode encryptMode;
	private Packet parent;
	private Object userData;
	private long sequence = 0;
	private byte[] key;
	private long timeStamp;
	private int status = STATE_PENDING;

	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}

	public Packet() {
	}

	public Packet(int code, int requestCode, EncryptMode encryptMode, boolean isRequest) {
		this.requestCode = requestCode;
		this.isRequest = isRequest;
		this.code = code;
		this.encryptMode = encryptMode;
		// Fixed 10240-byte buffer; writing past it throws BufferOverflowException. All multi-byte
		// fields are little-endian.
		data = new byte[10240];
		buffer = ByteBuffer.wrap(data);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		((Buffer) buffer).clear();
	}

	public Packet(int code, EncryptMode encryptMode, boolean isRequest) {
		this.isRequest = isRequest;
		this.code = code;
		this.encryptMode = encryptMode;
		data = new byte[10240];
		buffer = ByteBuffer.wrap(data);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		((Buffer) buffer).clear();
	}

	/**
	 * 入口消息构造
	 */
	public Packet(int code, EncryptMode encryptMode, boolean isRequest, int dataLength, int sequenceNumber, byte[] playload) {
		this.isRequest = isRequest;
		this.code = code;
		this.encryptMode = encryptMode;
		this.dataLength = dataLength;
		this.sequenceNumber = sequenceNumber;
		this.data = playload;
		buffer = ByteBuffer.wrap(playload);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		((Buffer) buffer).clear();
	}

	final public void setData(EncryptMode encryptMode, int dataLength, int sequenceNumber, byte[] playload) {
		this.encryptMode = encryptMode;
		this.dataLength = dataLength;
		this.sequenceNumber = sequenceNumber;
		this.data = playload;
		buffer = ByteBuffer.wrap(playload);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		((Buffer) buffer).clear();
	}

	final public int getCode() {
		return code;
	}

	private void setCode(int code) {
		this.code = code;
	}

	final public EncryptMode getEncryptMode() {
		return encryptMode;
	}

	private void setEncryptMode(EncryptMode encryptMode) {
		this.encryptMode = encryptMode;
	}

	private int getDataLength() {
		return dataLength;
	}

	private void setDataLength(int dataLength) {
		this.dataLength = dataLength;
	}

	final public int getSequenceNumber() {
		return sequenceNumber;
	}

	final public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	@Override
	public byte[] build() {
		// build drains the buffer: it returns bytes 0 to position, then clears. A second call with
		// no new writes returns nothing.
		if (encryptMode == EncryptMode.UNECRYPT) {
			byte[] b = new byte[buffer.position()];
			((Buffer) buffer).flip();
			buffer.get(b);
			((Buffer) buffer).clear();
			return b;
		} else {

			try {
				// pad to a multiple of 8 bytes before encrypting
				int len = 8 - buffer.position() % 8;
				buffer.put(new byte[len]);
				byte[] b = new byte[buffer.position()];
				((Buffer) buffer).flip();
				buffer.get(b);
				((Buffer) buffer).clear();
				return DesEdeCipher.encrypt(key, b, 0, len);
			} catch (Exception e) {
				// A failure never returns plaintext: the buffer is reset and a RuntimeException is
				// thrown.
				status = STATE_FAILED;
				e.printStackTrace();
			}
			byte[] b = new byte[buffer.position()];
			((Buffer) buffer).flip();
			buffer.get(b);
			((Buffer) buffer).clear();
			throw new RuntimeException();
		}
	}

	@Override
	public PacketCodec decrypt() {
		if (encryptMode == EncryptMode.UNECRYPT) {
		} else {
			try {
				// On success, reading restarts at offset 0 of the decrypted bytes. On failure, the
				// buffer still holds the original bytes.
				data = DesEdeCipher.decrypt(key, data);
				buffer = ByteBuffer.wrap(data);
				buffer.order(ByteOrder.LITTLE_ENDIAN);
				status = STATE_NONE;
			} catch (Exception e) {
				e.printStackTrace();
				status = STATE_FAILED;
			}
			// data is dropped in both cases, so a later copy() shares this ByteBuffer instead of
			// cloning it.
			data = null;
		}
		return this;
	}

	final public Packet copy() throws CloneNotSupportedException {
		try {
			// Shallow clone: key, parent and userData stay shared with the template.
			Packet p = (Packet) super.clone();
			// 副本写入自己的缓冲区，不与模板共用
			if (data != null) {
				// setData clears the new buffer, so the copy starts at position 0, not at this
				// packet's position.
				p.setData(encryptMode, dataLength, sequenceNumber, data.clone());
			}
			return p;
		} catch (Exception e) {
			e.printStackTrace();
			// Returns null on failure instead of throwing.
			return null;
		}
	}

	final public int getStatus() {
		return status;
	}

	final public void setStatus(int status) {
		this.status = status;
	}

	final public ByteBuffer getBuffer() {
		return buffer;
	}

	private void setBuffer(ByteBuffer buffer) {
		this.buffer = buffer;
	}

	final protected int readUnsignedByte() {
		return buffer.get() & 0xff;
	}

	final protected int readUnsignedShort() {
		return buffer.getShort() & 0xffff;
	}

	/**
	 * Signed: a value with the top bit set comes back negative.
	 */
	final protected long readInt() {
		return buffer.getInt();
	}

	final protected byte[] readBytes(int size) {
		byte[] data = new byte[size];
		buffer.get(data);
		return data;
	}

	/**
	 * The one-byte length prefix allows 0 to 255 bytes.
	 */
	final protected String readString() {
		byte[] b = new byte[readUnsignedByte()];
		buffer.get(b);
		return StringUtil.getString(b);
	}

	final protected void writeString(String text) {
		byte[] b = StringUtil.getBytes(text);
		// Only the low 8 bits of the length are stored. Text must encode to at most 255 bytes, or
		// readString will misread it.
		buffer.put((byte) b.length);
		buffer.put(b);
	}

	final protected String readFixedString(int size) {
		byte[] b = new byte[size];
		buffer.get(b);
		return StringUtil.getString(b);
	}

	final public boolean isRequestFlag() {
		return isRequest;
	}

	public byte[] getKey() {
		return key;
	}

	final public Object getUserData() {
		return userData;
	}

	final public void setUserData(Object object) {
		this.userData = object;
	}

	@Override
	protected void finalize() throws Throwable {
		data = null;
		if (buffer != null) {
			((Buffer) buffer).clear();
		}
		buffer = null;
		key = null;
		super.finalize();
	}

	final public Packet getParent() {
		return parent;
	}

	final public void setParent(Packet parent) {
		this.parent = parent;
	}

	final public int getRequestCode() {
		return requestCode;
	}

	private void setRequestCode(int requestCode) {
		this.requestCode = requestCode;
	}

	public void setKey(byte[] key) {
		this.key = key;
	}

	private long getSequence() {
		return sequence;
	}

	final public void setSequence(long sequence) {
		this.sequence = sequence;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

}
