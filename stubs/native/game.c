/*
 * Stand-in for the game engine's native library "game" (libgame.so), which is not rebuilt here.
 * It exports the natives of com.fentera.football.uc.call.CallCpp and only reports each call,
 * with its arguments, through android.util.Log under the tag "engine", so the Java shell can run.
 */
#include <jni.h>
#include <stdio.h>

static void report(JNIEnv *env, const char *call, jstring a, jstring b)
{
	const char *sa = a ? (*env)->GetStringUTFChars(env, a, NULL) : NULL;
	const char *sb = b ? (*env)->GetStringUTFChars(env, b, NULL) : NULL;
	char line[1024];
	snprintf(line, sizeof line, "%s(%s%s%s)", call, sa ? sa : "", sb ? ", " : "", sb ? sb : "");
	if (sa)
		(*env)->ReleaseStringUTFChars(env, a, sa);
	if (sb)
		(*env)->ReleaseStringUTFChars(env, b, sb);

	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "engine"), (*env)->NewStringUTF(env, line));
}

#define CALL(name) \
	JNIEXPORT void JNICALL Java_com_fentera_football_uc_call_CallCpp_##name(JNIEnv *env, jclass cls) \
	{ \
		report(env, #name, NULL, NULL); \
	}

JNIEXPORT void JNICALL Java_com_fentera_football_uc_call_CallCpp_setAccessToken(JNIEnv *env, jclass cls, jstring token)
{
	report(env, "setAccessToken", token, NULL);
}

JNIEXPORT void JNICALL Java_com_fentera_football_uc_call_CallCpp_setWdjParam(JNIEnv *env, jclass cls, jstring channelId, jstring appId)
{
	report(env, "setWdjParam", channelId, appId);
}

CALL(loginSuccess)
CALL(switchAccount)
CALL(payOk)
CALL(completeGameSoFile)
CALL(decompressZipCount)
CALL(downloadZipCount)
CALL(downloadPlayingZipCount)
CALL(completeResourceUpdateFile)
CALL(completeClientUpdateFile)
CALL(downloadPlayingUpdateFile)
CALL(completePlayingUpdateFile)
