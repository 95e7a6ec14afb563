/*
 * Stand-in for the JNI library mVideo: the video grabber behind
 * prineto.nativeinterface.DeviceHandlerNative (no camera driver can be had here).
 *
 * It offers one device, "Test pattern", whose picture is made here: colour bars, a grey ramp and
 * a box that moves with the wall clock. grab() encodes it as H.261 (ITU-T H.261, CIF 352x288 or
 * QCIF 176x144 as setdecimate asks: 2 or less gives CIF, more gives QCIF) and packs it as RTP
 * payload type 31 (RFC 4587) into the Buffer chain:
 *   - every coded macroblock is INTRA (MTYPE 0001, all six blocks, DC as 8-bit FLC, AC as the
 *     escape code 000001 + 6-bit run + 8-bit level, EOB 10), GQUANT is the quality set by
 *     setquality (1..31);
 *   - a key frame codes every macroblock; between key frames only the macroblocks whose picture
 *     changed are coded, the others are skipped (MBA differences), as in conditional replenishment;
 *     a key frame comes every 2 seconds, after start and after forceUpdate;
 *   - one RTP packet per Buffer: bytes 0..11 are left for the RTP header (byte 1 gets 0x80 on the
 *     packets of a key frame), bytes 12..15 the RFC 4587 header (SBIT, EBIT, I=1, V=0, GOBN, MBAP,
 *     QUANT), then the bit stream from a GOB or macroblock start; packets hold at most the
 *     Buffer's size less 532 bytes of stream (the MTU the Java side sized the Buffers for);
 *   - the Buffer's length counts the 12 header bytes; its timestamp is the 90 kHz clock of the
 *     wall time (cut to 32 bits), its sample time the wall time in milliseconds.
 * preview() draws the picture (as RGB) into the window handle that com.sun.media.util.WindowUtil
 * gave out, through that class's drawPixels, until the device is closed.
 * The settings calls (input port, invert, label, hue, brightness, contrast, saturation, colour
 * standard, frame rate, bit rate, scaling, DirectShow) are kept as plain state; the device has one
 * input port. The source and format dialogs show nothing, and grabjpeg gives no still (null).
 *
 * It is also the decoder behind prineto.nativeinterface.VideoDecoderNative (at the end of this
 * file): an H.261 decoder for what the camera above sends. Each RTP payload (RFC 4587 header, then
 * the stream) is decoded on its own into the source's picture, from a picture or GOB start or, as
 * the header's GOBN/MBAP/QUANT say, from a macroblock inside a GOB; skipped macroblocks keep what
 * they showed. Macroblocks are INTRA (MTYPE 0001, or 0000001 with MQUANT), AC coefficients escape
 * coded (what the camera makes; other codes end the packet's decoding). When a packet of a new
 * timestamp comes, the picture as it stands is the last whole one: getRGBFrame (32-bit 0xRRGGBB
 * ints, scaled to the scan line given and the rows the array holds) and getYUVFrame (4:2:0 planes)
 * give that one. decode returns 1 when the picture format (CIF or QCIF) changed.
 */
#include <jni.h>
#include <string.h>
#include <stdlib.h>
#include <sys/time.h>
#include <time.h>

#define DEVICE_NAME "Test pattern"
#define PORT_NAME "Pattern generator"
#define KEY_INTERVAL_MS 2000
#define MAX_W 352
#define MAX_H 288

/* Codec ids and types of DeviceHandlerNative that mean H.261 (<= 0: the device's default). */
#define VIC_H261 1
#define OSPREY_H261 3

/* What each DeviceHandlerNative object has opened: the grabber and a preview can share the device. */
typedef struct {
    jweak obj;
    int opened, started, previewing, codec;
} Handle;

#define MAX_HANDLES 16
static Handle handles[MAX_HANDLES];

/* The device's settings, shared by all who open it. */
static struct {
    int decimate;
    int quant;
    int fps, bitrate;
    int inputPort, invert, hue, brightness, contrast, saturation, standard;
    int useScaling, useDirectShow;
    int previewWindow;
    int forceKey;
    long long lastKey;
    int frameNumber;
    unsigned char label[6336];
    int hasLabel;
} dev = {2, 8, 25, 0, 1, 0, 128, 128, 128, 128, 0, 0, 0, 0, 1, 0, 0};

/* The last picture sent, to find the macroblocks that changed. */
static unsigned char prevY[MAX_W * MAX_H], prevU[MAX_W * MAX_H / 4], prevV[MAX_W * MAX_H / 4];
static int prevW = 0;

static long long now_ms(void) {
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return (long long)tv.tv_sec * 1000 + tv.tv_usec / 1000;
}

static int frame_width(void) { return dev.decimate > 2 ? 176 : 352; }
static int frame_height(void) { return dev.decimate > 2 ? 144 : 288; }

/* ------------------------------------------------------------------ the picture */

static const unsigned char bars[8][3] = {
    {235, 235, 235}, {235, 235, 16}, {16, 235, 235}, {16, 235, 16},
    {235, 16, 235}, {235, 16, 16}, {16, 16, 235}, {16, 16, 16}
};

/* RGB of pixel (x, y) of a w x h picture at time t (ms). */
static void pattern_rgb(int x, int y, int w, int h, long long t, int *r, int *g, int *b) {
    int box = h / 6, bx, by, span, v;
    if (dev.invert)
        y = h - 1 - y;
    /* the box bounces over the picture, 100 and 70 pixels a second (CIF) */
    span = w - box;
    bx = (int)((t * w / 3520) % (2 * span));
    if (bx > span) bx = 2 * span - bx;
    span = h - box;
    by = (int)((t * h / 4114) % (2 * span));
    if (by > span) by = 2 * span - by;
    if (x >= bx && x < bx + box && y >= by && y < by + box) {
        int edge = x < bx + 4 || x >= bx + box - 4 || y < by + 4 || y >= by + box - 4;
        *r = *g = *b = edge ? 16 : 235;
        return;
    }
    if (y >= h * 5 / 6) {               /* grey ramp */
        v = 16 + x * 219 / (w - 1);
        *r = *g = *b = v;
        return;
    }
    v = x * 8 / w;                       /* colour bars */
    *r = bars[v][0];
    *g = bars[v][1];
    *b = bars[v][2];
}

