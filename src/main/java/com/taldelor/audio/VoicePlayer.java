/*
 * Plays incoming AMR voice streams through one 8000 Hz mono AudioTrack, mixing every session's
 * frames into shared 160-sample frames. startSession maps a play id to a VoiceSession and its
 * queue, receiveVoiceData decodes AMR frames into PCM frames on that queue, and stopSession queues
 * an end marker, a buffer with null samples. The singleton thread waits for setConfig, then on
 * each pass takes one frame from each queue, mixes and writes them, and removes sessions whose end
 * marker arrives, telling their listeners. It sleeps on lock whenever every queue is empty.
 * Listener callbacks are handed to each session's MessageDispatcher.
 */
package com.taldelor.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.taldelor.TaldelorChatListener;
import com.taldelor.api.BundleProperties;
import com.taldelor.api.ContextProvider;
import com.taldelor.api.MessageDispatcher;
import com.taldelor.bean.TaldelorTargetable;
import com.taldelor.utils.AppLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

public final class VoicePlayer extends Thread
{		
	/**
	 * Play id to session. This synchronized map is taken as the outer lock before queuesBySession
	 * wherever both are held.
	 */
	private Map<Long, VoiceSession> sessionsById;
	/**
	 * One FIFO of PCM frames per session; every read and change of this map happens under its own
	 * monitor. Sessions equal by value share one queue.
	 */
	private Map<VoiceSession, LinkedBlockingQueue<PcmBuffer>> queuesBySession;
	
	private int[] frameSizes;
	private DecoderBase decoder;
	
	/**
	 * Set by stopAll and cleared by startSession; while it is set, receiveVoiceData drops all
	 * incoming data.
	 */
	private boolean idle;
	private boolean muted;
	private boolean paused;
	/**
	 * silent, paused and muted only skip the write. Frames are still taken from the queues, so
	 * audio in those states is discarded, not delayed.
	 */
	private boolean silent;	
	

	/**
	 * The playback thread waits on this monitor for the first config and whenever no frame is
	 * queued; startSession, stopSession, receiveVoiceData and setConfig notify it.
	 */
	private Object lock;
	private ContextProvider contextProvider;
	private BundleProperties config;
	
	/**
	 * Created when the class initializes, which also starts the thread; the thread then blocks
	 * until setConfig supplies a config.
	 */
	private static VoicePlayer instance = new VoicePlayer();
	
	@Override
	public final void run()
	{
		// The track is created once, after setConfig has handed over the settings.
		synchronized(this.lock)
		{
			while(this.config == null)
			{
				try
				{
					this.lock.wait();
				}
				catch(InterruptedException e)
				{
				}
			}
		}
		final AudioTrack track = this.createAudioTrack();		
		
		while(true)
		{
			try
			{
				AppLog.debug("", "play run...");
				
				// Each pass takes at most one frame per session, so concurrent sessions advance
				// together by one 160-sample frame (20 ms at 8000 Hz) per pass.
				List<PcmBuffer> buffers = new ArrayList<PcmBuffer>();
				boolean hasNext = false;
				
				// remove pcm frame from each track queue
				synchronized(this.queuesBySession)
				{
                	final Iterator<VoiceSession> it = this.queuesBySession.keySet().iterator();
                
                	while(it.hasNext())
                	{
                		VoiceSession session = it.next();
                		
                		LinkedBlockingQueue<PcmBuffer> q = this.queuesBySession.get(session);
                		PcmBuffer pcm = q.poll();
                		
						// A frame with samples is mixed, and a frame with null samples is
						// stopSession's end marker. An empty queue polls null, and that session
						// stays.
						if(pcm != null && null != pcm.samples)
						{							
							hasNext = true;
							
		            		// insert the frame into list
		            		buffers.add(pcm);
						}
						else if(pcm != null && null == pcm.samples)
						{
	                		// remove player
	                		it.remove();	        		
	                		AppLog.debug("", "stop play " + session +  " " + session.listeners.size());
	                		
	                		// The end callback is handed to the session's dispatcher while
	                		// queuesBySession is still held. An exception from one listener is
	                		// printed, and the remaining listeners are still called.
	                		session.executor.dispatch(new Runnable(){									
								@Override
								public void run() 
								{
									for(TaldelorChatListener listener : session.listeners)
									{
										try
										{
											listener.onVoiceMessageEnd(
													session.channelId, 
													session.sessionKey, 
													session.sender, 
													session.receiver);
										}
										catch(Exception e)
										{
											e.printStackTrace();
										}
									}
								}
	                		});	                		
						}
                	}
				}		
							
				// no audio data to be mixed, stop player until new coming frames
				if(!hasNext)
				{					
					// Pausing stops the track while no data comes; track.play on a later pass
					// resumes it.
					track.pause();
					
					AppLog.debug("", "play stop...");
					
					synchronized(this.lock)
					{
						try
						{
							// Producers call notifyAll on this lock after queuing data or an end
							// marker; what was queued since the poll above is seen here instead.
							if(!this.hasQueuedFrames())
							{
								this.lock.wait();
							}
						}
						catch(InterruptedException e)
						{
							e.printStackTrace();
						}
					}
					
					AppLog.debug("", "play resume...");
					
					continue;
				}
				
				track.play();
				
				// The mix is always 160 samples whatever the frame lengths, so a shorter frame
				// adds nothing to the tail positions.
				short[] out = new short[160];

				VoicePlayer.mixFrames(out, buffers);

            	if(!this.silent)
            	{
            		if(!this.paused && !this.muted)
            		{            		    				    	
            			int writeCount = 0;
            				
            			do
            			{
            				// write may accept fewer samples than asked, so the loop retries from
            				// the offset until the whole frame is written. A negative error code
            				// drops the rest of the frame.
            				int count = track.write(out, writeCount, out.length - writeCount);
            				if(count < 0) break;
            				writeCount += count;
            			}
            			while(writeCount != out.length);
            		}            			
            	}	            	
            }
            catch(Exception e)
            {
            	// An exception in one pass is printed, and the loop starts the next pass.
            	e.printStackTrace();
            }
		}	  	
	}
	
