/*
 * Callbacks for microphone request and release events, each carrying a status code.
 */
package com.taldelor.client;

public interface MicListener {
	void onRequestMic(String appKey, String username, int status);
	void onReleaseMic(int status);
}
