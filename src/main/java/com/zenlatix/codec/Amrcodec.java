package com.zenlatix.codec;

/**
 * Encoder, decoder and SoundTouch methods are instance natives; the WebRtcAecm echo-cancel methods
 * are static and need no instance.
 */
public class Amrcodec {

    static {
        // Loads the native "amr" library when the class initializes; if it cannot be found, the
        // class fails to load and no method here is usable.
        System.loadLibrary("amr");
    }
    /** 编码初始化
     * @param type 编码格式
     * @param sampleRate 采样率
     */
    public native int encodeInit(int type, int sampleRate);
    /** 编码
     * @param in 编码的buf
     * @param size 编码buf的长度
     * @param out 编完码的数据存入数组
     * @param frameSize
     * @param format
     * @param byteRate
     */
    public native short[] amrEncode(short[] in, int size, byte[] out, int frameSize, int format, int byteRate);
    /**
     * 退出编码器
     */
    public native int encodeExit();

    /**
     * 解码初始化
     */
	public native int decodeInit();
    /**
     * 解码
     */
	public native int amrDecode(byte[] in,  short[] out, int lost, int sample);
    /**
     * 退出解码
     */
	public native int decodeExit();
    /**
     * 开启AEC回声消除
     * params int sampleRate 采样率 int delayMsec 延迟时间
     */
    public static native void WebRtcAecmCreate(int sampleRate, int delayMsec);
    /**
     * 重置AEC回声消除
     */
    public static native void WebRtcAecmReset();

    public static native int WebRtcAecmProcess(short[] nearendCoded,short[] nearendHigh,short[] pOutCoded,
                                               int sampleCount, int delayMsec);
    /**
     * 写入远端数据AEC处理(参考AEC)
     */
    public static native void WebRtcAecmBufferFarend(short[] farendSignal, int sampleCount);

    /**
     * 开启SoundTouch音效处理
     * @param pitchShift 变调（半音）
     * @param tempo 变速
     */
    public native void enableSoundTouch(int pitchShift, float tempo);
    public native int doSoundTouch(short[] rawData, int sampleCount, short[] outSound, int format);
    public native void disableSoundTouch();


}
