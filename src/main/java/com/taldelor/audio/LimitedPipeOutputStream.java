/*
 * Piped output stream that throws instead of blocking when a write exceeds the free space of a
 * 65536-byte sink buffer; connect must run first so the sink is recorded.
 */
package com.taldelor.audio;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

public final class LimitedPipeOutputStream extends PipedOutputStream {

	private PipedInputStream in;

	public LimitedPipeOutputStream() {
	}

	@Override
	public final synchronized void connect(PipedInputStream snk) throws IOException {
		in = snk;
		super.connect(snk);
	}

	@Override
	public final synchronized void write(byte[] b, int off, int len)
			throws IOException {
		// E.g. with 65000 bytes unread, 536 are free, so a 600-byte write throws.
		if (65536 - in.available() < len) {
			throw new IOException("buffer overflow...");
		}
		super.write(b, off, len);
	}
}
