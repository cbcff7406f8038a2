/*
 * Stand-in for the native proxy core (libleaf.so): not the real core. It keeps the core's JNI
 * surface for TunnelInstance and its protect-socket exchange, and nothing of the proxy itself.
 *
 * leafRun: an unreadable config returns ERR_CONFIG at once; else it connects to
 * $SOCKET_PROTECT_PATH, opens an outbound socket and asks for it to be protected (a 4-byte
 * big-endian length and "/proc/self/fd/N"); a refusal returns ERR_PROTECT; else it runs until
 * leafShutdown(id) and returns 0.
 * Also setenv for the libcore.io.Linux shadow, so the core reads what the app sets.
 */
#include <jni.h>
#include <limits.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/un.h>
#include <unistd.h>

#define ERR_CONFIG 1
#define ERR_PROTECT 2
#define MAX_STOPS 64

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t changed = PTHREAD_COND_INITIALIZER;
static int stops[MAX_STOPS]; /* ids asked to stop, the newest MAX_STOPS */
static unsigned stop_count;

static int stop_asked(int id) {
    for (unsigned i = 0; i < stop_count && i < MAX_STOPS; i++) {
        if (stops[i] == id) return 1;
    }
    return 0;
}

static int read_all(int fd, void *buf, size_t len) {
    for (size_t done = 0; done < len;) {
        ssize_t n = read(fd, (char *) buf + done, len - done);
        if (n <= 0) return -1;
        done += n;
    }
    return 0;
}

/* Asks the app to protect fd; 1 when the reply is length 1 and the marker 0xEF. */
static int protect_socket(int fd) {
    const char *env = getenv("SOCKET_PROTECT_PATH");
    struct sockaddr_un addr = {.sun_family = AF_UNIX};
    char path[PATH_MAX];
    /* The path may be a link to a shorter one: a socket path has a small limit. */
    if (env == NULL || realpath(env, path) == NULL || strlen(path) >= sizeof addr.sun_path) return 0;
    strcpy(addr.sun_path, path);
    int conn = socket(AF_UNIX, SOCK_STREAM, 0);
    if (conn < 0) return 0;
    int ok = 0;
    if (connect(conn, (struct sockaddr *) &addr, sizeof addr) == 0) {
        char request[64];
        int len = snprintf(request + 4, sizeof request - 4, "/proc/self/fd/%d", fd);
        request[0] = 0, request[1] = 0, request[2] = 0, request[3] = (char) len;
        unsigned char head[4], reply[256];
        if (write(conn, request, 4 + len) == 4 + len && read_all(conn, head, 4) == 0) {
            unsigned n = (unsigned) head[0] << 24 | head[1] << 16 | head[2] << 8 | head[3];
            ok = n == 1 && read_all(conn, reply, 1) == 0 && reply[0] == 0xEF;
        }
    }
    close(conn);
    return ok;
}

JNIEXPORT jint JNICALL
Java_com_evlatix_seal_services_TunnelInstance_leafRun(JNIEnv *env, jobject self, jint id, jstring config) {
    const char *name = (*env)->GetStringUTFChars(env, config, NULL);
    FILE *file = fopen(name, "r");
    (*env)->ReleaseStringUTFChars(env, config, name);
    if (file == NULL) return ERR_CONFIG;
    fclose(file);

    int outbound = socket(AF_INET, SOCK_DGRAM, 0);
    if (outbound < 0 || !protect_socket(outbound)) {
        if (outbound >= 0) close(outbound);
        return ERR_PROTECT;
    }
    pthread_mutex_lock(&lock);
    while (!stop_asked(id)) pthread_cond_wait(&changed, &lock);
    pthread_mutex_unlock(&lock);
    close(outbound);
    return 0;
}

JNIEXPORT jboolean JNICALL
Java_com_evlatix_seal_services_TunnelInstance_leafShutdown(JNIEnv *env, jobject self, jint id) {
    pthread_mutex_lock(&lock);
    stops[stop_count++ % MAX_STOPS] = id;
    pthread_cond_broadcast(&changed);
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL
Java_stubs_ShadowLibcoreLinux_setenvNative(JNIEnv *env, jobject self, jstring name, jstring value, jboolean overwrite) {
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    const char *v = (*env)->GetStringUTFChars(env, value, NULL);
    int result = setenv(n, v, overwrite);
    (*env)->ReleaseStringUTFChars(env, name, n);
    (*env)->ReleaseStringUTFChars(env, value, v);
    return result;
}
