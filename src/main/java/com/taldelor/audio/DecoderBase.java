/*
 * Abstract decoder whose constructor calls init, before subclass field initializers run.
 */
package com.taldelor.audio;

public abstract class DecoderBase {

	public DecoderBase() {
		init();
	}

	public abstract void init();

	public abstract int decode(byte[] data, short[] dataout, int size);

	public abstract void release();


}
