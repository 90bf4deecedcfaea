/*
 * Notified when a recorder starts, delivers encoded audio with its duration, and stops.
 */
package com.taldelor.audio;

public interface RecordCallback 
{
	void onRecordStart(VoiceRecorder recorder);
	void onRecordData(VoiceRecorder recorder, byte[] buf, int start, int length, long duration);
	void onRecordStop(VoiceRecorder recorder, Exception e);
}
