/*
 * Wraps the Amrcodec native codec as a DecoderBase: init creates and initializes it, decode
 * forwards frames to it, and release shuts it down.
 */
package com.taldelor.audio;

import com.zenlatix.codec.Amrcodec;

/**
 * description:  Amr的解码器
 */

public final class AmrDecoder extends DecoderBase {
	private Amrcodec codec;
	public AmrDecoder() {
	}

	public final void init() {
        codec = new Amrcodec();
        codec.decodeInit();
	}

	public final int decode(byte[] data, short[] lin, int size) {
        return codec.amrDecode(data, lin, 1, 0);
	}

	public final void release() {
		codec.decodeExit();
		codec = null;
	}

}
