/*
 * Abstract encoder contract whose constructor calls init, before any subclass field initializers
 * run, so init must not rely on them.
 */
package com.taldelor.audio;

public abstract class EncoderBase {

	public EncoderBase() {
		init();
	}

	public abstract void init();

	public abstract short[] encode(short[] data, int offset, byte[] buf, int frameSize, int sampleRate, int bitRate);

	public abstract void release();

	public abstract EncoderBase getSelf();

	public abstract void setSoundTouch(int pitchShift, float gain);

}
