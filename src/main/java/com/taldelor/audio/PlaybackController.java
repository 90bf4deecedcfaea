package com.taldelor.audio;

/**
 * Volume control with start and stop for a playback target.
 */
public interface PlaybackController
{
    void setVolume(float volume);
    void start();
    void stop();
}
