/*
 * Stand-in for the native file transfer library libirmfiletransferjni (reception of a file sent in
 * packets to a session's users), built for the host by build/native.sh under its own name and loaded
 * by tv.ip.irm.filetransfer.FileTransfer's System.loadLibrary call. It is not part of the app's main
 * code; it receives for real: UDP datagrams on the announced port (joining the multicast group when
 * the address is one), and packets handed over from the engine (saveExternalPacketsJni).
 *
 * Packet: u32 transfer id, u32 packet index, u32 payload length (all little-endian), payload. A
 * datagram or an engine buffer holds one or more packets. Packet i holds the bytes
 * [i * packetSize, i * packetSize + length) of the file; there are ceil(fileSize / packetSize).
 * Packets of another transfer, out of range or already received are skipped.
 *
 * Callbacks on the FileTransfer object (by name, as the real library calls them):
 *  - onReceptionProgress(float received / total, boolean recovering): after each new packet;
 *    recovering once the packets come from a retransmission (engine packets, or datagrams after a
 *    loss was reported);
 *  - onReceptionPacketRangeLost(long first, long last): each run of missing packets, when the last
 *    packet has come or the datagrams pause for 500 ms with packets missing, and on
 *    verifyPendingPacketsJni;
 *  - onReceptionFinish(boolean): once every packet is written; true, the value the app's
 *    FileTransferController reads as success (it unpacks the file then).
 * A session destroyed from inside a callback (FileTransfer's onReceptionFinish cancels it) is freed
 * when the callback returns.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <arpa/inet.h>
#include <errno.h>
#include <fcntl.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

typedef struct {
    JavaVM *vm;
    jobject owner;      /* global ref to the FileTransfer object */
    jmethodID onProgress, onLost, onFinish;
} Transfer;

typedef struct {
    Transfer *transfer;
    pthread_mutex_t lock;
    int started, finished, destroyed, busy, recovering;
    uint32_t id;
    int fd;
    int64_t fileSize;
    int32_t packetSize;
    uint32_t total, received, highest;
    unsigned char *have;
    /* multicast */
    int sock, thread_running;
    pthread_t thread;
} Session;

static char *bytes(JNIEnv *env, jbyteArray a) {
    if (a == NULL) return NULL;
    jsize n = (*env)->GetArrayLength(env, a);
    char *s = malloc((size_t) n + 1);
    if (s == NULL) return NULL;
    (*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *) s);
    s[n] = 0;
    return s;
}

static uint32_t le32(const unsigned char *p) {
    return (uint32_t) p[0] | ((uint32_t) p[1] << 8) | ((uint32_t) p[2] << 16) | ((uint32_t) p[3] << 24);
}

static JNIEnv *env_of(Transfer *t, int *attached) {
    JNIEnv *env = NULL;
    *attached = 0;
    if ((*t->vm)->GetEnv(t->vm, (void **) &env, JNI_VERSION_1_6) == JNI_EDETACHED) {
        if ((*t->vm)->AttachCurrentThread(t->vm, (void **) &env, NULL) != 0) return NULL;
        *attached = 1;
    }
    return env;
}

static void release(Session *s) {
    if (s->fd >= 0) close(s->fd);
    if (s->sock >= 0) close(s->sock);
    free(s->have);
    pthread_mutex_destroy(&s->lock);
    free(s);
}

/* Reports the runs of missing packets; returns how many packets are missing. */
static uint32_t report_lost(JNIEnv *env, Session *s) {
    uint32_t missing = 0, i = 0;
    while (i < s->total) {
        if (s->have[i]) { i++; continue; }
        uint32_t first = i;
        while (i < s->total && !s->have[i]) i++;
        missing += i - first;
        s->recovering = 1;
        (*env)->CallVoidMethod(env, s->transfer->owner, s->transfer->onLost, (jlong) first, (jlong) (i - 1));
        if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
        if (s->destroyed || s->finished) break;   /* the resent packets completed it meanwhile */
    }
    return missing;
}

/* Writes the packets of buf; calls back progress, lost ranges (after the last packet) and the end. */
static int ingest(JNIEnv *env, Session *s, const unsigned char *buf, size_t len, int external) {
    int ok = 1, ended = 0, lastSeen = 0;
    size_t at = 0;
    if (!s->started || s->finished) return 0;
    if (external) s->recovering = 1;
    while (at + 12 <= len) {
        uint32_t id = le32(buf + at), index = le32(buf + at + 4), n = le32(buf + at + 8);
        const unsigned char *payload = buf + at + 12;
        if (n > len - at - 12) { ok = 0; break; }
        at += 12 + (size_t) n;
        if (id != s->id || index >= s->total) { ok = 0; continue; }
        int64_t offset = (int64_t) index * s->packetSize;
        int64_t expect = s->fileSize - offset < s->packetSize ? s->fileSize - offset : s->packetSize;
        if ((int64_t) n != expect) { ok = 0; continue; }
        if (index == s->total - 1) lastSeen = 1;
        if (s->have[index]) continue;
        if (pwrite(s->fd, payload, n, offset) != (ssize_t) n) { ok = 0; continue; }
        s->have[index] = 1;
        s->received++;
        if (index > s->highest) s->highest = index;
        (*env)->CallVoidMethod(env, s->transfer->owner, s->transfer->onProgress,
                               (jfloat) ((double) s->received / s->total), (jboolean) (s->recovering != 0));
        if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
        if (s->destroyed) return ok;
        if (s->received == s->total) { ended = 1; break; }
    }
    if (ended) {
        s->finished = 1;
        fsync(s->fd);
        close(s->fd);
        s->fd = -1;
        (*env)->CallVoidMethod(env, s->transfer->owner, s->transfer->onFinish, (jboolean) JNI_TRUE);
        if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    } else if (lastSeen && !external && !s->destroyed) {
        report_lost(env, s);
    }
    return ok;
}

