/*
 * Stand-in for the native library "amr": the JNI side of com.zenlatix.codec.Amrcodec.
 * AMR-NB encoding and decoding hand on to Debian's opencore-amrnb (mode MR122: 32-byte frames
 * with header byte 0x3C, 160 samples at 8 kHz) and the pitch effect to Debian's SoundTouch.
 * The WebRtcAecm echo-canceller functions are a plain stand-in that passes the near end through.
 */
#include <jni.h>
#include <cstdint>
#include <mutex>
#include <vector>
#include <opencore-amrnb/interf_enc.h>
#include <opencore-amrnb/interf_dec.h>
#include <soundtouch/SoundTouch.h>

namespace {

const int FRAME = 160;     // samples in one 20 ms frame at 8 kHz
const int AMR_BYTES = 32;  // largest AMR-NB frame with its header byte (MR122)

// Native state of one Amrcodec object: each encoder and decoder instance keeps its own.
struct Codec {
	jweak self;
	void *enc = nullptr;
	void *dec = nullptr;
	soundtouch::SoundTouch *touch = nullptr;
	std::vector<short> pending;  // samples not yet encoded, fewer than a frame after each call
};

std::mutex lock;
std::vector<Codec *> codecs;

void dropTouch(Codec *c) {
	delete c->touch;
	c->touch = nullptr;
}

// Puts n samples through SoundTouch and returns what it has ready, at most max samples.
std::vector<short> pitch(soundtouch::SoundTouch *touch, const short *in, size_t n, size_t max) {
	std::vector<soundtouch::SAMPLETYPE> buf(in, in + n);
	touch->putSamples(buf.data(), n);
	buf.resize(touch->numSamples() < max ? touch->numSamples() : max);
	buf.resize(touch->receiveSamples(buf.data(), buf.size()));
	std::vector<short> out;
	for (soundtouch::SAMPLETYPE v : buf) out.push_back(v > 32767 ? 32767 : v < -32768 ? -32768 : (short)v);
	return out;
}

void dropEncoder(Codec *c) {
	if (c->enc) Encoder_Interface_exit(c->enc);
	c->enc = nullptr;
	c->pending.clear();
	dropTouch(c);
}

void dropDecoder(Codec *c) {
	if (c->dec) Decoder_Interface_exit(c->dec);
	c->dec = nullptr;
}

// Finds the state of obj (made on first use); frees the state of collected objects on the way.
Codec *codecOf(JNIEnv *env, jobject obj) {
	std::lock_guard<std::mutex> guard(lock);
	Codec *found = nullptr;
	for (size_t i = 0; i < codecs.size();) {
		Codec *c = codecs[i];
		if (env->IsSameObject(c->self, nullptr)) {
			dropEncoder(c);
			dropDecoder(c);
			env->DeleteWeakGlobalRef(c->self);
			delete c;
			codecs.erase(codecs.begin() + i);
			continue;
		}
		if (env->IsSameObject(c->self, obj)) found = c;
		i++;
	}
	if (!found) {
		found = new Codec();
		found->self = env->NewWeakGlobalRef(obj);
		codecs.push_back(found);
	}
	return found;
}

}  // namespace

