/*
 * Stand-in for the native audio proxy library mAudioProxy that prineto.nativeinterface.AudioProxyNative
 * loads; the real one is the media server's audio mixing engine. This one does the work for real, in
 * plain C: each AudioProxyNative object (init) owns a pool of decoders, one per source; receive
 * decodes a packet's G.711 payload (PCMU, payload type 0, or PCMA, 8; 8 kHz mono) into its
 * decoder's queue of 16-bit samples; mix sums one frame of every decoder that has samples, clipped
 * to 16 bits (signed, little-endian); linear162pcm encodes such samples to mu-law.
 */
#include <jni.h>
#include <pthread.h>
#include <string.h>

#define F(name) Java_prineto_nativeinterface_AudioProxyNative_##name

#define MAX_POOLS 16
#define MAX_DECODERS 32
#define QUEUE 8000 /* one second at 8 kHz; on overflow the oldest samples go */
#define SAMPLES_PER_MS 8

typedef struct {
    int used;
    short queue[QUEUE];
    int head, count;
    int amplitude; /* the peak of the frame last mixed */
} Decoder;

typedef struct {
    jobject owner;
    Decoder decoders[MAX_DECODERS];
} Pool;

static Pool pools[MAX_POOLS];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* ---- G.711 ---- */

static short ulaw2linear(unsigned char u)
{
    int t;
    u = ~u;
    t = ((u & 0x0f) << 3) + 0x84;
    t <<= (u & 0x70) >> 4;
    return (short)((u & 0x80) ? (0x84 - t) : (t - 0x84));
}

static short alaw2linear(unsigned char a)
{
    int t, seg;
    a ^= 0x55;
    t = (a & 0x0f) << 4;
    seg = (a & 0x70) >> 4;
    if (seg == 0)
        t += 8;
    else if (seg == 1)
        t += 0x108;
    else
        t = (t + 0x108) << (seg - 1);
    return (short)((a & 0x80) ? t : -t);
}

static unsigned char linear2ulaw(int pcm)
{
    int mask, seg, v;
    if (pcm < 0) {
        pcm = 0x84 - pcm;
        mask = 0x7f;
    } else {
        pcm += 0x84;
        mask = 0xff;
    }
    if (pcm > 0x7fff)
        pcm = 0x7fff;
    for (seg = 0, v = pcm >> 8; v > 0 && seg < 7; v >>= 1)
        seg++;
    return (unsigned char)(((seg << 4) | ((pcm >> (seg + 3)) & 0x0f)) ^ mask);
}

/* ---- pools ---- */

static Pool *poolOf(JNIEnv *env, jobject o)
{
    int i;
    for (i = 0; i < MAX_POOLS; i++)
        if (pools[i].owner != NULL && (*env)->IsSameObject(env, pools[i].owner, o))
            return &pools[i];
    return NULL;
}

static Decoder *decoderOf(JNIEnv *env, jobject o, jint id)
{
    Pool *p = poolOf(env, o);
    if (p == NULL || id < 0 || id >= MAX_DECODERS || !p->decoders[id].used)
        return NULL;
    return &p->decoders[id];
}

/* The pool of this object, emptied (made on the first call); its number, or -1 when all are taken. */
JNIEXPORT jint JNICALL F(init)(JNIEnv *env, jobject o)
{
    int i, r = -1;
    pthread_mutex_lock(&lock);
    Pool *p = poolOf(env, o);
    for (i = 0; p == NULL && i < MAX_POOLS; i++)
        if (pools[i].owner == NULL) {
            p = &pools[i];
            p->owner = (*env)->NewGlobalRef(env, o);
        }
    if (p != NULL) {
        memset(p->decoders, 0, sizeof(p->decoders));
        r = (int)(p - pools);
    }
    pthread_mutex_unlock(&lock);
    return r;
}

/* Frees the pool of this object (pid is the number init gave). */
JNIEXPORT void JNICALL F(deallocate)(JNIEnv *env, jobject o, jint pid)
{
    pthread_mutex_lock(&lock);
    Pool *p = poolOf(env, o);
    if (p != NULL) {
        (*env)->DeleteGlobalRef(env, p->owner);
        memset(p, 0, sizeof(Pool));
    }
    pthread_mutex_unlock(&lock);
}

/* A new decoder; its id, or -1 when the pool is full or the rate is not 8 kHz. */
JNIEXPORT jint JNICALL F(addDecoder)(JNIEnv *env, jobject o, jint samplerate)
{
    int i, r = -1;
    pthread_mutex_lock(&lock);
    Pool *p = poolOf(env, o);
    for (i = 0; p != NULL && samplerate == 8000 && i < MAX_DECODERS; i++)
        if (!p->decoders[i].used) {
            memset(&p->decoders[i], 0, sizeof(Decoder));
            p->decoders[i].used = 1;
            r = i;
            break;
        }
    pthread_mutex_unlock(&lock);
    return r;
}

JNIEXPORT void JNICALL F(removeDecoder)(JNIEnv *env, jobject o, jint id, jint sock)
{
    pthread_mutex_lock(&lock);
    Decoder *d = decoderOf(env, o, id);
    if (d != NULL)
        d->used = 0;
    pthread_mutex_unlock(&lock);
}

