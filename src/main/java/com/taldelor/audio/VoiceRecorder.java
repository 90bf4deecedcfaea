/*
 * Records 8000 Hz mono microphone audio on a worker thread, encodes it with AmrEncoder using the
 * pitch and gain settings, and hands each encoded chunk to a RecordCallback. start launches a
 * worker only when none exists. run opens the AudioRecord, reports the start, and reads and
 * encodes 160-sample frames until a stop request, a failed read, an exception or the maximum
 * duration. It then releases everything and reports the stop with any error. stop raises the stop
 * flag, stops the recorder and waits for the worker to end.
 */
package com.taldelor.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.taldelor.utils.AppLog;

public class VoiceRecorder implements Runnable
{
	private static String TAG = VoiceRecorder.class.getSimpleName();
	
	private static final int SAMPLE_RATE = 8000;
	private static final int FRAME_SIZE = 160;
	
	private Object targetTag;
	private Object senderTag;
	private Object messageTag;
	private Object effectTag;
	
	public static EchoCanceller echoCanceller;
	
	/**
	 * run clears this as its last step, so isIdle and start see the recorder as free only after
	 * onRecordStop has returned.
	 */
	private volatile Thread worker;
	private volatile boolean running;
	private long maxDurationMs;
	private volatile boolean stopRequested;
	/**
	 * Counted as 20 ms per encoded frame and compared with maxDurationMs after each chunk.
	 */
	private long elapsedMs;

	private AudioRecord recorder;
	private RecordCallback callback;	
	
	// the voice effect the encoder applies
	private int pitchShift;
	private float gain;
	
	private static VoiceRecorder INSTANCE = new VoiceRecorder();
	
	protected VoiceRecorder()
	{
		this.pitchShift = 0;
		this.gain = 0;
		this.running = false;
		this.stopRequested = false;
		this.maxDurationMs = 60 * 1000;
	}
	
	public static VoiceRecorder getInstance()
	{
		return VoiceRecorder.INSTANCE;
	}
	
	public final synchronized void start()
	{
		if(null == this.worker)
		{
			this.running = true;
			this.stopRequested = false;
			this.worker = new Thread(this);		
			this.worker.start();
		}
	}
	
	public final synchronized void stop()
	{
		this.stopAndJoin(true);
	}

	/**
	 * Does nothing unless running is set. Otherwise the flag makes run leave its loop after the
	 * current read, and the join waits until run has released the recorder and called
	 * onRecordStop. Holding the monitor during the join keeps start from launching a second worker
	 * meanwhile.
	 */
	private synchronized void stopAndJoin(boolean join) 
	{
		if(this.running)
		{
			this.stopRequested = true;
			
			try
			{
				// Errors from stopping the recorder are ignored so the join below still runs.
				if(this.recorder != null)
				{
					this.recorder.stop();
				}
			}
			catch(Exception e)
			{
				
			}
			
			Thread worker = this.worker;
			
			if(null != worker)
			{
				try 
				{
					worker.join();
				} 
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			
			this.stopRequested = false;
			this.running = false;
		}
	}

	@Override
	public void run()
	{
		Exception error = null;
		boolean hasError = false;
		
		try
		{
			int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, 
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT) * 8;
			
			this.recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
				SAMPLE_RATE, 
				AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT,
				bufferSize);
			
			AppLog.debug(TAG, "recorder is " + this.recorder);
			
			this.recorder.startRecording();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			
			hasError = true;
			error = e;
		}
		
		// onRecordStart is called even when opening the recorder failed; the loop is then skipped,
		// and onRecordStop follows with the error.
		if(null != this.callback)
		{
			this.callback.onRecordStart(this);
		}		
		
		AmrEncoder encoder = new AmrEncoder();
		
		encoder.setSoundTouch(this.pitchShift, this.gain);
		
		AppLog.debug(TAG, "开始录音");
		
		byte[] encoded = new byte[1024];
		
		this.setElapsedMs(0L);
		
		short[] recorded = new short[FRAME_SIZE];
		
		while(!hasError)
		{
			try
			{
				// blocking read, 20 millis
				int readCount = recorder.read(recorded, 0, recorded.length);
				
				// A zero or negative count or a stop request ends recording before this frame is
				// encoded.
				if(readCount <= 0 || this.stopRequested) break;

				switch(readCount)
				{
		        	case android.media.AudioRecord.ERROR_INVALID_OPERATION:
		        	case android.media.AudioRecord.ERROR_BAD_VALUE:
		        		hasError = true;
		        	break;
				}
				
				// encode one 20 millis frame
				short[] encodeResult = encoder.encode(recorded, 0, encoded, FRAME_SIZE, 0, 0);
		
				// nothing encoded for this frame
				if(encodeResult[0] == 0)
				{
					continue;
				}
				
				// encodeResult[0] is used as a count of 20 ms frames and encodeResult[1] as the
				// byte count in encoded. One frame adds 20 ms, so the default 60000 ms limit ends
				// recording after 3000 frames.
				this.elapsedMs += encodeResult[0] * 20;
				
				AppLog.debug(TAG, "send fr read count : " 
						+ readCount + ", " 
						+ encodeResult[0] + ", " 
						+ encodeResult[1]);			 	

				if(null != this.callback)
				{
					this.callback.onRecordData(this, encoded, 0, encodeResult[1], encodeResult[0] * 20);
				}
				
				// Apart from the empty-encode continue, only this keeps the loop going; reaching
				// the limit or an exception falls to the break.
				if(this.getElapsedMs() < this.getMaxDurationMs()) continue;
			}
			catch(Exception e)
			{
				e.printStackTrace();	
				error = e;
			}
			
			break;
		}

		// Cleanup and the stop callback run on every way out of the loop, including a failed open.
		encoder.release();

		if(this.recorder != null)
		{
			this.recorder.release();
			this.recorder = null;
		}
		
		AppLog.debug(TAG, "停止录音");
		
		if(null != this.callback)
		{
			this.callback.onRecordStop(this, error);
		}
		
		this.stopRequested = false;
		this.running = false;
		this.worker = null;
	}

	public final void setCallback(RecordCallback callback)
	{
		this.callback = callback;
	}

	public final boolean isIdle()
	{
		return this.worker == null;
	}

	private long getMaxDurationMs()
	{
		return this.maxDurationMs;
	}

	public final void setMaxDurationMs(long ms)
	{
		this.maxDurationMs = ms;
	}

	public final Object getTargetTag() 
	{
		return this.targetTag;
	}

	public final void setTargetTag(Object targetTag) 
	{
		this.targetTag = targetTag;
	}

	public final Object getSenderTag()
	{
		return this.senderTag;
	}

	public final void setSenderTag(Object senderTag) 
	{
		this.senderTag = senderTag;
	}

	public final Object getMessageTag() 
	{
		return this.messageTag;
	}

	public final void setMessageTag(Object messageTag)
	{
		this.messageTag = messageTag;
	}

	public final void setPitchShift(int pitchShift)
	{
		this.pitchShift = pitchShift;
	}

	public final void setGain(float gain)
	{
		this.gain = gain;
	}

	public final Object getEffectTag()
	{
		return this.effectTag;
	}

	public final void setEffectTag(Object effectTag) 
	{
		this.effectTag = effectTag;
	}

	public final long getElapsedMs() 
	{
		return this.elapsedMs;
	}

	private void setElapsedMs(long elapsedMs) 
	{
		this.elapsedMs = elapsedMs;
	}
}
