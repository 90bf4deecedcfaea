/*
 * Named voice presets, each pairing a pitch shift with a gain, in the shape
 * EncoderBase.setSoundTouch takes; DEFAULT applies no shift.
 */
package com.taldelor.audio;

/**
 * description:   语音效果
 */
public enum VoiceEffect {
	DEFAULT(0, 0),
	FATHER_CHRISTMAS(-5, 0),
	OPTIMUS(-8, 0),
	DOLPHINE(7, 0),
	BABY(4, 0),
	SUBWOOFER(-3, 0);

	private int pitchShift = 0;
	private float gain = 0;

	private VoiceEffect(int pitchShift, float gain) {
		this.pitchShift = pitchShift;
		this.gain = 0;
	}

	public final int getPitchShift() {
		return pitchShift;
	}

	public final float getGain() {
		return gain;
	}
}