/* The picture as Y, Cb, Cr planes (4:2:0). */
static void make_picture(unsigned char *Y, unsigned char *U, unsigned char *V, int w, int h, long long t) {
    int x, y, r, g, b, i;
    int sr[2][MAX_W], sg[2][MAX_W], sb[2][MAX_W];
    for (y = 0; y < h; y++) {
        for (x = 0; x < w; x++) {
            pattern_rgb(x, y, w, h, t, &r, &g, &b);
            Y[y * w + x] = (unsigned char)(16 + ((66 * r + 129 * g + 25 * b + 128) >> 8));
            sr[y & 1][x] = r; sg[y & 1][x] = g; sb[y & 1][x] = b;
        }
        if (y & 1) {
            for (x = 0; x < w; x += 2) {
                r = (sr[0][x] + sr[0][x + 1] + sr[1][x] + sr[1][x + 1]) / 4;
                g = (sg[0][x] + sg[0][x + 1] + sg[1][x] + sg[1][x + 1]) / 4;
                b = (sb[0][x] + sb[0][x + 1] + sb[1][x] + sb[1][x + 1]) / 4;
                i = (y / 2) * (w / 2) + x / 2;
                U[i] = (unsigned char)(128 + ((-38 * r - 74 * g + 112 * b + 128) >> 8));
                V[i] = (unsigned char)(128 + ((112 * r - 94 * g - 18 * b + 128) >> 8));
            }
        }
    }
}

/* ------------------------------------------------------------------ H.261 */

typedef struct {
    unsigned char *buf;
    int cap;
    int bits;
} BitWriter;

static void put_bits(BitWriter *bw, unsigned int value, int n) {
    while (n-- > 0) {
        int byte = bw->bits >> 3;
        if (byte >= bw->cap)
            return;
        if ((bw->bits & 7) == 0)
            bw->buf[byte] = 0;
        if ((value >> n) & 1)
            bw->buf[byte] |= (unsigned char)(0x80 >> (bw->bits & 7));
        bw->bits++;
    }
}

/* Macroblock address increment 1..33 (H.261 table 1): code, length. */
static const unsigned short mba_code[33][2] = {
    {1, 1}, {3, 3}, {2, 3}, {3, 4}, {2, 4}, {3, 5}, {2, 5}, {7, 7}, {6, 7}, {11, 8}, {10, 8},
    {9, 8}, {8, 8}, {7, 8}, {6, 8}, {23, 10}, {22, 10}, {21, 10}, {20, 10}, {19, 10}, {18, 10},
    {35, 11}, {34, 11}, {33, 11}, {32, 11}, {31, 11}, {30, 11}, {29, 11}, {28, 11}, {27, 11},
    {26, 11}, {25, 11}, {24, 11}
};

static const unsigned char zigzag[64] = {
    0, 1, 8, 16, 9, 2, 3, 10, 17, 24, 32, 25, 18, 11, 4, 5,
    12, 19, 26, 33, 40, 48, 41, 34, 27, 20, 13, 6, 7, 14, 21, 28,
    35, 42, 49, 56, 57, 50, 43, 36, 29, 22, 15, 23, 30, 37, 44, 51,
    58, 59, 52, 45, 38, 31, 39, 46, 53, 60, 61, 54, 47, 55, 62, 63
};

/* 0.5 * C(u) * cos((2x + 1) u pi / 16) */
static const double dct[8][8] = {
    {0.353553391, 0.353553391, 0.353553391, 0.353553391, 0.353553391, 0.353553391, 0.353553391, 0.353553391},
    {0.490392640, 0.415734806, 0.277785117, 0.097545161, -0.097545161, -0.277785117, -0.415734806, -0.490392640},
    {0.461939766, 0.191341716, -0.191341716, -0.461939766, -0.461939766, -0.191341716, 0.191341716, 0.461939766},
    {0.415734806, -0.097545161, -0.490392640, -0.277785117, 0.277785117, 0.490392640, 0.097545161, -0.415734806},
    {0.353553391, -0.353553391, -0.353553391, 0.353553391, 0.353553391, -0.353553391, -0.353553391, 0.353553391},
    {0.277785117, -0.490392640, 0.097545161, 0.415734806, -0.415734806, -0.097545161, 0.490392640, -0.277785117},
    {0.191341716, -0.461939766, 0.461939766, -0.191341716, -0.191341716, 0.461939766, -0.461939766, 0.191341716},
    {0.097545161, -0.277785117, 0.415734806, -0.490392640, 0.490392640, -0.415734806, 0.277785117, -0.097545161}
};

static int round_int(double d) { return d < 0 ? -(int)(0.5 - d) : (int)(d + 0.5); }

/* One intra block: 8x8 samples from plane p (stride s) at (x, y). */
static void encode_block(BitWriter *bw, const unsigned char *p, int s, int x, int y, int quant) {
    double tmp[8][8], c;
    int coef[64], u, v, i, k, run, dc, level;
    for (u = 0; u < 8; u++)
        for (i = 0; i < 8; i++) {
            c = 0;
            for (k = 0; k < 8; k++)
                c += dct[u][k] * p[(y + i) * s + x + k];
            tmp[i][u] = c;               /* row i, horizontal frequency u */
        }
    for (v = 0; v < 8; v++)
        for (u = 0; u < 8; u++) {
            c = 0;
            for (k = 0; k < 8; k++)
                c += dct[v][k] * tmp[k][u];
            coef[v * 8 + u] = round_int(c);
        }
    dc = (coef[0] + 4) / 8;
    if (dc < 1) dc = 1;
    if (dc > 254) dc = 254;
    put_bits(bw, dc == 128 ? 255 : dc, 8);
    run = 0;
    for (i = 1; i < 64; i++) {
        c = coef[zigzag[i]];
        level = (int)((c < 0 ? -c : c) / (2 * quant));
        if (level > 127) level = 127;
        if (level == 0) {
            run++;
            continue;
        }
        if (c < 0) level = -level;
        put_bits(bw, 1, 6);              /* escape */
        put_bits(bw, run, 6);
        put_bits(bw, level & 0xff, 8);
        run = 0;
    }
    put_bits(bw, 2, 2);                  /* EOB */
}

static int mb_changed(const unsigned char *Y, const unsigned char *U, const unsigned char *V,
                      int w, int x, int y) {
    int i;
    for (i = 0; i < 16; i++)
        if (memcmp(Y + (y + i) * w + x, prevY + (y + i) * w + x, 16))
            return 1;
    for (i = 0; i < 8; i++)
        if (memcmp(U + (y / 2 + i) * (w / 2) + x / 2, prevU + (y / 2 + i) * (w / 2) + x / 2, 8)
            || memcmp(V + (y / 2 + i) * (w / 2) + x / 2, prevV + (y / 2 + i) * (w / 2) + x / 2, 8))
            return 1;
    return 0;
}

