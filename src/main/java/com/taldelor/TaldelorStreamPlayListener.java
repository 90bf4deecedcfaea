package com.taldelor;

/**
 * Given to TaldelorAPI.startPlayStream to follow playback of that stream.
 */
public interface TaldelorStreamPlayListener {
	public void onPlayStart();

	/**
	 * 音量监听
	 * 
	 * @param volume
	 *            音量
	 */
	public void onPlaying(float volume);

	public void onPlayStop();
}
