/*
 * Stand-in for libhydra and the Hydra server, neither of which can be had here. It implements the
 * natives that HydraJNIProxy calls, synchronously on the caller's thread, and plays an in-process
 * server that signs users in and echoes each RPC back, then pushes it to the user and to every
 * subscribed group. Written from the Java callers; it is not the real library.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define FN(name) JNICALL Java_com_renvaza__1internal_HydraJNIProxy_##name
#define MAX_GROUPS 64

enum { Unavailable, Connecting, Anonymous, LoggingIn, LogedIn };
enum { Disconnected, ConnConnecting, Connected };

static jobject delegate, listener, logger;
static int state = Unavailable, connection = Disconnected;
static jlong instance_count, instance_id, user_id, rpc_count, last_accept_ts;
static char *str_groups[MAX_GROUPS];
static jlong digit_groups[MAX_GROUPS];
static int str_count, digit_count;

static jlong now_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_REALTIME, &t);
    return (jlong)t.tv_sec * 1000 + t.tv_nsec / 1000000;
}

static void keep(JNIEnv *env, jobject *slot, jobject obj) {
    if (*slot) (*env)->DeleteGlobalRef(env, *slot);
    *slot = obj ? (*env)->NewGlobalRef(env, obj) : NULL;
}

static jmethodID method(JNIEnv *env, jobject obj, const char *name, const char *sig) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID id = (*env)->GetMethodID(env, cls, name, sig);
    (*env)->DeleteLocalRef(env, cls);
    return id;
}

/* Calls a void method; nonzero when a Java exception is pending afterwards. */
static int call(JNIEnv *env, jobject obj, const char *name, const char *sig, ...) {
    if (!obj) return 0;
    jmethodID id = method(env, obj, name, sig);
    if (!id) return 1;
    va_list args;
    va_start(args, sig);
    (*env)->CallVoidMethodV(env, obj, id, args);
    va_end(args);
    return (*env)->ExceptionCheck(env);
}

/* Calls a getter that returns an object; NULL for a NULL receiver. */
static jobject get(JNIEnv *env, jobject obj, const char *name, const char *sig) {
    if (!obj) return NULL;
    jmethodID id = method(env, obj, name, sig);
    return id ? (*env)->CallObjectMethod(env, obj, id) : NULL;
}

/* Copies a Java string into buf, "(none)" for null. */
static const char *utf(JNIEnv *env, jstring s, char *buf, size_t size) {
    const char *text = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    snprintf(buf, size, "%s", text ? text : "(none)");
    if (text) (*env)->ReleaseStringUTFChars(env, s, text);
    return buf;
}

static int log_to_app(JNIEnv *env, int level, const char *format, ...) {
    char text[256];
    va_list args;
    va_start(args, format);
    vsnprintf(text, sizeof text, format, args);
    va_end(args);
    return call(env, logger, "log", "(ILjava/lang/String;)V", level, (*env)->NewStringUTF(env, text));
}

static int set_state(JNIEnv *env, int next) {
    int old = state;
    if (old == next) return 0;
    state = next;
    return log_to_app(env, 2, "state %d -> %d", old, next)
        || call(env, delegate, "onStateChange", "(II)V", old, next);
}

static int set_connection(JNIEnv *env, int next) {
    connection = next;
    return call(env, delegate, "onConnectionChange", "(I)V", next);
}

static void complete(JNIEnv *env, jobject completion, int code, const char *info) {
    if (code != 200 && log_to_app(env, 3, "refused with %d: %s", code, info)) return;
    call(env, completion, "onComplete", "(ILjava/lang/String;)V", code, (*env)->NewStringUTF(env, info));
}

static jint start(JNIEnv *env, const char *server) {
    instance_id = ++instance_count;
    if (log_to_app(env, 2, "instance %lld connects to %s", (long long)instance_id, server)) return -1;
    if (set_connection(env, ConnConnecting) || set_state(env, Connecting)) return -1;
    if (set_connection(env, Connected) || set_state(env, Anonymous)) return -1;
    return 0;
}

