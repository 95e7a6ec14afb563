/*
 * Stand-in for the native sound mixer library mMixer that prineto.nativeinterface.MixerControlNative
 * loads; the real one drives the sound card's mixer. This one has no hardware behind it: one input
 * device ("Stand-in microphone", channel "Microphone") and one output device ("Stand-in speaker",
 * channel "Master"), each with id 0. The selected devices and channels and the gains (0..255) are
 * kept as state, so what is set is read back.
 */
#include <jni.h>

#define F(name) Java_prineto_nativeinterface_MixerControlNative_##name

static int inputGain = 192;
static int outputGain = 192;
static int inputDevice = 0, inputChannel = 0, outputDevice = 0, outputChannel = 0;

static int clamp(int v) { return v < 0 ? 0 : (v > 255 ? 255 : v); }

static jintArray ids(JNIEnv *env, int ok)
{
    jint zero = 0;
    jintArray a = (*env)->NewIntArray(env, ok ? 1 : 0);
    if (a != NULL && ok)
        (*env)->SetIntArrayRegion(env, a, 0, 1, &zero);
    return a;
}

static jstring name(JNIEnv *env, int ok, const char *s)
{
    return ok ? (*env)->NewStringUTF(env, s) : NULL;
}

JNIEXPORT jint JNICALL F(getNrOfInputDevices)(JNIEnv *env, jobject o) { return 1; }
JNIEXPORT jint JNICALL F(getNrOfInputChannels)(JNIEnv *env, jobject o, jint d) { return d == 0 ? 1 : 0; }
JNIEXPORT jint JNICALL F(getNrOfOutputDevices)(JNIEnv *env, jobject o) { return 1; }
JNIEXPORT jint JNICALL F(getNrOfOutputChannels)(JNIEnv *env, jobject o, jint d) { return d == 0 ? 1 : 0; }

JNIEXPORT jstring JNICALL F(getInputDeviceName)(JNIEnv *env, jobject o, jint d)
{ return name(env, d == 0, "Stand-in microphone"); }
JNIEXPORT jstring JNICALL F(getInputChannelName)(JNIEnv *env, jobject o, jint d, jint c)
{ return name(env, d == 0 && c == 0, "Microphone"); }
JNIEXPORT jstring JNICALL F(getOutputDeviceName)(JNIEnv *env, jobject o, jint d)
{ return name(env, d == 0, "Stand-in speaker"); }
JNIEXPORT jstring JNICALL F(getOutputChannelName)(JNIEnv *env, jobject o, jint d, jint c)
{ return name(env, d == 0 && c == 0, "Master"); }

JNIEXPORT jintArray JNICALL F(getInputDevices)(JNIEnv *env, jobject o) { return ids(env, 1); }
JNIEXPORT jintArray JNICALL F(getInputChannels)(JNIEnv *env, jobject o, jint d) { return ids(env, d == 0); }
JNIEXPORT jintArray JNICALL F(getOutputDevices)(JNIEnv *env, jobject o) { return ids(env, 1); }
JNIEXPORT jintArray JNICALL F(getOutputChannels)(JNIEnv *env, jobject o, jint d) { return ids(env, d == 0); }

JNIEXPORT void JNICALL F(setInputDevice)(JNIEnv *env, jobject o, jint d) { if (d == 0) inputDevice = d; }
JNIEXPORT void JNICALL F(setInputChannel)(JNIEnv *env, jobject o, jint c) { if (c == 0) inputChannel = c; }
JNIEXPORT void JNICALL F(setOutputDevice)(JNIEnv *env, jobject o, jint d) { if (d == 0) outputDevice = d; }
JNIEXPORT void JNICALL F(setOutputChannel)(JNIEnv *env, jobject o, jint c) { if (c == 0) outputChannel = c; }

JNIEXPORT jint JNICALL F(getDefaultInputDevice)(JNIEnv *env, jobject o) { return 0; }
JNIEXPORT jint JNICALL F(getDefaultInputChannel)(JNIEnv *env, jobject o, jint d) { return 0; }
JNIEXPORT jint JNICALL F(getDefaultOutputDevice)(JNIEnv *env, jobject o) { return 0; }
JNIEXPORT jint JNICALL F(getDefaultOutputChannel)(JNIEnv *env, jobject o, jint d) { return 0; }

JNIEXPORT jint JNICALL F(getCurrentInputDevice)(JNIEnv *env, jobject o) { return inputDevice; }
JNIEXPORT jint JNICALL F(getCurrentInputChannel)(JNIEnv *env, jobject o) { return inputChannel; }
JNIEXPORT jint JNICALL F(getCurrentOutputDevice)(JNIEnv *env, jobject o) { return outputDevice; }
JNIEXPORT jint JNICALL F(getCurrentOutputChannel)(JNIEnv *env, jobject o) { return outputChannel; }

JNIEXPORT void JNICALL F(setInputGain)(JNIEnv *env, jobject o, jint d, jint c, jint v)
{ if (d == 0 && c == 0) inputGain = clamp(v); }
JNIEXPORT jint JNICALL F(getInputGain)(JNIEnv *env, jobject o, jint d, jint c)
{ return d == 0 && c == 0 ? inputGain : 0; }
JNIEXPORT void JNICALL F(setOutputGain)(JNIEnv *env, jobject o, jint d, jint c, jint v)
{ if (d == 0 && c == 0) outputGain = clamp(v); }
JNIEXPORT jint JNICALL F(getOutputGain)(JNIEnv *env, jobject o, jint d, jint c)
{ return d == 0 && c == 0 ? outputGain : 0; }