/* Runs work on the session unless it is destroyed; frees it when it was destroyed meanwhile. */
static int enter(Session *s) {
    pthread_mutex_lock(&s->lock);
    if (s->destroyed) { pthread_mutex_unlock(&s->lock); return 0; }
    s->busy++;
    return 1;
}

static void leave(Session *s) {
    int free_it = --s->busy == 0 && s->destroyed && !s->thread_running;
    pthread_mutex_unlock(&s->lock);
    if (free_it) release(s);
}

static void *receive_loop(void *arg) {
    Session *s = arg;
    int attached;
    JNIEnv *env = env_of(s->transfer, &attached);
    unsigned char buf[65536];
    int idle = 0;
    for (;;) {
        ssize_t n = recv(s->sock, buf, sizeof buf, 0);
        pthread_mutex_lock(&s->lock);
        int stop = s->destroyed || s->finished;
        pthread_mutex_unlock(&s->lock);
        if (stop || env == NULL) break;
        if (n < 0 && (errno == EAGAIN || errno == EWOULDBLOCK || errno == EINTR)) {
            /* a pause of 500 ms with packets missing: ask for them once per pause */
            if (++idle == 5 && s->received > 0 && enter(s)) {
                if (!s->finished) report_lost(env, s);
                leave(s);
            }
            continue;
        }
        if (n <= 0) break;
        idle = 0;
        if (enter(s)) {
            ingest(env, s, buf, (size_t) n, 0);
            leave(s);
        }
    }
    if (attached) (*s->transfer->vm)->DetachCurrentThread(s->transfer->vm);
    pthread_mutex_lock(&s->lock);
    s->thread_running = 0;
    int free_it = s->destroyed && s->busy == 0;
    pthread_mutex_unlock(&s->lock);
    if (free_it) release(s);
    return NULL;
}

static int open_output(JNIEnv *env, Session *s, jlong id, jbyteArray outputPath, jlong fileSize, jint packetSize) {
    char *path = bytes(env, outputPath);
    if (path == NULL || s->started || fileSize <= 0 || packetSize <= 0) { free(path); return 0; }
    s->fd = open(path, O_RDWR | O_CREAT | O_TRUNC, 0600);
    free(path);
    if (s->fd < 0) return 0;
    if (ftruncate(s->fd, (off_t) fileSize) != 0) { close(s->fd); s->fd = -1; return 0; }
    s->id = (uint32_t) id;
    s->fileSize = fileSize;
    s->packetSize = packetSize;
    s->total = (uint32_t) ((fileSize + packetSize - 1) / packetSize);
    s->have = calloc(s->total, 1);
    if (s->have == NULL) { close(s->fd); s->fd = -1; return 0; }
    s->started = 1;
    return 1;
}

JNIEXPORT jlong JNICALL
Java_tv_ip_irm_filetransfer_FileTransfer_createIrmFileTransferJni(JNIEnv *env, jobject self) {
    Transfer *t = calloc(1, sizeof(Transfer));
    if (t == NULL) return 0;
    (*env)->GetJavaVM(env, &t->vm);
    t->owner = (*env)->NewGlobalRef(env, self);
    jclass c = (*env)->GetObjectClass(env, self);
    t->onProgress = (*env)->GetMethodID(env, c, "onReceptionProgress", "(FZ)V");
    t->onLost = (*env)->GetMethodID(env, c, "onReceptionPacketRangeLost", "(JJ)V");
    t->onFinish = (*env)->GetMethodID(env, c, "onReceptionFinish", "(Z)V");
    if (t->onProgress == NULL || t->onLost == NULL || t->onFinish == NULL) {
        (*env)->ExceptionClear(env);
        (*env)->DeleteGlobalRef(env, t->owner);
        free(t);
        return 0;
    }
    return (jlong) (intptr_t) t;
}

JNIEXPORT jlong JNICALL
Java_tv_ip_irm_filetransfer_FileTransfer_createReceptionSessionJni(JNIEnv *env, jobject self, jlong transfer) {
    if (transfer == 0) return 0;
    Session *s = calloc(1, sizeof(Session));
    if (s == NULL) return 0;
    s->transfer = (Transfer *) (intptr_t) transfer;
    s->fd = -1;
    s->sock = -1;
    pthread_mutexattr_t attr;
    pthread_mutexattr_init(&attr);
    pthread_mutexattr_settype(&attr, PTHREAD_MUTEX_RECURSIVE);   /* callbacks may destroy the session */
    pthread_mutex_init(&s->lock, &attr);
    pthread_mutexattr_destroy(&attr);
    return (jlong) (intptr_t) s;
}