JNIEXPORT void FN(jniAddDelegate)(JNIEnv *env, jclass cls, jobject d) { keep(env, &delegate, d); }
JNIEXPORT void FN(addHydraListener)(JNIEnv *env, jclass cls, jobject l) { keep(env, &listener, l); }
JNIEXPORT void FN(setLogger)(JNIEnv *env, jclass cls, jobject l) { keep(env, &logger, l); }

JNIEXPORT jint FN(jniInit)(JNIEnv *env, jclass cls, jlong appId, jstring appVersion) {
    jclass hydra = (*env)->FindClass(env, "com/renvaza/Hydra");
    if (!hydra) return -1;
    jstring ip = (*env)->GetStaticObjectField(env, hydra,
        (*env)->GetStaticFieldID(env, hydra, "lbsServerIP", "Ljava/lang/String;"));
    char text[100], server[128];
    snprintf(server, sizeof server, "LBS server %s", utf(env, ip, text, sizeof text));
    return start(env, server);
}

JNIEXPORT jint FN(jniInitWithTest)(JNIEnv *env, jclass cls, jlong appId, jstring appVersion,
        jstring ip, jshort port, jstring mruIp, jshort mruPort, jint mruType,
        jstring ltimeIp, jshort ltimePort, jint ltimeType) {
    char text[100], server[128];
    snprintf(server, sizeof server, "%s:%d", utf(env, ip, text, sizeof text), (unsigned short)port);
    return start(env, server);
}

JNIEXPORT jint FN(jniDeinit)(JNIEnv *env, jclass cls) {
    user_id = 0;
    if (set_state(env, Unavailable)) return -1;
    set_connection(env, Disconnected);
    return 0;
}

JNIEXPORT void FN(jniLogin)(JNIEnv *env, jclass cls, jlong uid, jobject token, jobject completion) {
    if (connection != Connected) {
        complete(env, completion, 503, "not connected");
        return;
    }
    if (state == LogedIn && call(env, delegate, "onKickoff", "(ILjava/lang/String;)V", 1,
            (*env)->NewStringUTF(env, "signed in again"))) return;
    if (set_state(env, LoggingIn)) return;
    user_id = uid;
    if (set_state(env, LogedIn)) return;
    complete(env, completion, 200, "OK");
}

JNIEXPORT void FN(jniLogout)(JNIEnv *env, jclass cls) {
    if (state != LogedIn) return;
    user_id = 0;
    set_state(env, Anonymous);
}

JNIEXPORT void FN(jniRefreshToken)(JNIEnv *env, jclass cls, jobject token, jobject completion) {
    if (state != LogedIn) {
        complete(env, completion, 401, "not signed in");
        return;
    }
    if (call(env, delegate, "onTokenEvent", "(JILjava/lang/String;)V", now_ms(), 0,
            (*env)->NewStringUTF(env, "token refreshed"))) return;
    complete(env, completion, 200, "OK");
}

JNIEXPORT jlong FN(jniRPC)(JNIEnv *env, jclass cls, jobject serviceId, jobject message, jobject completion) {
    const char *rpc_sig = "(JILjava/lang/String;Ljava/lang/String;Ljava/util/HashMap;Ljava/lang/String;[B)V";
    jlong request = ++rpc_count;
    if (state != LogedIn) {
        if (!log_to_app(env, 3, "rpc %lld refused with 401: not signed in", (long long)request))
            call(env, completion, "onRPCComplete", rpc_sig, (jlong)0, 401,
                (*env)->NewStringUTF(env, "not signed in"), NULL, NULL, NULL, NULL);
        return request;
    }
    jlong ts = last_accept_ts = now_ms();
    jobject src = get(env, serviceId, "getId", "()Ljava/lang/String;");
    jobject tag = get(env, message, "getTag", "()Ljava/lang/String;");
    jobject meta = get(env, message, "getMeta", "()Ljava/util/HashMap;");
    jobject data = get(env, message, "getData", "()Lcom/renvaza/Data;");
    jobject key = get(env, data, "getKey", "()Ljava/lang/String;");
    jobject value = get(env, data, "getValue", "()[B");
    if ((*env)->ExceptionCheck(env)) return request;
    if (call(env, completion, "onRPCComplete", rpc_sig, ts, 200, (*env)->NewStringUTF(env, "OK"),
            tag, meta, key, value)) return request;
    if (call(env, listener, "onRecv",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/util/HashMap;Ljava/lang/String;[B)V",
            src, tag, meta, key, value)) return request;
    for (int i = 0; i < str_count; i++) {
        if (call(env, listener, "onRecv",
                "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/util/HashMap;Ljava/lang/String;[B)V",
                src, (*env)->NewStringUTF(env, str_groups[i]), tag, meta, key, value)) return request;
    }
    for (int i = 0; i < digit_count; i++) {
        char group[24];
        snprintf(group, sizeof group, "%lld", (long long)digit_groups[i]);
        if (call(env, listener, "onRecv",
                "(Ljava/lang/String;Ljava/lang/String;JJLjava/lang/String;Ljava/util/HashMap;Ljava/lang/String;[B)V",
                src, (*env)->NewStringUTF(env, group), ts, ts, tag, meta, key, value)) return request;
    }
    return request;
}

