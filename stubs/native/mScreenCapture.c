/*
 * Stand-in for the native window capture library mScreenCapture, behind
 * prineto.nativeinterface.ScreenCaptureNative. The real library worked on the
 * platform's own windows; this one works on the X display ($DISPLAY) through
 * Xlib, which it opens at run time (libX11.so.6, so the build needs no X
 * headers; the few Xlib types used are declared below as Xlib defines them).
 * A handle is an X window id, 0 the whole screen. The windows counted by
 * getWindowHandle are the viewable top-level windows of the default screen,
 * bottom to top, from 0. getWindowAsJpeg reads the window's pixels with
 * XGetImage and has Java's ImageIO encode them at the given quality (0..100).
 * Without a window manager there is no "topmost": setting it raises the
 * window, clearing it does nothing; selectWindow has nothing to show and
 * does nothing. Everything returns 0, null or false when there is no display.
 */
#include <jni.h>
#include <dlfcn.h>
#include <pthread.h>
#include <stdlib.h>

#define F(name) Java_prineto_nativeinterface_ScreenCaptureNative_##name

typedef unsigned long Window;
typedef struct _Display Display;
typedef struct _XImage {
    int width, height, xoffset, format;
    char *data;
    int byte_order, bitmap_unit, bitmap_bit_order, bitmap_pad, depth, bytes_per_line, bits_per_pixel;
    unsigned long red_mask, green_mask, blue_mask;
    char *obdata;
    struct {
        void *create_image;
        int (*destroy_image)(struct _XImage *);
        unsigned long (*get_pixel)(struct _XImage *, int, int);
        void *put_pixel, *sub_image, *add_pixel;
    } f;
} XImage;
typedef struct {
    int x, y, width, height, border_width, depth;
    void *visual;
    Window root;
    int class, bit_gravity, win_gravity, backing_store;
    unsigned long backing_planes, backing_pixel;
    int save_under;
    unsigned long colormap;
    int map_installed, map_state;
    long all_event_masks, your_event_mask, do_not_propagate_mask;
    int override_redirect;
    void *screen;
} XWindowAttributes;

#define IsViewable 2
#define ZPixmap 2
#define RevertToParent 2

static Display *(*xOpenDisplay)(const char *);
static Window (*xDefaultRootWindow)(Display *);
static int (*xQueryTree)(Display *, Window, Window *, Window *, Window **, unsigned int *);
static int (*xGetWindowAttributes)(Display *, Window, XWindowAttributes *);
static XImage *(*xGetImage)(Display *, Window, int, int, unsigned int, unsigned int, unsigned long, int);
static int (*xFetchName)(Display *, Window, char **);
static int (*xFree)(void *);
static int (*xGetInputFocus)(Display *, Window *, int *);
static int (*xSetInputFocus)(Display *, Window, int, unsigned long);
static int (*xRaiseWindow)(Display *, Window);
static int (*xLowerWindow)(Display *, Window);
static int (*xSync)(Display *, int);
static void *(*xSetErrorHandler)(int (*)(Display *, void *));

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static Display *dpy;
static int tried, failed;

/* An X error (a window gone, say) is noted, not fatal as Xlib's default would have it. */
static int onError(Display *d, void *event) { failed = 1; return 0; }

/* Locks and returns the display, opening it the first time; NULL (unlocked) without one. */
static Display *display(void)
{
    pthread_mutex_lock(&lock);
    if (!tried) {
        void *x = dlopen("libX11.so.6", RTLD_NOW);
        tried = 1;
        if (x != NULL) {
            xOpenDisplay = dlsym(x, "XOpenDisplay");
            xDefaultRootWindow = dlsym(x, "XDefaultRootWindow");
            xQueryTree = dlsym(x, "XQueryTree");
            xGetWindowAttributes = dlsym(x, "XGetWindowAttributes");
            xGetImage = dlsym(x, "XGetImage");
            xFetchName = dlsym(x, "XFetchName");
            xFree = dlsym(x, "XFree");
            xGetInputFocus = dlsym(x, "XGetInputFocus");
            xSetInputFocus = dlsym(x, "XSetInputFocus");
            xRaiseWindow = dlsym(x, "XRaiseWindow");
            xLowerWindow = dlsym(x, "XLowerWindow");
            xSync = dlsym(x, "XSync");
            xSetErrorHandler = dlsym(x, "XSetErrorHandler");
            if (xOpenDisplay != NULL && xSync != NULL && xSetErrorHandler != NULL
                    && (dpy = xOpenDisplay(NULL)) != NULL)
                xSetErrorHandler(onError);
        }
    }
    if (dpy == NULL) {
        pthread_mutex_unlock(&lock);
        return NULL;
    }
    failed = 0;
    return dpy;
}

