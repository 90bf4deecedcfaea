package com.taldelor.audio;

import com.zenlatix.codec.Amrcodec;

/**
 * description: Amr的编码器
 */

public final class AmrEncoder extends EncoderBase {
	private Amrcodec codec;
	public AmrEncoder() {
	}

	public final void init() {
        codec = new Amrcodec();
	    codec.encodeInit(channels, 0);
	}

	public final short[] encode(short[] data, int offset, byte[] outbyte, int frameSize, int sampleRate, int bitRate) {
		// Encodes from index 0 in fixed 160-sample frames; offset, frame size, sample rate and
		// bit rate are not passed to the codec.
		return codec.amrEncode(data,  0, outbyte, 160, 0, 0);
	}

	public final void release() {
		codec.encodeExit();
		codec = null;
	}

	public final EncoderBase getSelf() {
		return this;
	}

    private static int channels = 1;
    private static int flags = 0;


	/**
	 * Valid only between init and release, because codec is null at any other time.
	 */
	public final void setSoundTouch(int pitchShift, float gain) {
		 codec.enableSoundTouch(pitchShift, gain);
	}

}
