/*
 * Plays a stream of AMR frames through an 8000 Hz mono AudioTrack on one background thread, using
 * a single shared instance. getInstance builds the instance and its thread, and play stores the
 * stream, creates the track and starts the thread on its first call. run reads, decodes and writes
 * frames, reports progress to the PlaybackController, then waits for the tail to play. stop sets
 * stopRequested, stops the track and joins the thread, and run's cleanup clears instance so the
 * next getInstance returns a new player.
 */
package com.taldelor.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.taldelor.utils.AppLog;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * description: 音频流播放器，只能单实例使用
 */
public class AudioPlayer implements Runnable {

    private AudioPlayer() {
    }

    private Object tag;

    private InputStream in;

    private static AudioPlayer instance;

    public static synchronized AudioPlayer getInstance() {
        if (instance == null)// 假设实例不存在
        {
            instance = new AudioPlayer();
            // The thread is created here but started only by play; a Thread cannot be started
            // twice, so each instance plays at most one stream.
            instance.thread = new Thread(instance);
        }
        return instance;
    }

    protected void finalize() throws Throwable {
        super.finalize();
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                //ignore e
            }
        }
    }

    private PlaybackController listener;// 播放控制器

    /**
     * A null stream is ignored; once started, later calls only replace the stored field, since run
     * has already wrapped the earlier stream.
     */
    public final synchronized void play(InputStream in) {
        if (in != null) {
            this.in = in;
            if (!started) {
                started = true;
                track = createTrack();
                // createTrack sets full volume, so the stored mute state is reapplied to the new
                // track.
                setMuted(muted);
                thread.start();
            }
        }
    }

    private AudioTrack track;

    /**
     * Written by stop on the caller's thread and read by both loops in run, hence volatile.
     */
    private volatile boolean stopRequested = false;
    private boolean started = false;
    private boolean muted = false;
    private Thread thread;

    private static String TAG = AudioPlayer.class.getSimpleName();

    private synchronized void setMuted(boolean mute) {
        muted = mute;
        if (track != null) {
            if (muted) {
                track.setStereoVolume(0.0f, 0.0f);
            } else {
                track.setStereoVolume(1.0f, 1.0f);
            }    
        }
    }

    /**
     * Does nothing before play; otherwise it returns only after run has finished and its cleanup
     * has run.
     */
    public final synchronized void stop() {
        if (started) {
            stopRequested = true;
            try {
                if (track != null) {
                    track.stop();
                }
            } catch (Exception e) {
            }

            try {
                if (thread != null) {
                    thread.join();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    private static AudioTrack createTrack() {
    	// Uses 8000 Hz mono 16-bit PCM; the track buffer is four times the minimum size.
    	int bufferSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
    	AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO,
    			AudioFormat.ENCODING_PCM_16BIT, bufferSize<<2, AudioTrack.MODE_STREAM);
    	audioTrack.setStereoVolume(1.0f, 1.0f);
    	AppLog.log(TAG, "buffer size : " + bufferSize);
    	return audioTrack;
    }
    // 逐帧读取AMR数据，解码后写入AudioTrack，读完后等待剩余声音播放结束
    public void run() {
        // Indexed by the 4-bit type taken from each header byte; the value is how many bytes
        // follow that header, and 0 means none.
        int[] FRAME_LENGTHS = new int[]{12, 13, 15, 17, 19, 20, 26, 31, 5, 6, 5, 5, 0, 0, 0, 0};
        DecoderBase decoder = new AmrDecoder();
        byte[] readFrameBuf = new byte[1024];
        DataInputStream din = new DataInputStream(in);
        try {
            if (listener != null) {
                listener.start();
            }
            track.play();
            int frameCount = 0;
            float playedSeconds = 0;
            float lastPlayedSeconds = -1;
            int trycount = 10; // 播放位置不再变化时的剩余等待次数
           
            while (!stopRequested) {
                try {
                    // End of input, even part-way through a frame, leaves this loop for the drain
                    // phase; other IOExceptions reach the outer catch.
                    din.readFully(readFrameBuf, 0, 1);
                    // Takes bits 3 to 6 of the header, and the mask keeps sign-extended bytes in
                    // 0-15; e.g. 0x3C gives 60 >> 3 = 7, so 31 more bytes are read.
                    int frameType = (readFrameBuf[0] >> 3) & 0x0f;
                    int amrFrameLen = FRAME_LENGTHS[frameType];
                    din.readFully(readFrameBuf, 1, amrFrameLen);
                } catch (EOFException e) {
                    e.printStackTrace();
                    break;
                }
                // 160 samples, i.e. 20 ms at 8000 Hz, the same duration assumed when frameCount is
                // multiplied by 20 below.
                short[] pcm = new short[(8000 * 20) / 1000];
                decoder.decode(readFrameBuf, pcm, 1);
                int written = 0;
                frameCount++;
                // AudioTrack can accept fewer samples than requested, so this loops until the
                // whole frame is written; an error code drops the rest of the frame.
                do {
                    int num = track.write(pcm, written, pcm.length - written);
                    if (num < 0) {
                        break;
                    }
                    written += num;

                    // Head position counts frames, so dividing by the rate gives seconds; e.g.
                    // 4000 / 8000 = 0.5 s, reported as 500 ms.
                    playedSeconds = track.getPlaybackHeadPosition() * 1.0f / track.getPlaybackRate();
                    if (listener != null) {
                        listener.setPlayedMs(playedSeconds * 1000);
                    }
                } while (written != pcm.length);

            }
            // Once input ends, polls every 100 ms until played time reaches frameCount*20 ms or the
            // position stays unchanged for 10 polls.
            track.flush();
            while (!stopRequested) {
                if (trycount > 0) { // 保证波最后的声音播放
                    playedSeconds = track.getPlaybackHeadPosition() * 1.0f / track.getPlaybackRate();
                    if (lastPlayedSeconds != playedSeconds) {
                        lastPlayedSeconds = playedSeconds;
                    } else {
                        trycount--;
                    }
                    if (listener != null) {
                        listener.setPlayedMs(playedSeconds * 1000);
                    }
                    Thread.sleep(100);
                    AppLog.log(TAG, "total frames " + (frameCount * 20) + ",  " + playedSeconds);
                    // E.g. 250 frames mean 5000 ms, so the wait ends once 5.0 s have played, or
                    // after 10 polls of about 100 ms each without movement.
                    if (frameCount * 20 <= playedSeconds * 1000) {
                        break;
                    }
                } else {
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Runs whether the loops ended normally, through stop, or by an exception.
            decoder.release();
            try {
                if (track != null) {
                    track.release();
                    track = null;
                }
            } catch (Exception e) {
            }
            if (listener != null) {
                listener.stop();
            }

            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    //ignore e
                }
            }
            // Clearing the singleton lets getInstance build a fresh player, since this one's
            // thread cannot be restarted.
            instance = null;
        }
    }
    
    /**
     * run reads listener when it starts, so set it before play for listener.start to be called.
     */
    public final void setListener(PlaybackController listener) {
        this.listener = listener;
    }

    private Object getTag() {
        return tag;
    }

    private void setTag(Object tag) {
        this.tag = tag;
    }

}