/* Decodes bytes offset..len of the byte[] packet into decoder id. */
JNIEXPORT void JNICALL F(receive)(JNIEnv *env, jobject o, jobject packet, jint len, jint id, jint offset,
                                  jint samplerate, jint channels, jint encoding)
{
    jbyteArray array = (jbyteArray)packet;
    jbyte *b;
    int i, n;
    if (packet == NULL || (encoding != 0 && encoding != 8) || offset < 0 || len <= offset
            || len > (*env)->GetArrayLength(env, array))
        return;
    b = (*env)->GetByteArrayElements(env, array, NULL);
    if (b == NULL)
        return;
    pthread_mutex_lock(&lock);
    Decoder *d = decoderOf(env, o, id);
    for (i = offset; d != NULL && i < len; i++) {
        unsigned char c = (unsigned char)b[i];
        if (d->count == QUEUE) {
            d->head = (d->head + 1) % QUEUE;
            d->count--;
        }
        n = (d->head + d->count) % QUEUE;
        d->queue[n] = encoding == 0 ? ulaw2linear(c) : alaw2linear(c);
        d->count++;
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseByteArrayElements(env, array, b, JNI_ABORT);
}

/* Mixes msPerFrame of every decoder into linbuffer; false when no decoder had a sample. */
JNIEXPORT jboolean JNICALL F(mix)(JNIEnv *env, jobject o, jbyteArray linbuffer, jint msPerFrame,
                                  jint linbuffersize)
{
    int samples = msPerFrame * SAMPLES_PER_MS, i, k, any = 0;
    int sum[samples > 0 ? samples : 1];
    jbyte out[2 * (samples > 0 ? samples : 1)];
    if (samples <= 0 || 2 * samples > linbuffersize || linbuffersize > (*env)->GetArrayLength(env, linbuffer))
        return JNI_FALSE;
    memset(sum, 0, sizeof(sum));
    pthread_mutex_lock(&lock);
    Pool *p = poolOf(env, o);
    for (k = 0; p != NULL && k < MAX_DECODERS; k++) {
        Decoder *d = &p->decoders[k];
        int peak = 0;
        if (!d->used)
            continue;
        for (i = 0; i < samples && d->count > 0; i++) {
            int s = d->queue[d->head];
            d->head = (d->head + 1) % QUEUE;
            d->count--;
            sum[i] += s;
            if (s < 0)
                s = -s;
            if (s > peak)
                peak = s;
            any = 1;
        }
        d->amplitude = peak;
    }
    pthread_mutex_unlock(&lock);
    if (!any)
        return JNI_FALSE;
    for (i = 0; i < samples; i++) {
        int s = sum[i] > 32767 ? 32767 : (sum[i] < -32768 ? -32768 : sum[i]);
        out[2 * i] = (jbyte)(s & 0xff);
        out[2 * i + 1] = (jbyte)((s >> 8) & 0xff);
    }
    (*env)->SetByteArrayRegion(env, linbuffer, 0, 2 * samples, out);
    return JNI_TRUE;
}

/* Encodes msPerFrame of 16-bit samples at linearOffset to mu-law at pcmOffset. */
JNIEXPORT void JNICALL F(linear162pcm)(JNIEnv *env, jobject o, jbyteArray linearBuffer, jint linearOffset,
                                       jbyteArray pcmBuffer, jint pcmOffset, jint msPerFrame, jint channels)
{
    int samples = msPerFrame * SAMPLES_PER_MS * (channels > 0 ? channels : 1), i;
    jbyte *lin, *pcm;
    if (samples <= 0 || linearOffset < 0 || pcmOffset < 0
            || linearOffset + 2 * samples > (*env)->GetArrayLength(env, linearBuffer)
            || pcmOffset + samples > (*env)->GetArrayLength(env, pcmBuffer))
        return;
    lin = (*env)->GetByteArrayElements(env, linearBuffer, NULL);
    pcm = (*env)->GetByteArrayElements(env, pcmBuffer, NULL);
    if (lin != NULL && pcm != NULL)
        for (i = 0; i < samples; i++) {
            int s = (short)((lin[linearOffset + 2 * i] & 0xff) | (lin[linearOffset + 2 * i + 1] << 8));
            pcm[pcmOffset + i] = (jbyte)linear2ulaw(s);
        }
    if (lin != NULL)
        (*env)->ReleaseByteArrayElements(env, linearBuffer, lin, JNI_ABORT);
    if (pcm != NULL)
        (*env)->ReleaseByteArrayElements(env, pcmBuffer, pcm, 0);
}

/* The peak (0..32767) of what decoder id gave to the frame last mixed. */
JNIEXPORT jint JNICALL F(getCurrentAmplitude)(JNIEnv *env, jobject o, jint id, jint msPerFrame)
{
    int r = 0;
    pthread_mutex_lock(&lock);
    Decoder *d = decoderOf(env, o, id);
    if (d != NULL)
        r = d->amplitude;
    pthread_mutex_unlock(&lock);
    return r;
}
