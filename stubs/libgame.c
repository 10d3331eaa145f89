/*
 * Stand-in for libgame, the game's native engine, which can't be had here. Each native method of
 * AudioEngine and GameUtils logs its call and arguments through android.util.Log under the tag
 * GameNative, e.g. "callSystemCommand WatchRewardVideoOver coins^50", and does nothing else.
 */
#include <jni.h>
#include <stdio.h>
#include <stdarg.h>

static void heard(JNIEnv *env, const char *fmt, ...) {
	char msg[1024];
	va_list args;
	va_start(args, fmt);
	vsnprintf(msg, sizeof msg, fmt, args);
	va_end(args);
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "GameNative"), (*env)->NewStringUTF(env, msg));
}

#define STR(s) (s ? (*env)->GetStringUTFChars(env, s, NULL) : "")
#define FUNC(cls, name) JNIEXPORT void JNICALL Java_com_raltatra_engine_##cls##_##name

FUNC(AudioEngine, initJNI)(JNIEnv *env, jclass c) { heard(env, "initJNI"); }
FUNC(AudioEngine, releaseJNI)(JNIEnv *env, jclass c) { heard(env, "releaseJNI"); }
FUNC(AudioEngine, onAudioOver)(JNIEnv *env, jclass c, jint id) { heard(env, "onAudioOver %d", id); }

FUNC(GameUtils, initJNI)(JNIEnv *env, jclass c) { heard(env, "initJNI"); }
FUNC(GameUtils, releaseJNI)(JNIEnv *env, jclass c) { heard(env, "releaseJNI"); }
FUNC(GameUtils, callSystemCommand)(JNIEnv *env, jclass c, jstring name, jstring value) {
	heard(env, "callSystemCommand %s %s", STR(name), STR(value));
}
FUNC(GameUtils, addGamePromotion)(JNIEnv *env, jclass c, jint id, jint priority, jstring url) {
	heard(env, "addGamePromotion %d %d %s", id, priority, STR(url));
}
FUNC(GameUtils, clearAllGamePromotion)(JNIEnv *env, jclass c) { heard(env, "clearAllGamePromotion"); }
FUNC(GameUtils, setAdStep)(JNIEnv *env, jclass c, jint step, jint level) { heard(env, "setAdStep %d %d", step, level); }
FUNC(GameUtils, callOnResume)(JNIEnv *env, jclass c) { heard(env, "callOnResume"); }
FUNC(GameUtils, callOnPause)(JNIEnv *env, jclass c) { heard(env, "callOnPause"); }
FUNC(GameUtils, callOnBuyProductSucceed)(JNIEnv *env, jclass c, jstring id) {
	heard(env, "callOnBuyProductSucceed %s", STR(id));
}
JNIEXPORT jboolean JNICALL Java_com_raltatra_engine_GameUtils_callOnBackKeyPressed(JNIEnv *env, jclass c) {
	heard(env, "callOnBackKeyPressed");
	return JNI_TRUE;
}
