package com.taldelor.audio;

/**
 * Told of a playback's start, of the time played so far, and of its stop.
 */
public interface PlaybackController
{
    void setPlayedMs(float playedMs);
    void start();
    void stop();
}