/* A place the stream may be cut at, with what the RFC 4587 header then says. */
typedef struct {
    int bit;
    int gobn, mbap, quant;               /* all 0 at a picture or GOB start */
} Cut;

#define MAX_CUTS (12 * 34 + 2)

/* Encodes one picture; returns the number of cut places (the last one is the end). */
static int encode_picture(BitWriter *bw, Cut *cuts, const unsigned char *Y, const unsigned char *U,
                          const unsigned char *V, int w, int h, int key, int tr, int quant) {
    int cif = (w == 352), ncut = 0, g, gobn, row, col, mb, last;
    cuts[ncut].bit = 0;
    cuts[ncut].gobn = cuts[ncut].mbap = cuts[ncut].quant = 0;
    ncut++;
    put_bits(bw, 0x10, 20);              /* PSC */
    put_bits(bw, tr & 31, 5);            /* TR */
    put_bits(bw, cif ? 0x07 : 0x03, 6);  /* PTYPE: source format, HI_RES off, spare 1 */
    put_bits(bw, 0, 1);                  /* PEI */
    for (g = 0; g < (cif ? 12 : 3); g++) {
        int gx, gy;
        gobn = cif ? g + 1 : 2 * g + 1;
        gx = cif ? (g % 2) * 176 : 0;
        gy = cif ? (g / 2) * 48 : g * 48;
        if (g > 0) {
            cuts[ncut].bit = bw->bits;
            cuts[ncut].gobn = cuts[ncut].mbap = cuts[ncut].quant = 0;
            ncut++;
        }
        put_bits(bw, 1, 16);             /* GBSC */
        put_bits(bw, gobn, 4);
        put_bits(bw, quant, 5);          /* GQUANT */
        put_bits(bw, 0, 1);              /* GEI */
        last = 0;
        for (row = 0; row < 3; row++)
            for (col = 0; col < 11; col++) {
                int x = gx + col * 16, y = gy + row * 16;
                mb = row * 11 + col + 1;
                if (!key && !mb_changed(Y, U, V, w, x, y))
                    continue;
                if (last > 0) {
                    cuts[ncut].bit = bw->bits;
                    cuts[ncut].gobn = gobn;
                    cuts[ncut].mbap = last - 1;
                    cuts[ncut].quant = quant;
                    ncut++;
                }
                put_bits(bw, mba_code[mb - last - 1][0], mba_code[mb - last - 1][1]);
                put_bits(bw, 1, 4);      /* MTYPE: intra */
                encode_block(bw, Y, w, x, y, quant);
                encode_block(bw, Y, w, x + 8, y, quant);
                encode_block(bw, Y, w, x, y + 8, quant);
                encode_block(bw, Y, w, x + 8, y + 8, quant);
                encode_block(bw, U, w / 2, x / 2, y / 2, quant);
                encode_block(bw, V, w / 2, x / 2, y / 2, quant);
                last = mb;
            }
    }
    cuts[ncut].bit = bw->bits;
    cuts[ncut].gobn = cuts[ncut].mbap = cuts[ncut].quant = 0;
    return ncut + 1;
}

/* ------------------------------------------------------------------ JNI helpers */

static void throw_new(JNIEnv *env, const char *cls, const char *msg) {
    jclass c = (*env)->FindClass(env, cls);
    if (c != NULL)
        (*env)->ThrowNew(env, c, msg);
}

static int supported_codec(int codec) {
    return codec <= 0 || codec == VIC_H261 || codec == OSPREY_H261;
}

/* The state of a Java object; with create, a free slot is taken for an object not seen yet. */
static Handle *handle_of(JNIEnv *env, jobject self, int create) {
    static Handle none;
    int i, free = -1;
    for (i = 0; i < MAX_HANDLES; i++) {
        if (handles[i].obj == NULL || (*env)->IsSameObject(env, handles[i].obj, NULL)) {
            if (free < 0)
                free = i;
        } else if ((*env)->IsSameObject(env, handles[i].obj, self)) {
            return &handles[i];
        }
    }
    memset(&none, 0, sizeof(none));
    if (!create || free < 0)
        return &none;
    if (handles[free].obj != NULL)
        (*env)->DeleteWeakGlobalRef(env, handles[free].obj);
    memset(&handles[free], 0, sizeof(Handle));
    handles[free].obj = (*env)->NewWeakGlobalRef(env, self);
    return &handles[free];
}

/* ------------------------------------------------------------------ DeviceHandlerNative */

JNIEXPORT jstring JNICALL Java_prineto_nativeinterface_DeviceHandlerNative_getDevice(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, DEVICE_NAME);
}

JNIEXPORT jstring JNICALL Java_prineto_nativeinterface_DeviceHandlerNative_getDeviceAt(JNIEnv *env, jobject self, jint index) {
    return index == 0 ? (*env)->NewStringUTF(env, DEVICE_NAME) : NULL;
}

JNIEXPORT jint JNICALL Java_prineto_nativeinterface_DeviceHandlerNative_getNrOfDevices(JNIEnv *env, jobject self) {
    return 1;
}

JNIEXPORT void JNICALL Java_prineto_nativeinterface_DeviceHandlerNative_open(JNIEnv *env, jobject self, jint deviceId,
        jstring encoding, jint codecId, jint cpuusage, jboolean autoOpenNextDevice) {
    /* Another index opens nothing (start then fails), unless the next device may be taken. */
    Handle *hd = handle_of(env, self, 1);
    hd->opened = (deviceId == 0 || autoOpenNextDevice);
    hd->codec = codecId;
    hd->started = 0;
}

JNIEXPORT void JNICALL Java_prineto_nativeinterface_DeviceHandlerNative_start(JNIEnv *env, jobject self) {
    Handle *hd = handle_of(env, self, 0);
    if (!hd->opened) {
        throw_new(env, "prineto/nativeinterface/VideoDeviceException", "No video device opened");
        return;
    }
    if (!supported_codec(hd->codec)) {
        throw_new(env, "prineto/nativeinterface/VideoFormatException", "The test pattern is sent as H.261 only");
        return;
    }
    hd->started = 1;
    dev.forceKey = 1;
}

JNIEXPORT void JNICALL Java_prineto_nativeinterface_DeviceHandlerNative_stop(JNIEnv *env, jobject self) {
    handle_of(env, self, 0)->started = 0;
}