/* Walks a java.util.List, handing each element to visit; stops when a Java exception is pending. */
static void each(JNIEnv *env, jobject list, void (*visit)(JNIEnv *, jobject)) {
    if (!list) return;
    jclass cls = (*env)->GetObjectClass(env, list);
    jmethodID size = (*env)->GetMethodID(env, cls, "size", "()I");
    jmethodID at = (*env)->GetMethodID(env, cls, "get", "(I)Ljava/lang/Object;");
    jint n = (*env)->CallIntMethod(env, list, size);
    for (jint i = 0; i < n && !(*env)->ExceptionCheck(env); i++) {
        jobject item = (*env)->CallObjectMethod(env, list, at, i);
        if ((*env)->ExceptionCheck(env)) return;
        visit(env, item);
        (*env)->DeleteLocalRef(env, item);
    }
}

static int find_str(const char *group) {
    for (int i = 0; i < str_count; i++)
        if (!strcmp(str_groups[i], group)) return i;
    return -1;
}

static void sub_str(JNIEnv *env, jobject item) {
    char group[128];
    if (find_str(utf(env, item, group, sizeof group)) < 0 && str_count < MAX_GROUPS)
        str_groups[str_count++] = strdup(group);
}

static void unsub_str(JNIEnv *env, jobject item) {
    char group[128];
    int i = find_str(utf(env, item, group, sizeof group));
    if (i >= 0) {
        free(str_groups[i]);
        str_groups[i] = str_groups[--str_count];
    }
}

static int find_digit(jlong id) {
    for (int i = 0; i < digit_count; i++)
        if (digit_groups[i] == id) return i;
    return -1;
}

static jlong digit_id(JNIEnv *env, jobject item) {
    return (*env)->CallLongMethod(env, item, method(env, item, "getId", "()J"));
}

static void sub_digit(JNIEnv *env, jobject item) {
    jlong id = digit_id(env, item);
    if (find_digit(id) < 0 && digit_count < MAX_GROUPS) digit_groups[digit_count++] = id;
}

static void unsub_digit(JNIEnv *env, jobject item) {
    int i = find_digit(digit_id(env, item));
    if (i >= 0) digit_groups[i] = digit_groups[--digit_count];
}

JNIEXPORT void FN(jniSubscribe)(JNIEnv *env, jclass cls, jobject groups) { each(env, groups, sub_str); }
JNIEXPORT void FN(jniUnsubscribe)(JNIEnv *env, jclass cls, jobject groups) { each(env, groups, unsub_str); }
JNIEXPORT void FN(jniSubscribeDGroups)(JNIEnv *env, jclass cls, jobject groups) { each(env, groups, sub_digit); }
JNIEXPORT void FN(jniUnsubscribeDGroups)(JNIEnv *env, jclass cls, jobject groups) { each(env, groups, unsub_digit); }

JNIEXPORT jlong FN(getSyncedTimestamp)(JNIEnv *env, jclass cls) { return now_ms(); }
JNIEXPORT jlong FN(getLastServerAcceptTs)(JNIEnv *env, jclass cls) { return last_accept_ts; }
JNIEXPORT jlong FN(getUserId)(JNIEnv *env, jclass cls) { return user_id; }
JNIEXPORT jlong FN(getInstanceId)(JNIEnv *env, jclass cls) { return instance_id; }
