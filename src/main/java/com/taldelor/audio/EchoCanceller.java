/*
 * Wraps the native echo-control routines of Amrcodec at 8000 Hz. Far-end frames reach the native
 * side one call late, and near-end audio is processed in 80-sample halves that are gathered into
 * 160-sample output frames. The instance keeps the last far-end frame, a 160-sample output buffer
 * and a count of halves filled so far. reset replaces both buffers and resets the native state.
 */
package com.taldelor.audio;

import com.zenlatix.codec.Amrcodec;

import java.util.LinkedList;

public final class EchoCanceller
{
	private static int sampleRate = 8000;
	
	private static int frameSize = 160;
	private static int halfFrame = 80;
	
	private short[] outputBuffer;
	private int filledBlocks;
	
	/**
	 * Holds the frame given to the last pushFarEnd; it is handed to the native side only on the
	 * next call.
	 */
	private short[] farEndBuffer;	
	
	private LinkedList<short[]> pending;
	
	public EchoCanceller()
	{
		super();
		
		this.pending = new LinkedList<short[]>();
		this.farEndBuffer = new short[frameSize];
	}

	@SuppressWarnings("unused")
	private void initAec()
	{
		this.filledBlocks = 0;
		this.outputBuffer = new short[frameSize];
		this.farEndBuffer = new short[frameSize];
				
		Amrcodec.WebRtcAecmCreate(sampleRate, 80);
		Amrcodec.WebRtcAecmReset();
	}
		
	public final synchronized void reset() 
	{
		this.filledBlocks = 0;
		this.outputBuffer = new short[frameSize];
		this.farEndBuffer = new short[frameSize];
		Amrcodec.WebRtcAecmReset();
    }
	
	public final synchronized void pushFarEnd(short[] farend)
	{
		// the previously stored far-end frame is handed over before the new one is kept
		Amrcodec.WebRtcAecmBufferFarend(this.farEndBuffer, this.farEndBuffer.length);
		
		// A farend longer than 160 samples makes the copy throw; a shorter one overwrites only the
		// leading samples, and the rest keep the earlier frame's values.
		if(farend.length > 0)
		{
			System.arraycopy(farend, 0, farEndBuffer, 0, farend.length);
		}
	}
	
	@SuppressWarnings("unused")
	private Boolean processChunk(short[] nearIn, short[] nearOut, short[] farOut)
	{
		short[] near = new short[halfFrame];
        
		int processed = Amrcodec.WebRtcAecmProcess(nearIn, null, near, near.length, 0);
		
		if(processed == 1)
		{
			System.arraycopy(near, 0, this.outputBuffer, this.filledBlocks * halfFrame, near.length);
			this.filledBlocks++;
		}
		
		// a full frame is two processed halves
		if(this.filledBlocks != 2)
		{
			return false;
		}
		
		this.filledBlocks = 0;        
		System.arraycopy(this.outputBuffer, 0, nearOut, 0, this.outputBuffer.length);
		
		return true;		
	}
	
	/**
	 * Each successful native call adds 80 samples at offset filledBlocks * 80. The first call
	 * fills 0–79 and returns false; the second fills 80–159, resets the count and copies all 160
	 * into nearOut, which must hold at least 160. outputBuffer is allocated only by reset and
	 * initAec.
	 */
	private synchronized Boolean processFrame(short[] nearIn, short[] nearOut)
	{
		short[] near = new short[halfFrame];
		
		int processed = Amrcodec.WebRtcAecmProcess(nearIn, null, near, near.length, 0);
		
		if(processed == 1)
		{
			System.arraycopy(near, 0, this.outputBuffer, this.filledBlocks * halfFrame, near.length);
			this.filledBlocks++;
		}
				
		if(this.filledBlocks != 2)
		{
			return false;
		}
		
		this.filledBlocks = 0;        
		System.arraycopy(this.outputBuffer, 0, nearOut, 0, this.outputBuffer.length);
		
		return true;
	}	
}