JNIEXPORT void JNICALL Java_prineto_nativeinterface_DeviceHandlerNative_close(JNIEnv *env, jobject self) {
    Handle *hd = handle_of(env, self, 0);
    hd->started = 0;
    hd->opened = 0;
    hd->previewing = 0;
}

JNIEXPORT jint JNICALL Java_prineto_nativeinterface_DeviceHandlerNative_grab(JNIEnv *env, jobject self, jobject frame) {
    static unsigned char Y[MAX_W * MAX_H], U[MAX_W * MAX_H / 4], V[MAX_W * MAX_H / 4];
    static unsigned char stream[MAX_W * MAX_H * 2];
    static Cut cuts[MAX_CUTS];
    jobject chain = frame, next;
    jclass bufClass;
    jmethodID getBuffer, setSampleTime, setLengthandGetNext;
    BitWriter bw;
    long long t = now_ms();
    jlong ts = (jlong)((t * 90) & 0xffffffffLL);
    int w = frame_width(), h = frame_height(), key, ncut, first, total = 0;

    Handle *hd = handle_of(env, self, 0);
    if (!hd->started || frame == NULL)
        return hd->opened ? 0 : -1;
    bufClass = (*env)->GetObjectClass(env, frame);
    getBuffer = (*env)->GetMethodID(env, bufClass, "getBuffer", "()[B");
    setSampleTime = (*env)->GetMethodID(env, bufClass, "setSampleTime", "(J)V");
    setLengthandGetNext = (*env)->GetMethodID(env, bufClass, "setLengthandGetNext",
                                              "(JIZ)Lprineto/nativeinterface/Buffer;");
    if (getBuffer == NULL || setSampleTime == NULL || setLengthandGetNext == NULL)
        return -1;

    make_picture(Y, U, V, w, h, t);
    key = dev.forceKey || prevW != w || t - dev.lastKey >= KEY_INTERVAL_MS;
    bw.buf = stream;
    bw.cap = sizeof(stream);
    bw.bits = 0;
    ncut = encode_picture(&bw, cuts, Y, U, V, w, h, key, dev.frameNumber++, dev.quant);
    memcpy(prevY, Y, w * h);
    memcpy(prevU, U, w * h / 4);
    memcpy(prevV, V, w * h / 4);
    prevW = w;
    if (key) {
        dev.forceKey = 0;
        dev.lastKey = t;
    }

    /* One packet for each run of cut places that fits into a Buffer. */
    first = 0;
    while (first < ncut - 1) {
        jbyteArray arr = (jbyteArray)(*env)->CallObjectMethod(env, frame, getBuffer);
        int cap = (*env)->GetArrayLength(env, arr);
        int room = cap - 532, last = first + 1, sbyte, ebyte, sbit, ebit, n;
        jbyte head[16];
        while (last + 1 < ncut && (cuts[last + 1].bit + 7) / 8 - cuts[first].bit / 8 <= room)
            last++;
        sbyte = cuts[first].bit / 8;
        ebyte = (cuts[last].bit + 7) / 8;
        sbit = cuts[first].bit % 8;
        ebit = (8 - cuts[last].bit % 8) % 8;
        n = ebyte - sbyte;
        if (16 + n > cap)
            n = cap - 16;
        memset(head, 0, sizeof(head));
        head[0] = (jbyte)0x80;
        head[1] = (jbyte)(key ? 0x80 : 0);
        /* SBIT EBIT I V GOBN MBAP QUANT HMVD VMVD */
        head[12] = (jbyte)((sbit << 5) | (ebit << 2) | 0x02);
        head[13] = (jbyte)((cuts[first].gobn << 4) | (cuts[first].mbap >> 1));
        head[14] = (jbyte)(((cuts[first].mbap & 1) << 7) | (cuts[first].quant << 2));
        head[15] = 0;
        (*env)->SetByteArrayRegion(env, arr, 0, 16, head);
        (*env)->SetByteArrayRegion(env, arr, 16, n, (jbyte *)(stream + sbyte));
        (*env)->CallVoidMethod(env, frame, setSampleTime, (jlong)t);
        total += 16 + n;
        first = last;
        next = (*env)->CallObjectMethod(env, frame, setLengthandGetNext, ts, 16 + n,
                                        (jboolean)(first < ncut - 1));
        if (frame != chain)
            (*env)->DeleteLocalRef(env, frame);
        frame = next;
        (*env)->DeleteLocalRef(env, arr);
        if ((*env)->ExceptionCheck(env))
            return -1;
    }
    return total;
}

JNIEXPORT jint JNICALL Java_prineto_nativeinterface_DeviceHandlerNative_grabjpegwithframing(JNIEnv *env, jobject self,
        jint width, jint height, jint quality, jobject frame) {
    return 0;
}

JNIEXPORT jbyteArray JNICALL Java_prineto_nativeinterface_DeviceHandlerNative_grabjpeg(JNIEnv *env, jobject self,
        jint width, jint height, jint quality) {
    return NULL;
}

/* The picture, scaled to width x height, as 24 (B, G, R) or 32 (B, G, R, 0) bits a pixel. */
JNIEXPORT jint JNICALL Java_prineto_nativeinterface_DeviceHandlerNative_grabraw(JNIEnv *env, jobject self,
        jbyteArray bits, jint width, jint height, jint bpp, jboolean forceUpdate) {
    int w = frame_width(), h = frame_height(), x, y, r, g, b, step = bpp / 8, len;
    long long t = now_ms();
    jbyte *p;
    if (!handle_of(env, self, 0)->opened || (step != 3 && step != 4) || width <= 0 || height <= 0)
        return -1;
    len = (*env)->GetArrayLength(env, bits);
    if (len < width * height * step)
        return -1;
    p = (*env)->GetByteArrayElements(env, bits, NULL);
    for (y = 0; y < height; y++)
        for (x = 0; x < width; x++) {
            jbyte *q = p + (y * width + x) * step;
            pattern_rgb(x * w / width, y * h / height, w, h, t, &r, &g, &b);
            q[0] = (jbyte)b; q[1] = (jbyte)g; q[2] = (jbyte)r;
            if (step == 4) q[3] = 0;
        }
    (*env)->ReleaseByteArrayElements(env, bits, p, 0);
    return width * height * step;
}

JNIEXPORT void JNICALL Java_prineto_nativeinterface_DeviceHandlerNative_setdecimate(JNIEnv *env, jobject self, jint d) {
    dev.decimate = d;
}