	/**
	 * Sums the frames sample by sample. The sum is clamped to the short range on every step, so
	 * loud overlapping streams clip: 30000 + 10000 gives 32767.
	 */
	private static void mixFrames(short[] out, List<PcmBuffer> buffers)
	{
		short[] mix = new short[160];
		
		// sum up every frame, do mix		
		for(PcmBuffer pcm : buffers)
		{
        	// pcm.length must not exceed 160, the size of mix.
        	for(int i = 0; i < pcm.length; i++)
			{
        		// The shorts are promoted before adding, so 30000 + 10000 is 40000 here and only
        		// the clamp below cuts it.
        		float sum = mix[i] + pcm.samples[i];
        		
				mix[i] = (short)Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sum));
			}
		}
		
		// copy bufferd data into output
		for(int i = 0; i < out.length; i++) out[i] = mix[i];		
	}
	
	/**
	 * Identifies one voice stream and carries the listeners and dispatcher for its events.
	 * setListeners and setExecutor must be called before startSession, which reads both.
	 */
	public static final class VoiceSession 
	{
		String sessionKey;		
		String channelId;
		TaldelorTargetable sender;		
		TaldelorTargetable receiver;	
		private MessageDispatcher executor;
		ArrayList<TaldelorChatListener> listeners;
	
		public VoiceSession(String sessionKey, String channelId, TaldelorTargetable sender, TaldelorTargetable receiver)
		{
			this.sessionKey = sessionKey;			
			this.channelId = channelId;
			this.sender = sender;
			this.receiver = receiver;
		}
		
		public final void setListeners(ArrayList<TaldelorChatListener> listeners)
		{
			this.listeners = listeners;
		}
		
		public final void setExecutor(MessageDispatcher executor)
		{
			this.executor = executor;
		}
		
		/**
		 * Equality and hash use only channelId, sender, receiver and sessionKey, so two instances
		 * with the same four values select the same queue even with different listeners or
		 * dispatchers.
		 */
		@Override
		public final int hashCode()
		{
			final int prime = 31;
			int result = 1;
			result = prime * result + ((channelId == null) ? 0 : channelId.hashCode());
			result = prime * result + ((sender == null) ? 0 : sender.hashCode());
			result = prime * result + ((receiver == null) ? 0 : receiver.hashCode());
			result = prime * result + ((sessionKey == null) ? 0 : sessionKey.hashCode());
			
			return result;
		}
		
		@Override
		public final boolean equals(Object obj)
		{
			if(this == obj) return true;
			if(obj == null) return false;
			if(getClass() != obj.getClass()) return false;
			
			VoiceSession another = (VoiceSession)obj;
			
			if(this.channelId == null)
			{
				if(another.channelId != null) return false;
			}
			else if(!this.channelId.equals(another.channelId))
			{
				return false;
			}
			
			if(this.sender == null)
			{
				if(another.sender != null) return false;
			}
			else if(!this.sender.equals(another.sender))
			{
				return false;
			}
			
			if(this.receiver == null)
			{
				if(another.receiver != null) return false;
			}
			else if(!this.receiver.equals(another.receiver))
			{
				return false;
			}
			
			if(this.sessionKey == null)
			{
				if(another.sessionKey != null) return false;
			}
			else if(!this.sessionKey.equals(another.sessionKey))
			{
				return false;
			}
			
			return true;
		}
	}
	
	private VoicePlayer()
	{
		super("playcenter");		
		
		this.lock = new Object();
		this.sessionsById = Collections.synchronizedMap(new HashMap<Long, VoiceSession>());
		this.queuesBySession = new HashMap<VoiceSession, LinkedBlockingQueue<PcmBuffer>>();
		// AMR frame payload sizes indexed by frame type
		this.frameSizes = new int[] { 12, 13, 15, 17, 19, 20, 26, 31, 5,
				6, 5, 5, 0, 0, 0, 0 };
		
		this.decoder = new AmrDecoder();
		
		this.start();
	}	
	
	public static VoicePlayer getInstance()
	{
		return VoicePlayer.instance;
	}
		
	
	/**
	 * Announces an end to every session that still has a queue, then empties both maps and sets
	 * idle, so data arriving before the next startSession is dropped. Frames and end markers still
	 * queued are discarded without playing.
	 */
	public final void stopAll()
	{
		synchronized(this.sessionsById)
		{
			synchronized(this.queuesBySession)
			{
				Set<VoiceSession> sessions = this.queuesBySession.keySet();
				
				for(final VoiceSession session : sessions)
				{
	        		AppLog.debug("", "stop play " + session);
	        		
	        		session.executor.dispatch(new Runnable(){									
						@Override
						public void run() 
						{
							for(TaldelorChatListener listener : session.listeners)
							{
								try
								{
									listener.onVoiceMessageEnd(
											session.channelId, 
											session.sessionKey, 
											session.sender, 
											session.receiver);
								}
								catch(Exception e)
								{
									e.printStackTrace();
								}
							}
						}
	        		});
				}
				
				this.idle = true;
	        	this.sessionsById.clear();
	        	this.queuesBySession.clear();
			}
		}
	}

	public final void setSilent(boolean silent)
	{
		this.silent = silent;
	}

	/**
	 * Clears idle, maps playId to the session and reuses the session's queue if one exists. If the
	 * queue's head is an end marker from an earlier stopSession, the marker is removed and neither
	 * an end nor a new start is announced; otherwise onReceiveVoiceMessage is dispatched.
	 */
	public final void startSession(long playId, final VoiceSession trackKey)
	{
		synchronized(this.sessionsById)
		{
			synchronized(this.queuesBySession)
			{
				this.idle = false;
			}
		}
		
        // The map is synchronized, so this put takes its lock like stopSession's remove.
        this.sessionsById.put(playId, trackKey);

        synchronized(this.queuesBySession)
        {
			LinkedBlockingQueue<PcmBuffer> q = this.queuesBySession.get(trackKey);
			
			if(q == null)
			{
				q = new LinkedBlockingQueue<PcmBuffer>();					
			}
			
			this.queuesBySession.put(trackKey, q);
			
			// The player polls without q's monitor, but it is kept out here because
			// queuesBySession is held around this peek and poll.
			synchronized(q)
			{
				PcmBuffer pcm = q.peek();
				
				// a pending end marker is dropped instead of announcing a new start
				if(pcm != null && null == pcm.samples)
				{
					q.poll();
				}
				else
				{
					// launch start event
	        		AppLog.debug("", "start play " + trackKey +  " " + trackKey.listeners.size());
	        		
	        		trackKey.executor.dispatch(new Runnable(){									
						@Override
						public void run() 
						{
							for(TaldelorChatListener listener : trackKey.listeners)
							{
								try
								{
									listener.onReceiveVoiceMessage(
											trackKey.channelId, 
											trackKey.sessionKey, 
											trackKey.sender, 
											trackKey.receiver);
								}
								catch(Exception e)
								{
									e.printStackTrace();
								}
							}
						}
	        		});
				}		
			}			
        }
		
		synchronized(this.lock)
		{
			this.lock.notifyAll();
		}
	}

	/**
	 * Removes the id at once but leaves the queue in place. The end marker goes behind any frames
	 * already queued, so they still play before the end event. Unknown ids are ignored.
	 */
	public final void stopSession(long playId)
	{
		final VoiceSession trackKey = this.sessionsById.remove(playId);

		if(trackKey != null)
		{
			synchronized(this.queuesBySession)
			{
				LinkedBlockingQueue<PcmBuffer> q = this.queuesBySession.get(trackKey);
					
				if(q != null)
				{
					try
	            	{
						// offer end frame but not removing player
						q.put(new PcmBuffer(null, 0, 0));
		            }
		            catch(InterruptedException e)
		            {
		            	e.printStackTrace();
		            }
				}
			}
						
			synchronized(this.lock)
			{
				this.lock.notifyAll();
			}
		}
	}

	/**
	 * Splits the bytes into AMR frames, each a header byte followed by frameSizes[type] payload
	 * bytes. Each frame is decoded into a new 160-sample array and queued for the session mapped
	 * to playId.
	 */
	public final void receiveVoiceData(long playId, byte[] in, int offset, int length)
	{
		synchronized(this.sessionsById)
		{
			synchronized(this.queuesBySession)
			{
				// idle is read under both locks, the same ones stopAll holds while setting it and
				// clearing the maps.
				if(this.idle) return;
			}
		}
		
		final VoiceSession trackKey = this.sessionsById.get(playId);		
		
		if(trackKey != null)
		{
			LinkedBlockingQueue<PcmBuffer> q = null;
			
			synchronized(this.queuesBySession)
        	{
				q = this.queuesBySession.get(trackKey);
				
				if(q == null)
				{
					q = new LinkedBlockingQueue<PcmBuffer>();
					this.queuesBySession.put(trackKey, q);					
				}
        	}
			
			int position = 0;
			
			try
			{
				// in is always amr frame without head
				while(position < length)
	            {
	                short[] out = new short[160];

	                // The frame type is bits 3 to 6 of the header byte. For example, 0x3C >> 3 = 7
	                // and & 0xF keeps 7, so frameSizes[7] = 31 payload bytes and the frame spans
	                // 32 bytes. Types 12 to 15 map to 0, giving a one-byte frame.
	                int frameType = in[position] >> 3 & 0xF;
	                int len = frameSizes[frameType];

	                byte[] frame = new byte[len + 1];
	                // A truncated last frame makes this copy throw; the catch below drops the rest
	                // of the buffer, and the player still wakes for the frames decoded so far.
	                System.arraycopy(in, position, frame, 0, len + 1);

	                this.decoder.decode(frame, out, 1);

	                PcmBuffer pcm = new PcmBuffer(out, 0, out.length);
	                
                    try 
                    {
						// The queue is created without a capacity limit, so put does not wait
						// here.
						q.put(pcm);
                    } 
                    catch (InterruptedException e) 
                    {
						e.printStackTrace();
                    }
	            	
	                position += (len + 1);
	            }
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			synchronized(this.lock)
			{
				this.lock.notifyAll();
			}
		}
		else
		{
			AppLog.error("", "no voice sessoin");
		}		
	}

	/**
	 * True if any queue is non-empty, including one holding only an end marker.
	 */
	private boolean hasQueuedFrames()
	{
		synchronized(this.queuesBySession)
		{
			for(LinkedBlockingQueue<PcmBuffer> q : this.queuesBySession.values())
			{
				if(!q.isEmpty()) return true;
			}
		}
		return false;
	}

	/**
	 * The stream type comes from the config key taldelor.app.streamType; a value that parseInt
	 * rejects keeps STREAM_MUSIC. The buffer is four times the platform minimum for 8000 Hz mono
	 * 16-bit output.
	 */
	private AudioTrack createAudioTrack() 
	{
		int streamType = AudioManager.STREAM_MUSIC;
		String streamTypeValue = this.config.getValue("taldelor.app.streamType");
		
		try
		{
			streamType = Integer.parseInt(streamTypeValue);
		}
		catch(Exception e)
		{
			
		}
		
		AppLog.debug("", "stream type : " + streamType);
   	                
        int minBufferSize = AudioTrack.getMinBufferSize(
		    8000, 
		    AudioFormat.CHANNEL_OUT_MONO, 
		    AudioFormat.ENCODING_PCM_16BIT);

        int bufferSize = minBufferSize << 2; 
        
        final AudioTrack track = new AudioTrack(streamType, 8000, 
                                    AudioFormat.CHANNEL_OUT_MONO, 
                                    AudioFormat.ENCODING_PCM_16BIT, 
                                    bufferSize, 
                                    AudioTrack.MODE_STREAM);
        
        track.setStereoVolume(1f, 1f);
        
        return track;
	}

	private boolean isMuted() 
	{
		return this.muted;
	}

	public final void setMuted(boolean muted) 
	{
		this.muted = muted;
	}

	private boolean isPaused() 
	{
		return this.paused;
	}

	public final void setPaused(boolean paused) 
	{
		this.paused = paused;
	}

	private ContextProvider getContextProvider() 
	{
		return this.contextProvider;
	}

	public final void setContextProvider(ContextProvider contextProvider) 
	{
		this.contextProvider = contextProvider;
	}

	private BundleProperties getConfig() 
	{
		return this.config;
	}

	/**
	 * Playback starts only after this is called. The first call wakes run, which builds the track
	 * from this config once, so later calls do not change the built track.
	 */
	public final void setConfig(BundleProperties config) 
	{
		synchronized(this.lock)
		{
			this.config = config;
			this.lock.notifyAll();
		}
	}
}