JNIEXPORT void JNICALL
Java_tv_ip_irm_filetransfer_FileTransfer_destroyReceptionSessionJni(JNIEnv *env, jobject self, jlong transfer,
                                                                     jlong session) {
    Session *s = (Session *) (intptr_t) session;
    if (s == NULL) return;
    pthread_mutex_lock(&s->lock);
    if (s->destroyed) { pthread_mutex_unlock(&s->lock); return; }
    s->destroyed = 1;
    int running = s->thread_running;
    if (s->sock >= 0) shutdown(s->sock, SHUT_RDWR);
    int free_now = s->busy == 0 && !running;
    pthread_mutex_unlock(&s->lock);
    /* a running loop sees the flag within 100 ms, ends and frees the session */
    if (running) pthread_detach(s->thread);
    if (free_now) release(s);
}

JNIEXPORT jboolean JNICALL
Java_tv_ip_irm_filetransfer_FileTransfer_saveExternalPacketsJni(JNIEnv *env, jobject self, jlong session,
                                                                jbyteArray packets, jint length) {
    Session *s = (Session *) (intptr_t) session;
    if (s == NULL || packets == NULL || length < 0 || length > (*env)->GetArrayLength(env, packets)) return JNI_FALSE;
    jbyte *data = (*env)->GetByteArrayElements(env, packets, NULL);
    if (data == NULL) return JNI_FALSE;
    int ok = 0;
    if (enter(s)) {
        ok = ingest(env, s, (const unsigned char *) data, (size_t) length, 1);
        leave(s);
    }
    (*env)->ReleaseByteArrayElements(env, packets, data, JNI_ABORT);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_tv_ip_irm_filetransfer_FileTransfer_startUnicastReceptionJni(JNIEnv *env, jobject self, jlong session, jlong id,
                                                                  jbyteArray outputPath, jlong fileSize,
                                                                  jint packetSize) {
    Session *s = (Session *) (intptr_t) session;
    if (s == NULL || !enter(s)) return JNI_FALSE;
    int ok = open_output(env, s, id, outputPath, fileSize, packetSize);
    leave(s);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_tv_ip_irm_filetransfer_FileTransfer_startMulticastReceptionJni(JNIEnv *env, jobject self, jlong session, jlong id,
                                                                    jbyteArray address, jint port,
                                                                    jbyteArray sourceAddress, jint mode,
                                                                    jbyteArray outputPath, jlong fileSize,
                                                                    jint packetSize) {
    Session *s = (Session *) (intptr_t) session;
    if (s == NULL || port <= 0 || port > 65535 || !enter(s)) return JNI_FALSE;
    char *group = bytes(env, address);
    int ok = group != NULL && open_output(env, s, id, outputPath, fileSize, packetSize);
    if (ok) {
        struct in_addr g;
        ok = inet_aton(group, &g) != 0;
        int sock = ok ? socket(AF_INET, SOCK_DGRAM, 0) : -1;
        if (sock >= 0) {
            int one = 1;
            struct timeval tv = {0, 100000};
            struct sockaddr_in a;
            memset(&a, 0, sizeof a);
            a.sin_family = AF_INET;
            a.sin_port = htons((uint16_t) port);
            a.sin_addr.s_addr = htonl(INADDR_ANY);
            setsockopt(sock, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
            setsockopt(sock, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
            ok = bind(sock, (struct sockaddr *) &a, sizeof a) == 0;
            if (ok && IN_MULTICAST(ntohl(g.s_addr))) {
                struct ip_mreq m;
                m.imr_multiaddr = g;
                m.imr_interface.s_addr = htonl(INADDR_ANY);
                setsockopt(sock, IPPROTO_IP, IP_ADD_MEMBERSHIP, &m, sizeof m);   /* datagrams sent to the port still come */
            }
            if (ok) {
                s->sock = sock;
                s->thread_running = 1;
                if (pthread_create(&s->thread, NULL, receive_loop, s) != 0) {
                    s->thread_running = 0;
                    ok = 0;
                }
            }
            if (!ok) { close(sock); s->sock = -1; }
        } else {
            ok = 0;
        }
        if (!ok) { s->started = 0; close(s->fd); s->fd = -1; free(s->have); s->have = NULL; }
    }
    free(group);
    leave(s);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_tv_ip_irm_filetransfer_FileTransfer_verifyPendingPacketsJni(JNIEnv *env, jobject self, jlong session) {
    Session *s = (Session *) (intptr_t) session;
    if (s == NULL || !enter(s)) return JNI_FALSE;
    int ok = s->started && (s->finished || report_lost(env, s) == 0);
    leave(s);
    return ok ? JNI_TRUE : JNI_FALSE;
}