JNIEXPORT void JNICALL Java_prineto_nativeinterface_DeviceHandlerNative_setquality(JNIEnv *env, jobject self, jint q) {
    dev.quant = q < 1 ? 1 : q > 31 ? 31 : q;
}

JNIEXPORT jint JNICALL Java_prineto_nativeinterface_DeviceHandlerNative_getquality(JNIEnv *env, jobject self) {
    return dev.quant;
}

JNIEXPORT jint JNICALL Java_prineto_nativeinterface_DeviceHandlerNative_getmaxfps(JNIEnv *env, jobject self) {
    return 30;
}

JNIEXPORT void JNICALL Java_prineto_nativeinterface_DeviceHandlerNative_setframerate(JNIEnv *env, jobject self, jint fps) {
    dev.fps = fps;
}

JNIEXPORT void JNICALL Java_prineto_nativeinterface_DeviceHandlerNative_setbitrate(JNIEnv *env, jobject self, jint kbps) {
    dev.bitrate = kbps;
}

JNIEXPORT void JNICALL Java_prineto_nativeinterface_DeviceHandlerNative_forceUpdate(JNIEnv *env, jobject self) {
    dev.forceKey = 1;
}

JNIEXPORT jobject JNICALL Java_prineto_nativeinterface_DeviceHandlerNative_getGrabberInfo(JNIEnv *env, jobject self, jint index) {
    jclass gc, cc;
    jmethodID gctor, cctor;
    jobject grabber, codec;
    jobjectArray codecs;
    if (index != 0)
        return NULL;
    gc = (*env)->FindClass(env, "prineto/nativeinterface/DeviceHandlerNative$GrabberInfo");
    cc = (*env)->FindClass(env, "prineto/nativeinterface/DeviceHandlerNative$CodecInfo");
    if (gc == NULL || cc == NULL)
        return NULL;
    gctor = (*env)->GetMethodID(env, gc, "<init>", "(Lprineto/nativeinterface/DeviceHandlerNative;)V");
    cctor = (*env)->GetMethodID(env, cc, "<init>", "(Lprineto/nativeinterface/DeviceHandlerNative;)V");
    if (gctor == NULL || cctor == NULL)
        return NULL;
    codec = (*env)->NewObject(env, cc, cctor, self);
    (*env)->SetObjectField(env, codec, (*env)->GetFieldID(env, cc, "codecName", "Ljava/lang/String;"),
                           (*env)->NewStringUTF(env, "H.261"));
    (*env)->SetIntField(env, codec, (*env)->GetFieldID(env, cc, "codecId", "I"), VIC_H261);
    (*env)->SetIntField(env, codec, (*env)->GetFieldID(env, cc, "codecType", "I"), 1);
    (*env)->SetBooleanField(env, codec, (*env)->GetFieldID(env, cc, "isHardwareCodec", "Z"), JNI_FALSE);
    codecs = (*env)->NewObjectArray(env, 1, cc, codec);
    grabber = (*env)->NewObject(env, gc, gctor, self);
    (*env)->SetObjectField(env, grabber, (*env)->GetFieldID(env, gc, "grabberName", "Ljava/lang/String;"),
                           (*env)->NewStringUTF(env, DEVICE_NAME));
    (*env)->SetObjectField(env, grabber,
                           (*env)->GetFieldID(env, gc, "codecs", "[Lprineto/nativeinterface/DeviceHandlerNative$CodecInfo;"),
                           codecs);
    return grabber;
}

JNIEXPORT void JNICALL Java_prineto_nativeinterface_DeviceHandlerNative_showvideosourcedialog(JNIEnv *env, jobject self) {
}

JNIEXPORT void JNICALL Java_prineto_nativeinterface_DeviceHandlerNative_showvideoformatdialog(JNIEnv *env, jobject self) {
}

JNIEXPORT void JNICALL Java_prineto_nativeinterface_DeviceHandlerNative_setPreviewWindow(JNIEnv *env, jobject self, jint handle) {
    if (!handle_of(env, self, 0)->opened) {
        throw_new(env, "prineto/nativeinterface/VideoDeviceException", "No video device opened");
        return;
    }
    if (handle == 0) {
        throw_new(env, "prineto/nativeinterface/NoPreviewException", "No window to preview in");
        return;
    }
    dev.previewWindow = handle;
}

/* Draws the picture into the preview window, 15 times a second, until the device is closed. */
JNIEXPORT void JNICALL Java_prineto_nativeinterface_DeviceHandlerNative_preview(JNIEnv *env, jobject self) {
    jclass wu = (*env)->FindClass(env, "com/sun/media/util/WindowUtil");
    jmethodID draw;
    jintArray pixels;
    jint *rgb;
    int w, h, x, y, r, g, b, handle = dev.previewWindow;
    struct timespec pause = {0, 66000000};
    if (wu == NULL)
        return;
    draw = (*env)->GetStaticMethodID(env, wu, "drawPixels", "(I[III)Z");
    if (draw == NULL)
        return;
    rgb = (jint *)malloc(MAX_W * MAX_H * sizeof(jint));
    pixels = (*env)->NewIntArray(env, MAX_W * MAX_H);
    Handle *hd = handle_of(env, self, 0);
    hd->previewing = 1;
    while (hd->previewing && hd->opened && dev.previewWindow == handle) {
        long long t = now_ms();
        w = frame_width();
        h = frame_height();
        for (y = 0; y < h; y++)
            for (x = 0; x < w; x++) {
                pattern_rgb(x, y, w, h, t, &r, &g, &b);
                rgb[y * w + x] = (r << 16) | (g << 8) | b;
            }
        (*env)->SetIntArrayRegion(env, pixels, 0, w * h, rgb);
        if (!(*env)->CallStaticBooleanMethod(env, wu, draw, handle, pixels, w, h)
            || (*env)->ExceptionCheck(env))
            break;
        nanosleep(&pause, NULL);
    }
    hd->previewing = 0;
    free(rgb);
}

JNIEXPORT jint JNICALL Java_prineto_nativeinterface_DeviceHandlerNative_getWidth(JNIEnv *env, jobject self) {
    return frame_width();
}

JNIEXPORT jint JNICALL Java_prineto_nativeinterface_DeviceHandlerNative_getHeight(JNIEnv *env, jobject self) {
    return frame_height();
}

JNIEXPORT void JNICALL Java_prineto_nativeinterface_DeviceHandlerNative_setUseScaling(JNIEnv *env, jobject self, jboolean on) {
    dev.useScaling = on;
}

