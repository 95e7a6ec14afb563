/*
 * Stand-in for the native desktop VNC server library mVNC, behind
 * prineto.nativeinterface.VNCServerNative. The real library served the
 * user's desktop itself; this one runs Debian's x11vnc on the X display
 * ($DISPLAY) instead, listening on loopback only, on the port and with
 * the password given to initServer (none if null or empty). setWindow
 * limits it to one X window (0: the whole screen). The compression,
 * quality, buffer and key timer settings and the buffers handed to
 * startServer have no use here: x11vnc reads the screen itself.
 * One server per process.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <arpa/inet.h>
#include <fcntl.h>
#include <netinet/in.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/types.h>
#include <sys/wait.h>
#include <time.h>
#include <unistd.h>

static int serverPort = -1;
static char serverPassword[256];
static int serverWindow = 0;
static pid_t serverPid = 0;

/* Whether something listens on the loopback port. */
static int listening(int port)
{
    struct sockaddr_in addr;
    int fd = socket(AF_INET, SOCK_STREAM, 0);
    int ok;
    if (fd < 0) return 0;
    memset(&addr, 0, sizeof addr);
    addr.sin_family = AF_INET;
    addr.sin_port = htons((unsigned short) port);
    addr.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    ok = connect(fd, (struct sockaddr *) &addr, sizeof addr) == 0;
    close(fd);
    return ok;
}

/* Ends x11vnc: asks it to quit, and kills it if it has not after 5 seconds. */
static jboolean stop(void)
{
    int i;
    if (serverPid <= 0) return JNI_FALSE;
    kill(serverPid, SIGTERM);
    for (i = 0; i < 50 && waitpid(serverPid, NULL, WNOHANG) == 0; i++) {
        struct timespec pause = { 0, 100000000L };
        nanosleep(&pause, NULL);
    }
    if (i == 50) {
        kill(serverPid, SIGKILL);
        waitpid(serverPid, NULL, 0);
    }
    serverPid = 0;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_prineto_nativeinterface_VNCServerNative_initServer
  (JNIEnv *env, jobject self, jint port, jint zipCompressionLevel, jint jpegQuality,
   jint imageBufferSize, jint keyTimer, jstring password)
{
    serverPassword[0] = '\0';
    if (password != NULL) {
        const char *p = (*env)->GetStringUTFChars(env, password, NULL);
        if (p == NULL) return JNI_FALSE;
        strncpy(serverPassword, p, sizeof serverPassword - 1);
        serverPassword[sizeof serverPassword - 1] = '\0';
        (*env)->ReleaseStringUTFChars(env, password, p);
    }
    serverPort = port;
    return port > 0 && port < 65536 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_prineto_nativeinterface_VNCServerNative_setWindow
  (JNIEnv *env, jobject self, jint winX)
{
    serverWindow = winX;
}

JNIEXPORT jboolean JNICALL Java_prineto_nativeinterface_VNCServerNative_startServer
  (JNIEnv *env, jobject self, jbyteArray imgBufferFromJava, jint imgBufferFromJavaSize,
   jbyteArray clipText)
{
    char port[16], window[32];
    const char *argv[16];
    int argc = 0, i;
    pid_t pid;

    if (serverPort <= 0 || serverPid > 0) return JNI_FALSE;
    snprintf(port, sizeof port, "%d", serverPort);
    snprintf(window, sizeof window, "0x%x", (unsigned) serverWindow);
    argv[argc++] = "x11vnc";
    argv[argc++] = "-rfbport";
    argv[argc++] = port;
    argv[argc++] = "-localhost";
    argv[argc++] = "-forever";
    argv[argc++] = "-shared";
    argv[argc++] = "-norc";
    argv[argc++] = "-quiet";
    if (serverPassword[0] != '\0') {
        argv[argc++] = "-passwd";
        argv[argc++] = serverPassword;
    } else {
        argv[argc++] = "-nopw";
    }
    if (serverWindow != 0) {
        argv[argc++] = "-id";
        argv[argc++] = window;
    }
    argv[argc] = NULL;

    pid = fork();
    if (pid < 0) return JNI_FALSE;
    if (pid == 0) {
        /* Not the JVM's blocked signals, handlers or open files. */
        sigset_t none;
        int devnull, s;
        sigemptyset(&none);
        sigprocmask(SIG_SETMASK, &none, NULL);
        for (s = 1; s < NSIG; s++) signal(s, SIG_DFL);
        closefrom(3);
        devnull = open("/dev/null", O_RDWR);
        if (devnull >= 0) {
            dup2(devnull, 0);
            dup2(devnull, 1);
            dup2(devnull, 2);
            if (devnull > 2) close(devnull);
        }
        execvp("x11vnc", (char * const *) argv);
        _exit(127);
    }
    serverPid = pid;

    /* Wait until it listens, for at most 15 seconds. */
    for (i = 0; i < 150; i++) {
        struct timespec pause = { 0, 100000000L };
        if (waitpid(pid, NULL, WNOHANG) == pid) {
            serverPid = 0;
            return JNI_FALSE;
        }
        if (listening(serverPort)) return JNI_TRUE;
        nanosleep(&pause, NULL);
    }
    stop();
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_prineto_nativeinterface_VNCServerNative_stopServer
  (JNIEnv *env, jobject self)
{
    return stop();
}

JNIEXPORT jboolean JNICALL Java_prineto_nativeinterface_VNCServerNative_closeServer
  (JNIEnv *env, jobject self)
{
    stop();
    serverPort = -1;
    serverPassword[0] = '\0';
    serverWindow = 0;
    return JNI_TRUE;
}
