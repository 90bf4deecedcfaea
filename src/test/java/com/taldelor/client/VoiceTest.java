/*
 * Drives one-to-one talk, room talk and stream playback through TaldelorAPI under Robolectric with
 * both audio ends replaced. setUp makes every AudioRecord read a paced sine tone and appends every
 * byte any AudioTrack plays to `played`, and the Track shadow feeds short writes into that same
 * path. talk records a one-to-one message that ends at its time limit, decode turns its AMR back
 * into PCM, and crossings estimates pitch from that PCM. Track.refusing is static and shared
 * across threads and tests; each test that sets it clears it before returning.
 */
package com.taldelor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioManager;
import android.media.AudioTrack;

import com.taldelor.Chat;
import com.taldelor.Taldelor;
import com.taldelor.TaldelorAPI;
import com.taldelor.TaldelorStreamPlayListener;
import com.taldelor.audio.AmrDecoder;
import com.taldelor.audio.EchoCanceller;
import com.taldelor.audio.VoiceEffect;
import com.taldelor.audio.VoicePlayer;
import com.taldelor.bean.TaldelorRoom;
import com.taldelor.bean.TaldelorUser;
import com.taldelor.bean.TaldelorVoiceMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/** Voice through TaldelorAPI: the microphone plays a 400 Hz tone, every AudioTrack's output is caught. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VoiceTest.Track.class)
public class VoiceTest {
	@Rule
	public Chat chat = new Chat();
	/**
	 * Bytes of every AudioTrack write, in order. The setUp listener appends to it under this
	 * object's lock, and tests reset it before each playback they measure.
	 */
	private ByteArrayOutputStream played = new ByteArrayOutputStream();
	private AudioTrack playedOn;
	private TaldelorRoom lobby = new TaldelorRoom(7);

	/** Robolectric leaves AudioTrack's short writes and playback rate to natives that do nothing. */
	@Implements(AudioTrack.class)
	public static class Track extends ShadowAudioTrack {
		@RealObject
		AudioTrack real;
		/**
		 * Static and volatile so that writes made on other threads see a flip made on the test
		 * thread; each test that sets it sets it back to false.
		 */
		static volatile boolean refusing;

		@Implementation
		protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
			if (refusing) {
				return AudioTrack.ERROR_INVALID_OPERATION;
			}
			ByteBuffer bytes = ByteBuffer.allocate(size * 2).order(ByteOrder.LITTLE_ENDIAN);
			bytes.asShortBuffer().put(data, offset, size);
			return native_write_byte(bytes.array(), 0, size * 2, format, blocking) / 2;
		}

		@Implementation
		protected int native_get_playback_rate() {
			return real.getSampleRate();
		}
	}

	@Before
	public void setUp() {
		// a blocking read of 20 ms, like a microphone's
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				pause(20);
				for (int i = 0; i < size; i++) {
					// A period of 20 samples at amplitude 8000, restarted at phase zero on every
					// read; at the 8 samples per millisecond that the duration checks imply, this
					// is 400 Hz.
					data[offset + i] = (short) (Math.sin(i * Math.PI / 10) * 8000);
				}
				return size;
			}
		});
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			synchronized (played) {
				playedOn = track;
				played.write(data, 0, data.length);
			}
		});
	}

	private static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Starts a talk to bob that nothing stops, so it ends only at maxMs. It waits until the start
	 * call succeeds, expects the start event, then returns the message carried as argument 5 of
	 * onStopTalkTo.
	 */
	private TaldelorVoiceMessage talk(TaldelorAPI api, VoiceEffect effect, long maxMs) {
		Chat.await(() -> api.startTalkTo(new TaldelorUser("bob"), effect, false, maxMs));
		chat.next("onStartTalkTo", api.getUsername(), false);
		return (TaldelorVoiceMessage) chat.next("onStopTalkTo", api.getUsername(), 0)[5];
	}

	/**
	 * Treats the data as back-to-back 32-byte AMR frames of 160 samples each, and drops any
	 * trailing bytes short of a frame: 400 ms is 20 frames, 640 bytes in and 3200 samples out.
	 */
	private static short[] decode(TaldelorVoiceMessage message) {
		byte[] amr = message.getVoiceData().toByteArray();
		AmrDecoder decoder = new AmrDecoder();
		short[] pcm = new short[amr.length / 32 * 160];
		short[] frame = new short[160];
		for (int i = 0; i < amr.length / 32; i++) {
			decoder.decode(Arrays.copyOfRange(amr, i * 32, i * 32 + 32), frame, 1);
			System.arraycopy(frame, 0, pcm, i * 160, 160);
		}
		return pcm;
	}

	/**
	 * Counts sign changes between neighbouring samples from sample 800 on, with zero counted as
	 * positive. A higher pitch gives more changes over the same span; the 400 Hz tone gives 2 per
	 * 20 samples.
	 */
	private static int crossings(short[] pcm) {
		int count = 0;
		for (int i = 800; i < pcm.length; i++) {
			count += (pcm[i - 1] < 0) != (pcm[i] < 0) ? 1 : 0;
		}
		return count;
	}

	@Test
	public void talksToAUser() {
		TaldelorAPI amy = chat.listen(Taldelor.getInstance().makeTaldelorAPIForUser("amy"));
		// stops by itself at maxMs
		TaldelorVoiceMessage plain = talk(amy, VoiceEffect.DEFAULT, 400);
		assertEquals(400, plain.getDuration());
		assertEquals(400 * 8, decode(plain).length);

		assertTrue(amy.startTalkTo(new TaldelorUser("bob"), VoiceEffect.DEFAULT, false, 60000));
		assertFalse(amy.startTalkTo(new TaldelorUser("bob"), VoiceEffect.DEFAULT, false, 60000));
		chat.next("onStartTalkTo", "amy", false);
		pause(200);
		amy.stopTalk();
		Object[] stop = chat.next("onStopTalkTo", "amy", 0);
		TaldelorVoiceMessage message = (TaldelorVoiceMessage) stop[5];
		assertEquals(stop[6], message.getDuration());
		assertTrue(message.getDuration() > 0);
		assertEquals(message.getDuration() * 8, decode(message).length);

		// BABY is four semitones up, 1.26 times the frequency
		short[] baby = decode(talk(amy, VoiceEffect.BABY, 400));
		// Both recordings last 400 ms, so their crossing counts compare directly; 1.15 leaves a
		// margin below the 1.26 ratio.
		assertTrue(crossings(baby) > crossings(decode(plain)) * 1.15);

		// the recorder's echo canceller takes far-end audio before any reset
		new EchoCanceller().pushFarEnd(new short[160]);
	}

	/**
	 * Talks to the room until stopTalk and checks that the listener sees the talker start and the
	 * room end. The true flag comes back in onStartTalkTo, and the 300 ms pause gives the audio
	 * time to be played.
	 */
	private void talkToLobby(TaldelorAPI talker, String listener) {
		assertTrue(talker.startTalkTo(lobby, VoiceEffect.DEFAULT, true, 60000));
		chat.next("onStartTalkTo", talker.getUsername(), true);
		assertEquals(new TaldelorUser(talker.getUsername()), chat.next("onReceiveVoiceMessage", listener, null)[2]);
		// both clients share this process's VoicePlayer, which the talker's own recording mutes
		VoicePlayer.getInstance().setMuted(false);
		pause(300);
		talker.stopTalk();
		chat.next("onStopTalkTo", talker.getUsername(), 0);
		assertEquals(lobby, chat.next("onVoiceMessageEnd", listener, null)[3]);
	}

	@Test
	public void talksToARoom() {
		TaldelorAPI[] two = chat.inRoom(lobby, "eve", "fay");
		two[1].setMute(true);
		talkToLobby(two[0], "fay");
		assertEquals(0, played.size());

		two[1].setMute(false);
		talkToLobby(two[0], "fay");
		// Reads the caught bytes back as little-endian shorts, the order in which the Track shadow
		// packed them; remaining() > 1 skips an odd trailing byte.
		ByteBuffer pcm = ByteBuffer.wrap(played.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
		short loudest = 0;
		while (pcm.remaining() > 1) {
			loudest = (short) Math.max(loudest, pcm.getShort());
		}
		assertTrue(loudest > 4000);
		assertEquals(AudioManager.STREAM_VOICE_CALL, playedOn.getAudioAttributes().getVolumeControlStream());

		// a write the track refuses drops its frame, and the talk still ends
		Track.refusing = true;
		talkToLobby(two[0], "fay");
		Track.refusing = false;
	}

	@Test
	public void playsAStream() {
		TaldelorAPI gil = chat.listen(Taldelor.getInstance().makeTaldelorAPIForUser("gil"));
		byte[] amr = talk(gil, VoiceEffect.DEFAULT, 200).getVoiceData().toByteArray();
		played.reset();
		final List<Object> heard = Collections.synchronizedList(new ArrayList<Object>());
		TaldelorStreamPlayListener listener = new TaldelorStreamPlayListener() {
			public void onPlayStart() {
				heard.add("start");
			}

			public void onPlaying(float ms) {
				heard.add(ms);
			}

			public void onPlayStop() {
				heard.add("stop");
			}
		};
		gil.startPlayStream(new ByteArrayInputStream(amr), listener);
		Chat.await(() -> heard.contains("stop"));
		assertEquals("start", heard.get(0));
		assertTrue(heard.contains(20f) && heard.contains(200f));
		// 200 ms at 8 samples per millisecond and 2 bytes per sample gives 3200 bytes.
		assertEquals(200 * 8 * 2, played.size());

		// a stream that comes slowly, stopped early
		heard.clear();
		played.reset();
		gil.startPlayStream(new FilterInputStream(new ByteArrayInputStream(amr)) {
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				// Each read is held 20 ms, so stopPlayStream lands before the stream is used up.
				pause(20);
				return super.read(b, off, len);
			}
		}, listener);
		Chat.await(() -> played.size() > 0);
		gil.stopPlayStream();
		// Checked with no wait, so onPlayStop must already have been delivered when stopPlayStream
		// returns.
		assertEquals("stop", heard.get(heard.size() - 1));
		assertTrue(played.size() < 200 * 8 * 2);

		// a track that refuses every write still ends the stream
		heard.clear();
		Track.refusing = true;
		gil.startPlayStream(new ByteArrayInputStream(amr), listener);
		Chat.await(() -> heard.contains("stop"));
		Track.refusing = false;
	}
}