JNIEXPORT jlong JNICALL Java_prineto_nativeinterface_DeviceHandlerNative_mediats(JNIEnv *env, jobject self) {
    return (jlong)((now_ms() * 90) & 0xffffffffLL);
}

JNIEXPORT jint JNICALL Java_prineto_nativeinterface_DeviceHandlerNative_getinputport(JNIEnv *env, jobject self) {
    return dev.inputPort;
}

JNIEXPORT void JNICALL Java_prineto_nativeinterface_DeviceHandlerNative_setinputport(JNIEnv *env, jobject self, jint port) {
    dev.inputPort = port;
}

static jint port_names(JNIEnv *env, jobjectArray names) {
    if (names == NULL || (*env)->GetArrayLength(env, names) < 1)
        return -1;
    (*env)->SetObjectArrayElement(env, names, 0, (*env)->NewStringUTF(env, PORT_NAME));
    return 1;
}

JNIEXPORT jint JNICALL Java_prineto_nativeinterface_DeviceHandlerNative_getinputportnames(JNIEnv *env, jobject self, jobjectArray names) {
    return port_names(env, names);
}

JNIEXPORT jint JNICALL Java_prineto_nativeinterface_DeviceHandlerNative_getnumberinputports(JNIEnv *env, jobject self) {
    return 1;
}

JNIEXPORT jint JNICALL Java_prineto_nativeinterface_DeviceHandlerNative_getinputportnamesfordevice(JNIEnv *env, jobject self,
        jint deviceId, jobjectArray names) {
    return deviceId == 0 ? port_names(env, names) : -1;
}

JNIEXPORT jint JNICALL Java_prineto_nativeinterface_DeviceHandlerNative_getnumberinputportsfordevice(JNIEnv *env, jobject self, jint deviceId) {
    return deviceId == 0 ? 1 : -1;
}

JNIEXPORT void JNICALL Java_prineto_nativeinterface_DeviceHandlerNative_setinvert(JNIEnv *env, jobject self, jint invert) {
    dev.invert = invert;
}

JNIEXPORT jint JNICALL Java_prineto_nativeinterface_DeviceHandlerNative_getinvert(JNIEnv *env, jobject self) {
    return dev.invert;
}

JNIEXPORT void JNICALL Java_prineto_nativeinterface_DeviceHandlerNative_setlabel(JNIEnv *env, jobject self, jbyteArray label) {
    int n = (*env)->GetArrayLength(env, label);
    if (n > (int)sizeof(dev.label))
        n = sizeof(dev.label);
    (*env)->GetByteArrayRegion(env, label, 0, n, (jbyte *)dev.label);
    dev.hasLabel = 1;
}

JNIEXPORT void JNICALL Java_prineto_nativeinterface_DeviceHandlerNative_sethue(JNIEnv *env, jobject self, jint v) {
    dev.hue = v;
}

JNIEXPORT void JNICALL Java_prineto_nativeinterface_DeviceHandlerNative_setbrightness(JNIEnv *env, jobject self, jint v) {
    dev.brightness = v;
}

JNIEXPORT void JNICALL Java_prineto_nativeinterface_DeviceHandlerNative_setcontrast(JNIEnv *env, jobject self, jint v) {
    dev.contrast = v;
}

JNIEXPORT void JNICALL Java_prineto_nativeinterface_DeviceHandlerNative_setsaturation(JNIEnv *env, jobject self, jint v) {
    dev.saturation = v;
}

JNIEXPORT void JNICALL Java_prineto_nativeinterface_DeviceHandlerNative_setcolorstandard(JNIEnv *env, jobject self, jint v) {
    dev.standard = v;
}