/* Waits for the server's answer to what was sent; whether it went without error. Unlocks. */
static int done(Display *d)
{
    int ok;
    xSync(d, 0);
    ok = !failed;
    pthread_mutex_unlock(&lock);
    return ok;
}

static Window window(Display *d, jint handle)
{
    return handle == 0 ? xDefaultRootWindow(d) : (Window) (unsigned int) handle;
}

/* The window's attributes; zero width if it is gone. Keeps the lock. */
static XWindowAttributes attributes(Display *d, Window w)
{
    XWindowAttributes a;
    a.width = 0;
    failed = 0;
    if (!xGetWindowAttributes(d, w, &a) || (xSync(d, 0), failed))
        a.width = 0;
    return a;
}

/* The image encoded as JPEG by javax.imageio, or NULL. */
static jbyteArray jpeg(JNIEnv *env, jintArray rgb, int w, int h, int quality)
{
    jclass c = (*env)->FindClass(env, "java/awt/image/BufferedImage");
    jobject img = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(III)V"), w, h, 1);
    jclass io = (*env)->FindClass(env, "javax/imageio/ImageIO");
    jclass it = (*env)->FindClass(env, "java/util/Iterator");
    jclass wr = (*env)->FindClass(env, "javax/imageio/ImageWriter");
    jclass pc = (*env)->FindClass(env, "javax/imageio/ImageWriteParam");
    jclass bc = (*env)->FindClass(env, "java/io/ByteArrayOutputStream");
    jclass ic = (*env)->FindClass(env, "javax/imageio/IIOImage");
    jclass sc = (*env)->FindClass(env, "javax/imageio/stream/ImageOutputStream");
    jobject writer, param, bytes, out, whole;
    jbyteArray result;

    (*env)->CallVoidMethod(env, img, (*env)->GetMethodID(env, c, "setRGB", "(IIII[III)V"),
            0, 0, w, h, rgb, 0, w);
    writer = (*env)->CallObjectMethod(env,
            (*env)->CallStaticObjectMethod(env, io, (*env)->GetStaticMethodID(env, io,
                    "getImageWritersByFormatName", "(Ljava/lang/String;)Ljava/util/Iterator;"),
                    (*env)->NewStringUTF(env, "jpeg")),
            (*env)->GetMethodID(env, it, "next", "()Ljava/lang/Object;"));
    param = (*env)->CallObjectMethod(env, writer,
            (*env)->GetMethodID(env, wr, "getDefaultWriteParam", "()Ljavax/imageio/ImageWriteParam;"));
    (*env)->CallVoidMethod(env, param, (*env)->GetMethodID(env, pc, "setCompressionMode", "(I)V"), 2);
    (*env)->CallVoidMethod(env, param, (*env)->GetMethodID(env, pc, "setCompressionQuality", "(F)V"),
            (jfloat) (quality < 0 ? 0 : quality > 100 ? 100 : quality) / 100.0f);
    bytes = (*env)->NewObject(env, bc, (*env)->GetMethodID(env, bc, "<init>", "()V"));
    out = (*env)->CallStaticObjectMethod(env, io, (*env)->GetStaticMethodID(env, io,
            "createImageOutputStream", "(Ljava/lang/Object;)Ljavax/imageio/stream/ImageOutputStream;"), bytes);
    (*env)->CallVoidMethod(env, writer, (*env)->GetMethodID(env, wr, "setOutput", "(Ljava/lang/Object;)V"), out);
    whole = (*env)->NewObject(env, ic, (*env)->GetMethodID(env, ic, "<init>",
            "(Ljava/awt/image/RenderedImage;Ljava/util/List;Ljavax/imageio/metadata/IIOMetadata;)V"),
            img, NULL, NULL);
    (*env)->CallVoidMethod(env, writer, (*env)->GetMethodID(env, wr, "write",
            "(Ljavax/imageio/metadata/IIOMetadata;Ljavax/imageio/IIOImage;Ljavax/imageio/ImageWriteParam;)V"),
            NULL, whole, param);
    (*env)->CallVoidMethod(env, out, (*env)->GetMethodID(env, sc, "close", "()V"));
    (*env)->CallVoidMethod(env, writer, (*env)->GetMethodID(env, wr, "dispose", "()V"));
    result = (*env)->CallObjectMethod(env, bytes, (*env)->GetMethodID(env, bc, "toByteArray", "()[B"));
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    return result;
}

/* Where the highest bit of mask lies, so that (pixel & mask) can be brought to 8 bits. */
static int shift(unsigned long mask)
{
    int s = 0;
    while (mask > 0xff) { mask >>= 1; s++; }
    return s;
}

