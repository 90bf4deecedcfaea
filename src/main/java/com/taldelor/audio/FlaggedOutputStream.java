/*
 * A ByteArrayOutputStream with a private boolean flag that only its own private accessors read or
 * set.
 */
package com.taldelor.audio;

import java.io.ByteArrayOutputStream;

public final class FlaggedOutputStream extends ByteArrayOutputStream {
	private boolean flag;
	public FlaggedOutputStream() {
		super();
	}

	private boolean isFlag() {
		return flag;
	}

	private void setFlag(boolean flag) {
		this.flag = flag;
	}

}