JNIEXPORT jboolean JNICALL Java_prineto_nativeinterface_DeviceHandlerNative_directShowSupported(JNIEnv *env, jobject self) {
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_prineto_nativeinterface_DeviceHandlerNative_setUseDirectShow(JNIEnv *env, jobject self, jboolean on) {
    dev.useDirectShow = on;
}

JNIEXPORT jboolean JNICALL Java_prineto_nativeinterface_DeviceHandlerNative_yuvRenderingSupported(JNIEnv *env, jclass cls) {
    return JNI_FALSE;
}

/* The settings as eight 32-bit big-endian numbers. */
#define SETTINGS 8

JNIEXPORT jbyteArray JNICALL Java_prineto_nativeinterface_DeviceHandlerNative_getVideoSettings(JNIEnv *env, jobject self) {
    int v[SETTINGS] = {dev.inputPort, dev.invert, dev.hue, dev.brightness, dev.contrast,
                       dev.saturation, dev.standard, dev.quant};
    jbyte b[SETTINGS * 4];
    int i;
    jbyteArray arr = (*env)->NewByteArray(env, SETTINGS * 4);
    for (i = 0; i < SETTINGS * 4; i++)
        b[i] = (jbyte)(v[i / 4] >> (24 - 8 * (i % 4)));
    (*env)->SetByteArrayRegion(env, arr, 0, SETTINGS * 4, b);
    return arr;
}

JNIEXPORT void JNICALL Java_prineto_nativeinterface_DeviceHandlerNative_setVideoSettings(JNIEnv *env, jobject self,
        jbyteArray settings, jint length) {
    jbyte b[SETTINGS * 4];
    int v[SETTINGS], i;
    if (settings == NULL || length < SETTINGS * 4 || (*env)->GetArrayLength(env, settings) < SETTINGS * 4)
        return;
    (*env)->GetByteArrayRegion(env, settings, 0, SETTINGS * 4, b);
    for (i = 0; i < SETTINGS; i++)
        v[i] = ((b[4 * i] & 0xff) << 24) | ((b[4 * i + 1] & 0xff) << 16) | ((b[4 * i + 2] & 0xff) << 8) | (b[4 * i + 3] & 0xff);
    dev.inputPort = v[0]; dev.invert = v[1]; dev.hue = v[2]; dev.brightness = v[3];
    dev.contrast = v[4]; dev.saturation = v[5]; dev.standard = v[6]; dev.quant = v[7];
}

/* ------------------------------------------------------------------ VideoDecoderNative */

#define MAX_DECODERS 32

typedef struct {
    int used;
    int w, h;                                /* the picture format last seen */
    unsigned char Y[MAX_W * MAX_H], U[MAX_W * MAX_H / 4], V[MAX_W * MAX_H / 4];
    int doneW, doneH;                        /* the last whole picture */
    unsigned char dY[MAX_W * MAX_H], dU[MAX_W * MAX_H / 4], dV[MAX_W * MAX_H / 4];
    int ts, doneTs, haveTs;
} Decoder;

static Decoder *decoders[MAX_DECODERS];

static Decoder *decoder_of(jint id) {
    return id >= 1 && id <= MAX_DECODERS ? decoders[id - 1] : NULL;
}

static void clear_picture(unsigned char *Y, unsigned char *U, unsigned char *V) {
    memset(Y, 16, MAX_W * MAX_H);
    memset(U, 128, MAX_W * MAX_H / 4);
    memset(V, 128, MAX_W * MAX_H / 4);
}

typedef struct {
    const unsigned char *p;
    int pos, end;                            /* in bits */
} BitReader;

static int peek_bits(BitReader *br, int n) {
    int v = 0, i, bit;
    for (i = 0; i < n; i++) {
        bit = br->pos + i;
        v <<= 1;
        if (bit < br->end)
            v |= (br->p[bit >> 3] >> (7 - (bit & 7))) & 1;
    }
    return v;
}

static int get_bits(BitReader *br, int n) {
    int v = peek_bits(br, n);
    br->pos += n;
    return v;
}

/* Macroblock address increment (table mba_code), 34 for stuffing, -1 for none. */
static int read_mba(BitReader *br) {
    int i;
    if (peek_bits(br, 11) == 15) {
        br->pos += 11;
        return 34;
    }
    for (i = 0; i < 33; i++)
        if (peek_bits(br, mba_code[i][1]) == mba_code[i][0]) {
            br->pos += mba_code[i][1];
            return i + 1;
        }
    return -1;
}

/* One intra block into plane p (stride s) at (x, y); 0 when its codes are not understood. */
static int decode_block(BitReader *br, unsigned char *p, int s, int x, int y, int quant) {
    double coef[64], tmp[8][8], c;
    int i, k, u, v, dc, run, level, pos = 1;
    memset(coef, 0, sizeof(coef));
    dc = get_bits(br, 8);
    coef[0] = dc == 255 ? 1024 : dc * 8;
    for (;;) {
        if (br->pos + 2 > br->end)
            return 0;
        if (peek_bits(br, 2) == 2) {             /* EOB */
            br->pos += 2;
            break;
        }
        if (peek_bits(br, 6) != 1)                /* not an escape */
            return 0;
        br->pos += 6;
        run = get_bits(br, 6);
        level = get_bits(br, 8);
        if (level > 127)
            level -= 256;
        pos += run;
        if (pos > 63 || level == 0 || level == -128)
            return 0;
        k = quant * (2 * (level < 0 ? -level : level) + 1) - ((quant & 1) ? 0 : 1);
        if (k > 2047) k = 2047;
        coef[zigzag[pos]] = level < 0 ? -k : k;
        pos++;
    }
    for (i = 0; i < 8; i++)                       /* rows: vertical frequency v, sample column k */
        for (k = 0; k < 8; k++) {
            c = 0;
            for (v = 0; v < 8; v++)
                c += dct[v][i] * coef[v * 8 + k];
            tmp[i][k] = c;
        }
    for (i = 0; i < 8; i++)
        for (k = 0; k < 8; k++) {
            c = 0;
            for (u = 0; u < 8; u++)
                c += dct[u][k] * tmp[i][u];
            v = round_int(c);
            p[(y + i) * s + x + k] = (unsigned char)(v < 0 ? 0 : v > 255 ? 255 : v);
        }
    return 1;
}

/* Decodes one RFC 4587 payload; returns 0, or 1 when the picture format changed, 2 on an error. */
static int decode_payload(Decoder *d, const unsigned char *b, int len) {
    BitReader br;
    int sbit, ebit, gob, mba, quant, resized = 0;
    if (len < 5)
        return 2;
    sbit = b[0] >> 5;
    ebit = (b[0] >> 2) & 7;
    gob = b[1] >> 4;
    mba = (((b[1] & 15) << 1) | (b[2] >> 7)) + 1;
    quant = (b[2] >> 2) & 31;
    if (gob == 0)
        mba = 0;
    br.p = b + 4;
    br.pos = sbit;
    br.end = (len - 4) * 8 - ebit;
    while (br.pos + 11 <= br.end) {
        if (peek_bits(&br, 16) == 1) {           /* start code */
            int gn;
            br.pos += 16;
            gn = get_bits(&br, 4);
            if (gn == 0) {                        /* picture */
                int ptype, w, h;
                get_bits(&br, 5);                 /* TR */
                ptype = get_bits(&br, 6);
                while (get_bits(&br, 1))          /* PEI, PSPARE */
                    get_bits(&br, 8);
                w = (ptype & 4) ? 352 : 176;
                h = (ptype & 4) ? 288 : 144;
                if (w != d->w) {
                    d->w = w;
                    d->h = h;
                    clear_picture(d->Y, d->U, d->V);
                    resized = 1;
                }
                gob = 0;
                continue;
            }
            gob = gn;
            quant = get_bits(&br, 5);
            while (get_bits(&br, 1))              /* GEI, GSPARE */
                get_bits(&br, 8);
            mba = 0;
            continue;
        }
        if (gob == 0 || (d->w == 176 && (gob & 1) == 0) || gob > 12)
            return 2;
        {
            int inc = read_mba(&br), q, row, col, x, y, gx, gy;
            if (inc == 34)
                continue;
            if (inc < 0 || mba + inc > 33)
                return resized ? 1 : 2;
            mba += inc;
            if (peek_bits(&br, 4) == 1) {
                br.pos += 4;
            } else if (peek_bits(&br, 7) == 1) {
                br.pos += 7;
                quant = get_bits(&br, 5);
            } else {
                return resized ? 1 : 2;          /* not an intra macroblock */
            }
            q = quant < 1 ? 1 : quant;
            gx = d->w == 352 ? ((gob - 1) % 2) * 176 : 0;
            gy = ((gob - 1) / 2) * 48;             /* CIF GOBs 1..12, QCIF 1, 3, 5 */
            row = (mba - 1) / 11;
            col = (mba - 1) % 11;
            x = gx + col * 16;
            y = gy + row * 16;
            if (!decode_block(&br, d->Y, d->w, x, y, q)
                || !decode_block(&br, d->Y, d->w, x + 8, y, q)
                || !decode_block(&br, d->Y, d->w, x, y + 8, q)
                || !decode_block(&br, d->Y, d->w, x + 8, y + 8, q)
                || !decode_block(&br, d->U, d->w / 2, x / 2, y / 2, q)
                || !decode_block(&br, d->V, d->w / 2, x / 2, y / 2, q))
                return resized ? 1 : 2;
        }
    }
    return resized;
}

JNIEXPORT jint JNICALL Java_prineto_nativeinterface_VideoDecoderNative_initialize(JNIEnv *env, jclass cls,
        jint width, jint height, jint bitsPerPixel, jint pixels, jint rgbformat, jboolean fastDecode) {
    int i;
    for (i = 0; i < MAX_DECODERS; i++)
        if (decoders[i] == NULL) {
            Decoder *d = (Decoder *)calloc(1, sizeof(Decoder));
            if (d == NULL)
                return -1;
            d->w = d->doneW = width == 176 ? 176 : 352;
            d->h = d->doneH = width == 176 ? 144 : 288;
            clear_picture(d->Y, d->U, d->V);
            clear_picture(d->dY, d->dU, d->dV);
            decoders[i] = d;
            return i + 1;
        }
    return -1;
}

JNIEXPORT void JNICALL Java_prineto_nativeinterface_VideoDecoderNative_remove(JNIEnv *env, jobject self, jint id) {
    Decoder *d = decoder_of(id);
    if (d != NULL) {
        decoders[id - 1] = NULL;
        free(d);
    }
}

JNIEXPORT jint JNICALL Java_prineto_nativeinterface_VideoDecoderNative_decode(JNIEnv *env, jobject self,
        jboolean black, jbyteArray data, jint offset, jint length, jint id, jshort frame, jint timestamp) {
    Decoder *d = decoder_of(id);
    jbyte *p;
    int result;
    if (d == NULL || data == NULL || offset < 0 || length < 0
        || offset + length > (*env)->GetArrayLength(env, data))
        return 2;
    if (d->haveTs && timestamp != d->ts) {       /* the picture before is whole */
        memcpy(d->dY, d->Y, sizeof(d->Y));
        memcpy(d->dU, d->U, sizeof(d->U));
        memcpy(d->dV, d->V, sizeof(d->V));
        d->doneW = d->w;
        d->doneH = d->h;
        d->doneTs = d->ts;
    }
    d->ts = timestamp;
    d->haveTs = 1;
    if (black)
        clear_picture(d->Y, d->U, d->V);
    p = (*env)->GetByteArrayElements(env, data, NULL);
    result = decode_payload(d, (unsigned char *)p + offset, length);
    (*env)->ReleaseByteArrayElements(env, data, p, JNI_ABORT);
    return result;
}

JNIEXPORT jint JNICALL Java_prineto_nativeinterface_VideoDecoderNative_getRGBFrame(JNIEnv *env, jobject self,
        jobject rgbData, jint offset, jint scanline, jint id) {
    Decoder *d = decoder_of(id);
    jint *q;
    int n, rows, x, y, sx, sy, Yv, Uv, Vv, r, g, b;
    if (d == NULL || rgbData == NULL || scanline <= 0
        || !(*env)->IsInstanceOf(env, rgbData, (*env)->FindClass(env, "[I")))
        return -1;
    n = (*env)->GetArrayLength(env, (jintArray)rgbData) - offset;
    rows = n / scanline;
    if (offset < 0 || rows <= 0)
        return -1;
    q = (*env)->GetIntArrayElements(env, (jintArray)rgbData, NULL);
    for (y = 0; y < rows; y++) {
        sy = y * d->doneH / rows;
        for (x = 0; x < scanline; x++) {
            sx = x * d->doneW / scanline;
            Yv = 298 * (d->dY[sy * d->doneW + sx] - 16);
            Uv = d->dU[(sy / 2) * (d->doneW / 2) + sx / 2] - 128;
            Vv = d->dV[(sy / 2) * (d->doneW / 2) + sx / 2] - 128;
            r = (Yv + 409 * Vv + 128) >> 8;
            g = (Yv - 100 * Uv - 208 * Vv + 128) >> 8;
            b = (Yv + 516 * Uv + 128) >> 8;
            r = r < 0 ? 0 : r > 255 ? 255 : r;
            g = g < 0 ? 0 : g > 255 ? 255 : g;
            b = b < 0 ? 0 : b > 255 ? 255 : b;
            q[offset + y * scanline + x] = (r << 16) | (g << 8) | b;
        }
    }
    (*env)->ReleaseIntArrayElements(env, (jintArray)rgbData, q, 0);
    return rows * scanline;
}

JNIEXPORT jint JNICALL Java_prineto_nativeinterface_VideoDecoderNative_getYUVFrame(JNIEnv *env, jobject self,
        jobject yuvData, jint id) {
    Decoder *d = decoder_of(id);
    int size, quarter;
    if (d == NULL || yuvData == NULL
        || !(*env)->IsInstanceOf(env, yuvData, (*env)->FindClass(env, "[B")))
        return -1;
    size = d->doneW * d->doneH;
    quarter = size / 4;
    if ((*env)->GetArrayLength(env, (jbyteArray)yuvData) < size + 2 * quarter)
        return -1;
    (*env)->SetByteArrayRegion(env, (jbyteArray)yuvData, 0, size, (jbyte *)d->dY);
    (*env)->SetByteArrayRegion(env, (jbyteArray)yuvData, size, quarter, (jbyte *)d->dU);
    (*env)->SetByteArrayRegion(env, (jbyteArray)yuvData, size + quarter, quarter, (jbyte *)d->dV);
    return size + 2 * quarter;
}

JNIEXPORT jint JNICALL Java_prineto_nativeinterface_VideoDecoderNative_getTimestamp(JNIEnv *env, jobject self, jint id) {
    Decoder *d = decoder_of(id);
    return d == NULL ? 0 : d->doneTs;
}

JNIEXPORT jint JNICALL Java_prineto_nativeinterface_VideoDecoderNative_nextFrame(JNIEnv *env, jobject self, jint id) {
    return 0;
}

JNIEXPORT jint JNICALL Java_prineto_nativeinterface_VideoDecoderNative_getFrameWidth(JNIEnv *env, jobject self, jint id) {
    Decoder *d = decoder_of(id);
    return d == NULL ? 0 : d->w;
}

JNIEXPORT jint JNICALL Java_prineto_nativeinterface_VideoDecoderNative_getFrameHeight(JNIEnv *env, jobject self, jint id) {
    Decoder *d = decoder_of(id);
    return d == NULL ? 0 : d->h;
}