JNIEXPORT jbyteArray JNICALL F(getWindowAsJpeg)(JNIEnv *env, jobject o, jint handle, jint quality)
{
    Display *d = display();
    XWindowAttributes a;
    XImage *im = NULL;
    jint *px;
    jintArray rgb;
    int x, y, rs, gs, bs;

    if (d == NULL)
        return NULL;
    a = attributes(d, window(d, handle));
    if (a.width > 0)
        im = xGetImage(d, window(d, handle), 0, 0, a.width, a.height, ~0UL, ZPixmap);
    done(d);
    if (im == NULL)
        return NULL;
    rs = shift(im->red_mask); gs = shift(im->green_mask); bs = shift(im->blue_mask);
    px = malloc(sizeof(jint) * im->width * im->height);
    for (y = 0; px != NULL && y < im->height; y++)
        for (x = 0; x < im->width; x++) {
            unsigned long p = im->f.get_pixel(im, x, y);
            px[y * im->width + x] = (jint) ((((p & im->red_mask) >> rs) & 0xff) << 16
                    | (((p & im->green_mask) >> gs) & 0xff) << 8 | (((p & im->blue_mask) >> bs) & 0xff));
        }
    rgb = px == NULL ? NULL : (*env)->NewIntArray(env, im->width * im->height);
    if (rgb != NULL)
        (*env)->SetIntArrayRegion(env, rgb, 0, im->width * im->height, px);
    free(px);
    x = im->width; y = im->height;
    im->f.destroy_image(im);
    return rgb == NULL ? NULL : jpeg(env, rgb, x, y, quality);
}

JNIEXPORT jint JNICALL F(setCaptureWindow)(JNIEnv *env, jobject o, jint handle, jint flags)
{
    Display *d = display();
    int ok;
    if (d == NULL)
        return -1;
    ok = attributes(d, window(d, handle)).width > 0;
    done(d);
    return ok ? 0 : -1;
}

JNIEXPORT jboolean JNICALL F(isWindowShowing)(JNIEnv *env, jobject o, jint handle)
{
    Display *d = display();
    XWindowAttributes a;
    if (d == NULL)
        return JNI_FALSE;
    a = attributes(d, window(d, handle));
    done(d);
    return a.width > 0 && a.map_state == IsViewable;
}

JNIEXPORT void JNICALL F(setWindowOnTop)(JNIEnv *env, jobject o, jint handle, jboolean top)
{
    Display *d = display();
    if (d != NULL) {
        if (top)
            xRaiseWindow(d, window(d, handle));
        done(d);
    }
}

JNIEXPORT jstring JNICALL F(getWindowTitle)(JNIEnv *env, jclass c, jint handle)
{
    Display *d = display();
    char *name = NULL;
    jstring s = NULL;
    if (d == NULL)
        return NULL;
    xFetchName(d, window(d, handle), &name);
    if (done(d) && name != NULL)
        s = (*env)->NewStringUTF(env, name);
    if (name != NULL)
        xFree(name);
    return s;
}

JNIEXPORT void JNICALL F(toFront)(JNIEnv *env, jclass c, jint handle, jint desktop)
{
    Display *d = display();
    if (d != NULL) {
        xRaiseWindow(d, window(d, handle));
        done(d);
    }
}

JNIEXPORT void JNICALL F(toBack)(JNIEnv *env, jclass c, jint handle)
{
    Display *d = display();
    if (d != NULL) {
        xLowerWindow(d, window(d, handle));
        done(d);
    }
}

JNIEXPORT jint JNICALL F(getFocusedWindow)(JNIEnv *env, jclass c)
{
    Display *d = display();
    Window w = 0;
    int revert;
    if (d == NULL)
        return 0;
    xGetInputFocus(d, &w, &revert);
    done(d);
    return w > 1 ? (jint) w : 0; /* None (0) and PointerRoot (1) are no window */
}

JNIEXPORT void JNICALL F(setFocus)(JNIEnv *env, jclass c, jint handle)
{
    Display *d = display();
    if (d != NULL) {
        xSetInputFocus(d, window(d, handle), RevertToParent, 0);
        done(d);
    }
}

JNIEXPORT jint JNICALL F(getWindowHandle)(JNIEnv *env, jclass c, jint desktop, jint windowNr)
{
    Display *d = display();
    Window root, parent, *kids = NULL, found = 0;
    unsigned int n = 0, i;
    int k = 0;
    if (d == NULL)
        return 0;
    xQueryTree(d, xDefaultRootWindow(d), &root, &parent, &kids, &n);
    for (i = 0; i < n && found == 0; i++) {
        XWindowAttributes a = attributes(d, kids[i]);
        if (a.width > 0 && a.map_state == IsViewable && k++ == windowNr)
            found = kids[i];
    }
    if (kids != NULL)
        xFree(kids);
    done(d);
    return (jint) found;
}

JNIEXPORT void JNICALL F(selectWindow)(JNIEnv *env, jclass c, jint handle, jboolean select) { }

JNIEXPORT void JNICALL F(setWindowTopmost)(JNIEnv *env, jclass c, jint handle, jboolean topmost)
{
    F(setWindowOnTop)(env, NULL, handle, topmost);
}