extern "C" {

JNIEXPORT jint JNICALL Java_com_zenlatix_codec_Amrcodec_encodeInit(JNIEnv *env, jobject obj, jint type, jint sampleRate) {
	Codec *c = codecOf(env, obj);
	dropEncoder(c);
	c->enc = Encoder_Interface_init(0);
	return c->enc ? 0 : -1;
}

/*
 * Encodes every whole 160-sample frame of in (from index 0, with what an earlier call left over)
 * as MR122 frames into out, as many as out holds. Returns {frames, bytes}.
 */
JNIEXPORT jshortArray JNICALL Java_com_zenlatix_codec_Amrcodec_amrEncode(JNIEnv *env, jobject obj, jshortArray in,
		jint size, jbyteArray out, jint frameSize, jint format, jint byteRate) {
	Codec *c = codecOf(env, obj);
	jshort result[2] = {0, 0};
	if (c->enc) {
		jsize n = env->GetArrayLength(in);
		std::vector<short> pcm(n);
		env->GetShortArrayRegion(in, 0, n, pcm.data());
		if (c->touch) pcm = pitch(c->touch, pcm.data(), n, SIZE_MAX);
		c->pending.insert(c->pending.end(), pcm.begin(), pcm.end());
		jsize room = env->GetArrayLength(out);
		std::vector<unsigned char> bytes;
		size_t used = 0;
		while (c->pending.size() - used >= (size_t)FRAME && (jsize)bytes.size() + AMR_BYTES <= room) {
			unsigned char frame[AMR_BYTES];
			int len = Encoder_Interface_Encode(c->enc, MR122, &c->pending[used], frame, 0);
			if (len <= 0) break;
			bytes.insert(bytes.end(), frame, frame + len);
			used += FRAME;
			result[0]++;
		}
		c->pending.erase(c->pending.begin(), c->pending.begin() + used);
		result[1] = (jshort)bytes.size();
		env->SetByteArrayRegion(out, 0, bytes.size(), (const jbyte *)bytes.data());
	}
	jshortArray answer = env->NewShortArray(2);
	env->SetShortArrayRegion(answer, 0, 2, result);
	return answer;
}

JNIEXPORT jint JNICALL Java_com_zenlatix_codec_Amrcodec_encodeExit(JNIEnv *env, jobject obj) {
	dropEncoder(codecOf(env, obj));
	return 0;
}

JNIEXPORT jint JNICALL Java_com_zenlatix_codec_Amrcodec_decodeInit(JNIEnv *env, jobject obj) {
	Codec *c = codecOf(env, obj);
	dropDecoder(c);
	c->dec = Decoder_Interface_init();
	return c->dec ? 0 : -1;
}

// Decodes the one AMR frame (header byte first) at the start of in into 160 samples of out.
JNIEXPORT jint JNICALL Java_com_zenlatix_codec_Amrcodec_amrDecode(JNIEnv *env, jobject obj, jbyteArray in,
		jshortArray out, jint lost, jint sample) {
	Codec *c = codecOf(env, obj);
	jsize n = env->GetArrayLength(in);
	if (!c->dec || n < 1 || env->GetArrayLength(out) < FRAME) return -1;
	jbyte frame[AMR_BYTES] = {0};
	env->GetByteArrayRegion(in, 0, n < AMR_BYTES ? n : AMR_BYTES, frame);
	jshort pcm[FRAME];
	Decoder_Interface_Decode(c->dec, (const unsigned char *)frame, pcm, 0);
	env->SetShortArrayRegion(out, 0, FRAME, pcm);
	return FRAME;
}

JNIEXPORT jint JNICALL Java_com_zenlatix_codec_Amrcodec_decodeExit(JNIEnv *env, jobject obj) {
	dropDecoder(codecOf(env, obj));
	return 0;
}

JNIEXPORT void JNICALL Java_com_zenlatix_codec_Amrcodec_WebRtcAecmCreate(JNIEnv *env, jclass cls, jint sampleRate, jint delayMsec) {
}

JNIEXPORT void JNICALL Java_com_zenlatix_codec_Amrcodec_WebRtcAecmReset(JNIEnv *env, jclass cls) {
}

// Copies sampleCount near-end samples to the output unchanged; 1 tells the caller it has output.
JNIEXPORT jint JNICALL Java_com_zenlatix_codec_Amrcodec_WebRtcAecmProcess(JNIEnv *env, jclass cls, jshortArray nearendCoded,
		jshortArray nearendHigh, jshortArray pOutCoded, jint sampleCount, jint delayMsec) {
	if (!nearendCoded || !pOutCoded || sampleCount > env->GetArrayLength(nearendCoded)
			|| sampleCount > env->GetArrayLength(pOutCoded)) return 0;
	std::vector<jshort> pcm(sampleCount);
	env->GetShortArrayRegion(nearendCoded, 0, sampleCount, pcm.data());
	env->SetShortArrayRegion(pOutCoded, 0, sampleCount, pcm.data());
	return 1;
}

JNIEXPORT void JNICALL Java_com_zenlatix_codec_Amrcodec_WebRtcAecmBufferFarend(JNIEnv *env, jclass cls, jshortArray farendSignal, jint sampleCount) {
}

/*
 * The caller (AmrEncoder.setSoundTouch) hands over the voice effect's pitch shift in semitones and,
 * as the tempo, its gain (0 for every effect): the pitch in semitones and a tempo change in percent,
 * at the codec's 8 kHz. With both 0 the sound passes unchanged. Once on, amrEncode pitches what it
 * encodes.
 */
JNIEXPORT void JNICALL Java_com_zenlatix_codec_Amrcodec_enableSoundTouch(JNIEnv *env, jobject obj, jint pitchShift, jfloat tempo) {
	Codec *c = codecOf(env, obj);
	dropTouch(c);
	if (pitchShift == 0 && tempo == 0) return;
	c->touch = new soundtouch::SoundTouch();
	c->touch->setSampleRate(8000);
	c->touch->setChannels(1);
	c->touch->setPitchSemiTones(pitchShift);
	c->touch->setTempoChange(tempo);
}

// Pitches sampleCount samples of rawData; writes what SoundTouch has ready to outSound and returns its count.
JNIEXPORT jint JNICALL Java_com_zenlatix_codec_Amrcodec_doSoundTouch(JNIEnv *env, jobject obj, jshortArray rawData,
		jint sampleCount, jshortArray outSound, jint format) {
	Codec *c = codecOf(env, obj);
	jsize room = env->GetArrayLength(outSound);
	std::vector<jshort> pcm(sampleCount);
	env->GetShortArrayRegion(rawData, 0, sampleCount, pcm.data());
	if (c->touch) pcm = pitch(c->touch, pcm.data(), sampleCount, room);
	else if (sampleCount > room) pcm.resize(room);
	env->SetShortArrayRegion(outSound, 0, pcm.size(), pcm.data());
	return pcm.size();
}

JNIEXPORT void JNICALL Java_com_zenlatix_codec_Amrcodec_disableSoundTouch(JNIEnv *env, jobject obj) {
	dropTouch(codecOf(env, obj));
}

}  // extern "C"
