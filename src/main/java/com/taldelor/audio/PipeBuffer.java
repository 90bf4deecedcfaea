/*
 * A PipedInputStream with a fixed 65536-byte buffer, the size LimitedPipeOutputStream checks
 * against; finalize closes it.
 */
package com.taldelor.audio;

import java.io.PipedInputStream;

public final class PipeBuffer extends PipedInputStream {
	private long count;
	public PipeBuffer() {
		super(65536);
	}

	private synchronized boolean isClosed() {
		return buffer == null;
	}
	protected final void finalize() throws Throwable {
		super.finalize();
		close();
	}

	private long getCount() {
		return count;
	}

	private void setCount(long count) {
		this.count = count;
	}
}
