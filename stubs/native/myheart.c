/*
 * Stand-in for the native engine library libmyheart-* (device, renderer and realtime-server
 * client), built for the host by build/native.sh and loaded by MyHeartJni's own
 * System.loadLibrary call. It is not part of the app's main code and holds no engine of its own.
 *
 * Every native method of tv.ip.myheart.core.MyEngine is exported under its JNI name and forwards
 * the call, unchanged and with the calling MyEngine object first, to the static method of the
 * same name in tv.ip.myheart.stub.EngineStub (stubs/java), where the state lives (sessions,
 * channels, users, modes, messages, media routing) and which answers through MyHeartEngine's
 * callbacks, as the engine does.
 *
 * The class and its method IDs are looked up once in JNI_OnLoad: FindClass there uses the class
 * loader that loads this library (the app's, Robolectric's sandbox loader under tests), while
 * FindClass on a thread started from native code would fall back to the system loader. The
 * global reference and the method IDs are valid on every thread.
 */
#include <jni.h>
#include <stdio.h>

#define STUB_CLASS "tv/ip/myheart/stub/EngineStub"

enum {
    M_nativeInitialize,
    M_nativeStartOffline,
    M_nativeStart,
    M_nativeStop,
    M_stopAudioEngine,
    M_nativeTerminate,
    M_setVolume,
    M_unmuteAudioEngine,
    M_muteAudioEngine,
    M_pauseAudioEngine,
    M_resumeAudioEngine,
    M_requestEnterChannel,
    M_requestLeaveChannel,
    M_requestCloseChannel,
    M_requestChannelList,
    M_requestChannelInfo,
    M_requestSetUserMode,
    M_requestKick,
    M_requestSetChannelTopic,
    M_requestSetChannelMode,
    M_requestChannelBanList,
    M_requestChannelGetChatMuteUsers,
    M_requestChannelSetChatMuteUsers,
    M_requestAddImUser,
    M_requestDelImUser,
    M_requestChannelModes,
    M_requestCheckOnlineUsers,
    M_requestUserList,
    M_requestMediaState,
    M_requestFileTransferPkts,
    M_requestFileTransferRcv,
    M_requestRxQuality,
    M_requestSelectMediaIdRxSet,
    M_requestSelectMediaIdRxAll,
    M_requestSetAudioRx,
    M_requestSetVideoRx,
    M_requestTransmissionWithTarget,
    M_requestSelectMediaIdRx,
    M_startTx,
    M_sendPublicMessage,
    M_sendPrivateMessage,
    M_startAudioEngine,
    M_setVideoCodecVP9,
    M_setMaxPktSize,
    M_getMaxPktSize,
    M_configVideoTx,
    M_configAudioTx,
    M_setAudioFormat,
    M_stopTx,
    M_isRunningTx,
    M_profileBitrate,
    M_profileVideoFps,
    M_isAudioEngineInitialized,
    M_setRealtimeMode,
    M_setRealtimeModeAuto,
    M_setJitterAuto,
    M_selectProfile,
    M_selectedProfile,
    M_currentProfile,
    M_profileExist,
    M_stats,
    M_onAudioCaptured,
    M_onVideoTxCaptured,
    M_onVideoTxCapturedH264,
    M_onVideoTxCapturedH265,
    M_setMaskVoicePreset,
    M_setMicGain,
    M_setAutoProfileReduction,
    M_setExternalDecoderVP9,
    M_setExternalDecoderH264,
    M_setExternalDecoderH265,
    M_nativeNotifyNetworkChanged,
    M_COUNT
};

static const struct { const char *name, *sig; } k_methods[M_COUNT] = {
    { "nativeInitialize", "(Ljava/lang/Object;Ljava/lang/Object;)J" },
    { "nativeStartOffline", "(Ljava/lang/Object;)Z" },
    { "nativeStart", "(Ljava/lang/Object;Ljava/lang/String;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;IIIZZLjava/lang/String;ZZ)Z" },
    { "nativeStop", "(Ljava/lang/Object;)I" },
    { "stopAudioEngine", "(Ljava/lang/Object;)Z" },
    { "nativeTerminate", "(Ljava/lang/Object;)V" },
    { "setVolume", "(Ljava/lang/Object;DJ)Z" },
    { "unmuteAudioEngine", "(Ljava/lang/Object;)Z" },
    { "muteAudioEngine", "(Ljava/lang/Object;)Z" },
    { "pauseAudioEngine", "(Ljava/lang/Object;)Z" },
    { "resumeAudioEngine", "(Ljava/lang/Object;)Z" },
    { "requestEnterChannel", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZZ)Z" },
    { "requestLeaveChannel", "(Ljava/lang/Object;)Z" },
    { "requestCloseChannel", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;)Z" },
    { "requestChannelList", "(Ljava/lang/Object;Ljava/lang/String;)Z" },
    { "requestChannelInfo", "(Ljava/lang/Object;Ljava/lang/String;)Z" },
    { "requestSetUserMode", "(Ljava/lang/Object;Ljava/lang/String;)Z" },
    { "requestKick", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;)Z" },
    { "requestSetChannelTopic", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;)Z" },
    { "requestSetChannelMode", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z" },
    { "requestChannelBanList", "(Ljava/lang/Object;Ljava/lang/String;)Z" },
    { "requestChannelGetChatMuteUsers", "(Ljava/lang/Object;Ljava/lang/String;)Z" },
    { "requestChannelSetChatMuteUsers", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Z)Z" },
    { "requestAddImUser", "(Ljava/lang/Object;Ljava/lang/String;)Z" },
    { "requestDelImUser", "(Ljava/lang/Object;Ljava/lang/String;)Z" },
    { "requestChannelModes", "(Ljava/lang/Object;)Z" },
    { "requestCheckOnlineUsers", "(Ljava/lang/Object;[Ljava/lang/String;)Z" },
    { "requestUserList", "(Ljava/lang/Object;Ljava/lang/String;)Z" },
    { "requestMediaState", "(Ljava/lang/Object;)Z" },
    { "requestFileTransferPkts", "(Ljava/lang/Object;III)Z" },
    { "requestFileTransferRcv", "(Ljava/lang/Object;Z)Z" },
    { "requestRxQuality", "(Ljava/lang/Object;I)Z" },
    { "requestSelectMediaIdRxSet", "(Ljava/lang/Object;[IZZ)Z" },
    { "requestSelectMediaIdRxAll", "(Ljava/lang/Object;)Z" },
    { "requestSetAudioRx", "(Ljava/lang/Object;Z)Z" },
    { "requestSetVideoRx", "(Ljava/lang/Object;Z)Z" },
    { "requestTransmissionWithTarget", "(Ljava/lang/Object;Ljava/lang/String;ZZ)Z" },
    { "requestSelectMediaIdRx", "(Ljava/lang/Object;I)Z" },
    { "startTx", "(Ljava/lang/Object;)V" },
    { "sendPublicMessage", "(Ljava/lang/Object;[BZ)Z" },
    { "sendPrivateMessage", "(Ljava/lang/Object;[BLjava/lang/String;Z)Z" },
    { "startAudioEngine", "(Ljava/lang/Object;IIIIIZ)Z" },
    { "setVideoCodecVP9", "(Ljava/lang/Object;Z)V" },
    { "setMaxPktSize", "(Ljava/lang/Object;I)V" },
    { "getMaxPktSize", "(Ljava/lang/Object;)I" },
    { "configVideoTx", "(Ljava/lang/Object;IIII)V" },
    { "configAudioTx", "(Ljava/lang/Object;I)V" },
    { "setAudioFormat", "(Ljava/lang/Object;II)V" },
    { "stopTx", "(Ljava/lang/Object;)V" },
    { "isRunningTx", "(Ljava/lang/Object;)Z" },
    { "profileBitrate", "(Ljava/lang/Object;I)I" },
    { "profileVideoFps", "(Ljava/lang/Object;I)I" },
    { "isAudioEngineInitialized", "(Ljava/lang/Object;)Z" },
    { "setRealtimeMode", "(Ljava/lang/Object;Z)V" },
    { "setRealtimeModeAuto", "(Ljava/lang/Object;)V" },
    { "setJitterAuto", "(Ljava/lang/Object;)V" },
    { "selectProfile", "(Ljava/lang/Object;I)Z" },
    { "selectedProfile", "(Ljava/lang/Object;)I" },
    { "currentProfile", "(Ljava/lang/Object;)I" },
    { "profileExist", "(Ljava/lang/Object;I)Z" },
    { "stats", "(Ljava/lang/Object;)Ljava/lang/String;" },
    { "onAudioCaptured", "(Ljava/lang/Object;[BIIII)V" },
    { "onVideoTxCaptured", "(Ljava/lang/Object;[BIIIIII)V" },
    { "onVideoTxCapturedH264", "(Ljava/lang/Object;[BIZ)V" },
    { "onVideoTxCapturedH265", "(Ljava/lang/Object;[BIZ)V" },
    { "setMaskVoicePreset", "(Ljava/lang/Object;I)V" },
    { "setMicGain", "(Ljava/lang/Object;D)V" },
    { "setAutoProfileReduction", "(Ljava/lang/Object;ZD)V" },
    { "setExternalDecoderVP9", "(Ljava/lang/Object;Z)V" },
    { "setExternalDecoderH264", "(Ljava/lang/Object;Z)V" },
    { "setExternalDecoderH265", "(Ljava/lang/Object;Z)V" },
    { "nativeNotifyNetworkChanged", "(Ljava/lang/Object;)V" },
};

static jclass g_stub;
static jmethodID g_mid[M_COUNT];
static int g_warned;

/* JNI_OnLoad could not reach the stand-in class: the call answers 0/false/null. */
static int stub_ready(JNIEnv *env, int m)
{
    (void) env;
    if (g_stub != NULL && g_mid[m] != NULL)
        return 1;
    if (!g_warned) {
        g_warned = 1;
        fprintf(stderr, "myheart stand-in: %s or its method %s%s is not loaded\n",
                STUB_CLASS, k_methods[m].name, k_methods[m].sig);
    }
    return 0;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    JNIEnv *env;
    jclass cls;
    int i;
    (void) reserved;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK)
        return JNI_ERR;
    cls = (*env)->FindClass(env, STUB_CLASS);
    if (cls == NULL) {
        (*env)->ExceptionClear(env);
        fprintf(stderr, "myheart stand-in: class %s not found\n", STUB_CLASS);
        return JNI_VERSION_1_6;
    }
    for (i = 0; i < M_COUNT; i++) {
        g_mid[i] = (*env)->GetStaticMethodID(env, cls, k_methods[i].name, k_methods[i].sig);
        if (g_mid[i] == NULL) {
            (*env)->ExceptionClear(env);
            fprintf(stderr, "myheart stand-in: no static %s%s in %s\n",
                    k_methods[i].name, k_methods[i].sig, STUB_CLASS);
        }
    }
    g_stub = (jclass) (*env)->NewGlobalRef(env, cls);
    (*env)->DeleteLocalRef(env, cls);
    return JNI_VERSION_1_6;
}

/* long nativeInitialize(MyHeartEngine myHeartEngine)  JNI (Ltv/ip/myheart/MyHeartEngine;)J */
JNIEXPORT jlong JNICALL Java_tv_ip_myheart_core_MyEngine_nativeInitialize(JNIEnv *env, jobject thiz, jobject myHeartEngine)
{
    jvalue a[2];
    a[0].l = thiz;
    a[1].l = myHeartEngine;
    if (!stub_ready(env, M_nativeInitialize)) return 0;
    return (*env)->CallStaticLongMethodA(env, g_stub, g_mid[M_nativeInitialize], a);
}

/* boolean nativeStartOffline()  JNI ()Z */
JNIEXPORT jboolean JNICALL Java_tv_ip_myheart_core_MyEngine_nativeStartOffline(JNIEnv *env, jobject thiz)
{
    jvalue a[1];
    a[0].l = thiz;
    if (!stub_ready(env, M_nativeStartOffline)) return 0;
    return (*env)->CallStaticBooleanMethodA(env, g_stub, g_mid[M_nativeStartOffline], a);
}

/* boolean nativeStart(String host, int port, String userName, String password, String channel, int audioProfile, int videoProfile, int bitrate, boolean audioEnabled, boolean videoEnabled, String extra, boolean secure, boolean relay)  JNI (Ljava/lang/String;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;IIIZZLjava/lang/String;ZZ)Z */
JNIEXPORT jboolean JNICALL Java_tv_ip_myheart_core_MyEngine_nativeStart(JNIEnv *env, jobject thiz, jstring host, jint port, jstring userName, jstring password, jstring channel, jint audioProfile, jint videoProfile, jint bitrate, jboolean audioEnabled, jboolean videoEnabled, jstring extra, jboolean secure, jboolean relay)
{
    jvalue a[14];
    a[0].l = thiz;
    a[1].l = host;
    a[2].i = port;
    a[3].l = userName;
    a[4].l = password;
    a[5].l = channel;
    a[6].i = audioProfile;
    a[7].i = videoProfile;
    a[8].i = bitrate;
    a[9].z = audioEnabled;
    a[10].z = videoEnabled;
    a[11].l = extra;
    a[12].z = secure;
    a[13].z = relay;
    if (!stub_ready(env, M_nativeStart)) return 0;
    return (*env)->CallStaticBooleanMethodA(env, g_stub, g_mid[M_nativeStart], a);
}

/* int nativeStop()  JNI ()I */
JNIEXPORT jint JNICALL Java_tv_ip_myheart_core_MyEngine_nativeStop(JNIEnv *env, jobject thiz)
{
    jvalue a[1];
    a[0].l = thiz;
    if (!stub_ready(env, M_nativeStop)) return 0;
    return (*env)->CallStaticIntMethodA(env, g_stub, g_mid[M_nativeStop], a);
}

/* boolean stopAudioEngine()  JNI ()Z */
JNIEXPORT jboolean JNICALL Java_tv_ip_myheart_core_MyEngine_stopAudioEngine(JNIEnv *env, jobject thiz)
{
    jvalue a[1];
    a[0].l = thiz;
    if (!stub_ready(env, M_stopAudioEngine)) return 0;
    return (*env)->CallStaticBooleanMethodA(env, g_stub, g_mid[M_stopAudioEngine], a);
}

/* void nativeTerminate()  JNI ()V */
JNIEXPORT void JNICALL Java_tv_ip_myheart_core_MyEngine_nativeTerminate(JNIEnv *env, jobject thiz)
{
    jvalue a[1];
    a[0].l = thiz;
    if (stub_ready(env, M_nativeTerminate)) (*env)->CallStaticVoidMethodA(env, g_stub, g_mid[M_nativeTerminate], a);
}

/* boolean setVolume(double level, long period_millisecond)  JNI (DJ)Z */
JNIEXPORT jboolean JNICALL Java_tv_ip_myheart_core_MyEngine_setVolume(JNIEnv *env, jobject thiz, jdouble level, jlong period_millisecond)
{
    jvalue a[3];
    a[0].l = thiz;
    a[1].d = level;
    a[2].j = period_millisecond;
    if (!stub_ready(env, M_setVolume)) return 0;
    return (*env)->CallStaticBooleanMethodA(env, g_stub, g_mid[M_setVolume], a);
}

/* boolean unmuteAudioEngine()  JNI ()Z */
JNIEXPORT jboolean JNICALL Java_tv_ip_myheart_core_MyEngine_unmuteAudioEngine(JNIEnv *env, jobject thiz)
{
    jvalue a[1];
    a[0].l = thiz;
    if (!stub_ready(env, M_unmuteAudioEngine)) return 0;
    return (*env)->CallStaticBooleanMethodA(env, g_stub, g_mid[M_unmuteAudioEngine], a);
}

/* boolean muteAudioEngine()  JNI ()Z */
JNIEXPORT jboolean JNICALL Java_tv_ip_myheart_core_MyEngine_muteAudioEngine(JNIEnv *env, jobject thiz)
{
    jvalue a[1];
    a[0].l = thiz;
    if (!stub_ready(env, M_muteAudioEngine)) return 0;
    return (*env)->CallStaticBooleanMethodA(env, g_stub, g_mid[M_muteAudioEngine], a);
}

/* boolean pauseAudioEngine()  JNI ()Z */
JNIEXPORT jboolean JNICALL Java_tv_ip_myheart_core_MyEngine_pauseAudioEngine(JNIEnv *env, jobject thiz)
{
    jvalue a[1];
    a[0].l = thiz;
    if (!stub_ready(env, M_pauseAudioEngine)) return 0;
    return (*env)->CallStaticBooleanMethodA(env, g_stub, g_mid[M_pauseAudioEngine], a);
}

/* boolean resumeAudioEngine()  JNI ()Z */
JNIEXPORT jboolean JNICALL Java_tv_ip_myheart_core_MyEngine_resumeAudioEngine(JNIEnv *env, jobject thiz)
{
    jvalue a[1];
    a[0].l = thiz;
    if (!stub_ready(env, M_resumeAudioEngine)) return 0;
    return (*env)->CallStaticBooleanMethodA(env, g_stub, g_mid[M_resumeAudioEngine], a);
}

/* boolean requestEnterChannel(String channel, String password, String userName, boolean isGhost, boolean autoReenter)  JNI (Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZZ)Z */
JNIEXPORT jboolean JNICALL Java_tv_ip_myheart_core_MyEngine_requestEnterChannel(JNIEnv *env, jobject thiz, jstring channel, jstring password, jstring userName, jboolean isGhost, jboolean autoReenter)
{
    jvalue a[6];
    a[0].l = thiz;
    a[1].l = channel;
    a[2].l = password;
    a[3].l = userName;
    a[4].z = isGhost;
    a[5].z = autoReenter;
    if (!stub_ready(env, M_requestEnterChannel)) return 0;
    return (*env)->CallStaticBooleanMethodA(env, g_stub, g_mid[M_requestEnterChannel], a);
}

/* boolean requestLeaveChannel()  JNI ()Z */
JNIEXPORT jboolean JNICALL Java_tv_ip_myheart_core_MyEngine_requestLeaveChannel(JNIEnv *env, jobject thiz)
{
    jvalue a[1];
    a[0].l = thiz;
    if (!stub_ready(env, M_requestLeaveChannel)) return 0;
    return (*env)->CallStaticBooleanMethodA(env, g_stub, g_mid[M_requestLeaveChannel], a);
}

/* boolean requestCloseChannel(String channelId, String message)  JNI (Ljava/lang/String;Ljava/lang/String;)Z */
JNIEXPORT jboolean JNICALL Java_tv_ip_myheart_core_MyEngine_requestCloseChannel(JNIEnv *env, jobject thiz, jstring channelId, jstring message)
{
    jvalue a[3];
    a[0].l = thiz;
    a[1].l = channelId;
    a[2].l = message;
    if (!stub_ready(env, M_requestCloseChannel)) return 0;
    return (*env)->CallStaticBooleanMethodA(env, g_stub, g_mid[M_requestCloseChannel], a);
}

/* boolean requestChannelList(String type)  JNI (Ljava/lang/String;)Z */
JNIEXPORT jboolean JNICALL Java_tv_ip_myheart_core_MyEngine_requestChannelList(JNIEnv *env, jobject thiz, jstring type)
{
    jvalue a[2];
    a[0].l = thiz;
    a[1].l = type;
    if (!stub_ready(env, M_requestChannelList)) return 0;
    return (*env)->CallStaticBooleanMethodA(env, g_stub, g_mid[M_requestChannelList], a);
}

/* boolean requestChannelInfo(String channel)  JNI (Ljava/lang/String;)Z */
JNIEXPORT jboolean JNICALL Java_tv_ip_myheart_core_MyEngine_requestChannelInfo(JNIEnv *env, jobject thiz, jstring channel)
{
    jvalue a[2];
    a[0].l = thiz;
    a[1].l = channel;
    if (!stub_ready(env, M_requestChannelInfo)) return 0;
    return (*env)->CallStaticBooleanMethodA(env, g_stub, g_mid[M_requestChannelInfo], a);
}

/* boolean requestSetUserMode(String mode)  JNI (Ljava/lang/String;)Z */
JNIEXPORT jboolean JNICALL Java_tv_ip_myheart_core_MyEngine_requestSetUserMode(JNIEnv *env, jobject thiz, jstring mode)
{
    jvalue a[2];
    a[0].l = thiz;
    a[1].l = mode;
    if (!stub_ready(env, M_requestSetUserMode)) return 0;
    return (*env)->CallStaticBooleanMethodA(env, g_stub, g_mid[M_requestSetUserMode], a);
}

/* boolean requestKick(String channel, String userName)  JNI (Ljava/lang/String;Ljava/lang/String;)Z */
JNIEXPORT jboolean JNICALL Java_tv_ip_myheart_core_MyEngine_requestKick(JNIEnv *env, jobject thiz, jstring channel, jstring userName)
{
    jvalue a[3];
    a[0].l = thiz;
    a[1].l = channel;
    a[2].l = userName;
    if (!stub_ready(env, M_requestKick)) return 0;
    return (*env)->CallStaticBooleanMethodA(env, g_stub, g_mid[M_requestKick], a);
}

/* boolean requestSetChannelTopic(String channel, String topic)  JNI (Ljava/lang/String;Ljava/lang/String;)Z */
JNIEXPORT jboolean JNICALL Java_tv_ip_myheart_core_MyEngine_requestSetChannelTopic(JNIEnv *env, jobject thiz, jstring channel, jstring topic)
{
    jvalue a[3];
    a[0].l = thiz;
    a[1].l = channel;
    a[2].l = topic;
    if (!stub_ready(env, M_requestSetChannelTopic)) return 0;
    return (*env)->CallStaticBooleanMethodA(env, g_stub, g_mid[M_requestSetChannelTopic], a);
}

/* boolean requestSetChannelMode(String channel, String mode, String password)  JNI (Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z */
JNIEXPORT jboolean JNICALL Java_tv_ip_myheart_core_MyEngine_requestSetChannelMode(JNIEnv *env, jobject thiz, jstring channel, jstring mode, jstring password)
{
    jvalue a[4];
    a[0].l = thiz;
    a[1].l = channel;
    a[2].l = mode;
    a[3].l = password;
    if (!stub_ready(env, M_requestSetChannelMode)) return 0;
    return (*env)->CallStaticBooleanMethodA(env, g_stub, g_mid[M_requestSetChannelMode], a);
}

/* boolean requestChannelBanList(String channel)  JNI (Ljava/lang/String;)Z */
JNIEXPORT jboolean JNICALL Java_tv_ip_myheart_core_MyEngine_requestChannelBanList(JNIEnv *env, jobject thiz, jstring channel)
{
    jvalue a[2];
    a[0].l = thiz;
    a[1].l = channel;
    if (!stub_ready(env, M_requestChannelBanList)) return 0;
    return (*env)->CallStaticBooleanMethodA(env, g_stub, g_mid[M_requestChannelBanList], a);
}

/* boolean requestChannelGetChatMuteUsers(String channel)  JNI (Ljava/lang/String;)Z */
JNIEXPORT jboolean JNICALL Java_tv_ip_myheart_core_MyEngine_requestChannelGetChatMuteUsers(JNIEnv *env, jobject thiz, jstring channel)
{
    jvalue a[2];
    a[0].l = thiz;
    a[1].l = channel;
    if (!stub_ready(env, M_requestChannelGetChatMuteUsers)) return 0;
    return (*env)->CallStaticBooleanMethodA(env, g_stub, g_mid[M_requestChannelGetChatMuteUsers], a);
}

/* boolean requestChannelSetChatMuteUsers(String channelId, String users, boolean muteStatus)  JNI (Ljava/lang/String;Ljava/lang/String;Z)Z */
JNIEXPORT jboolean JNICALL Java_tv_ip_myheart_core_MyEngine_requestChannelSetChatMuteUsers(JNIEnv *env, jobject thiz, jstring channelId, jstring users, jboolean muteStatus)
{
    jvalue a[4];
    a[0].l = thiz;
    a[1].l = channelId;
    a[2].l = users;
    a[3].z = muteStatus;
    if (!stub_ready(env, M_requestChannelSetChatMuteUsers)) return 0;
    return (*env)->CallStaticBooleanMethodA(env, g_stub, g_mid[M_requestChannelSetChatMuteUsers], a);
}

/* boolean requestAddImUser(String channel)  JNI (Ljava/lang/String;)Z */
JNIEXPORT jboolean JNICALL Java_tv_ip_myheart_core_MyEngine_requestAddImUser(JNIEnv *env, jobject thiz, jstring channel)
{
    jvalue a[2];
    a[0].l = thiz;
    a[1].l = channel;
    if (!stub_ready(env, M_requestAddImUser)) return 0;
    return (*env)->CallStaticBooleanMethodA(env, g_stub, g_mid[M_requestAddImUser], a);
}

/* boolean requestDelImUser(String channel)  JNI (Ljava/lang/String;)Z */
JNIEXPORT jboolean JNICALL Java_tv_ip_myheart_core_MyEngine_requestDelImUser(JNIEnv *env, jobject thiz, jstring channel)
{
    jvalue a[2];
    a[0].l = thiz;
    a[1].l = channel;
    if (!stub_ready(env, M_requestDelImUser)) return 0;
    return (*env)->CallStaticBooleanMethodA(env, g_stub, g_mid[M_requestDelImUser], a);
}

/* boolean requestChannelModes()  JNI ()Z */
JNIEXPORT jboolean JNICALL Java_tv_ip_myheart_core_MyEngine_requestChannelModes(JNIEnv *env, jobject thiz)
{
    jvalue a[1];
    a[0].l = thiz;
    if (!stub_ready(env, M_requestChannelModes)) return 0;
    return (*env)->CallStaticBooleanMethodA(env, g_stub, g_mid[M_requestChannelModes], a);
}

/* boolean requestCheckOnlineUsers(String[] users)  JNI ([Ljava/lang/String;)Z */
JNIEXPORT jboolean JNICALL Java_tv_ip_myheart_core_MyEngine_requestCheckOnlineUsers(JNIEnv *env, jobject thiz, jobjectArray users)
{
    jvalue a[2];
    a[0].l = thiz;
    a[1].l = users;
    if (!stub_ready(env, M_requestCheckOnlineUsers)) return 0;
    return (*env)->CallStaticBooleanMethodA(env, g_stub, g_mid[M_requestCheckOnlineUsers], a);
}

/* boolean requestUserList(String channel)  JNI (Ljava/lang/String;)Z */
JNIEXPORT jboolean JNICALL Java_tv_ip_myheart_core_MyEngine_requestUserList(JNIEnv *env, jobject thiz, jstring channel)
{
    jvalue a[2];
    a[0].l = thiz;
    a[1].l = channel;
    if (!stub_ready(env, M_requestUserList)) return 0;
    return (*env)->CallStaticBooleanMethodA(env, g_stub, g_mid[M_requestUserList], a);
}

/* boolean requestMediaState()  JNI ()Z */
JNIEXPORT jboolean JNICALL Java_tv_ip_myheart_core_MyEngine_requestMediaState(JNIEnv *env, jobject thiz)
{
    jvalue a[1];
    a[0].l = thiz;
    if (!stub_ready(env, M_requestMediaState)) return 0;
    return (*env)->CallStaticBooleanMethodA(env, g_stub, g_mid[M_requestMediaState], a);
}

/* boolean requestFileTransferPkts(int fid, int offs, int len)  JNI (III)Z */
JNIEXPORT jboolean JNICALL Java_tv_ip_myheart_core_MyEngine_requestFileTransferPkts(JNIEnv *env, jobject thiz, jint fid, jint offs, jint len)
{
    jvalue a[4];
    a[0].l = thiz;
    a[1].i = fid;
    a[2].i = offs;
    a[3].i = len;
    if (!stub_ready(env, M_requestFileTransferPkts)) return 0;
    return (*env)->CallStaticBooleanMethodA(env, g_stub, g_mid[M_requestFileTransferPkts], a);
}

/* boolean requestFileTransferRcv(boolean isShowPkts)  JNI (Z)Z */
JNIEXPORT jboolean JNICALL Java_tv_ip_myheart_core_MyEngine_requestFileTransferRcv(JNIEnv *env, jobject thiz, jboolean isShowPkts)
{
    jvalue a[2];
    a[0].l = thiz;
    a[1].z = isShowPkts;
    if (!stub_ready(env, M_requestFileTransferRcv)) return 0;
    return (*env)->CallStaticBooleanMethodA(env, g_stub, g_mid[M_requestFileTransferRcv], a);
}

/* boolean requestRxQuality(int pktNum)  JNI (I)Z */
JNIEXPORT jboolean JNICALL Java_tv_ip_myheart_core_MyEngine_requestRxQuality(JNIEnv *env, jobject thiz, jint pktNum)
{
    jvalue a[2];
    a[0].l = thiz;
    a[1].i = pktNum;
    if (!stub_ready(env, M_requestRxQuality)) return 0;
    return (*env)->CallStaticBooleanMethodA(env, g_stub, g_mid[M_requestRxQuality], a);
}

/* boolean requestSelectMediaIdRxSet(int width[], boolean audio, boolean video)  JNI ([IZZ)Z */
JNIEXPORT jboolean JNICALL Java_tv_ip_myheart_core_MyEngine_requestSelectMediaIdRxSet(JNIEnv *env, jobject thiz, jintArray width, jboolean audio, jboolean video)
{
    jvalue a[4];
    a[0].l = thiz;
    a[1].l = width;
    a[2].z = audio;
    a[3].z = video;
    if (!stub_ready(env, M_requestSelectMediaIdRxSet)) return 0;
    return (*env)->CallStaticBooleanMethodA(env, g_stub, g_mid[M_requestSelectMediaIdRxSet], a);
}

/* boolean requestSelectMediaIdRxAll()  JNI ()Z */
JNIEXPORT jboolean JNICALL Java_tv_ip_myheart_core_MyEngine_requestSelectMediaIdRxAll(JNIEnv *env, jobject thiz)
{
    jvalue a[1];
    a[0].l = thiz;
    if (!stub_ready(env, M_requestSelectMediaIdRxAll)) return 0;
    return (*env)->CallStaticBooleanMethodA(env, g_stub, g_mid[M_requestSelectMediaIdRxAll], a);
}

/* boolean requestSetAudioRx(boolean enable)  JNI (Z)Z */
JNIEXPORT jboolean JNICALL Java_tv_ip_myheart_core_MyEngine_requestSetAudioRx(JNIEnv *env, jobject thiz, jboolean enable)
{
    jvalue a[2];
    a[0].l = thiz;
    a[1].z = enable;
    if (!stub_ready(env, M_requestSetAudioRx)) return 0;
    return (*env)->CallStaticBooleanMethodA(env, g_stub, g_mid[M_requestSetAudioRx], a);
}

/* boolean requestSetVideoRx(boolean enable)  JNI (Z)Z */
JNIEXPORT jboolean JNICALL Java_tv_ip_myheart_core_MyEngine_requestSetVideoRx(JNIEnv *env, jobject thiz, jboolean enable)
{
    jvalue a[2];
    a[0].l = thiz;
    a[1].z = enable;
    if (!stub_ready(env, M_requestSetVideoRx)) return 0;
    return (*env)->CallStaticBooleanMethodA(env, g_stub, g_mid[M_requestSetVideoRx], a);
}

/* boolean requestTransmissionWithTarget(String target, boolean audioTx, boolean videoTx)  JNI (Ljava/lang/String;ZZ)Z */
JNIEXPORT jboolean JNICALL Java_tv_ip_myheart_core_MyEngine_requestTransmissionWithTarget(JNIEnv *env, jobject thiz, jstring target, jboolean audioTx, jboolean videoTx)
{
    jvalue a[4];
    a[0].l = thiz;
    a[1].l = target;
    a[2].z = audioTx;
    a[3].z = videoTx;
    if (!stub_ready(env, M_requestTransmissionWithTarget)) return 0;
    return (*env)->CallStaticBooleanMethodA(env, g_stub, g_mid[M_requestTransmissionWithTarget], a);
}

/* boolean requestSelectMediaIdRx(int mediaId)  JNI (I)Z */
JNIEXPORT jboolean JNICALL Java_tv_ip_myheart_core_MyEngine_requestSelectMediaIdRx(JNIEnv *env, jobject thiz, jint mediaId)
{
    jvalue a[2];
    a[0].l = thiz;
    a[1].i = mediaId;
    if (!stub_ready(env, M_requestSelectMediaIdRx)) return 0;
    return (*env)->CallStaticBooleanMethodA(env, g_stub, g_mid[M_requestSelectMediaIdRx], a);
}

/* void startTx()  JNI ()V */
JNIEXPORT void JNICALL Java_tv_ip_myheart_core_MyEngine_startTx(JNIEnv *env, jobject thiz)
{
    jvalue a[1];
    a[0].l = thiz;
    if (stub_ready(env, M_startTx)) (*env)->CallStaticVoidMethodA(env, g_stub, g_mid[M_startTx], a);
}

/* boolean sendPublicMessage(byte[] message, boolean storable)  JNI ([BZ)Z */
JNIEXPORT jboolean JNICALL Java_tv_ip_myheart_core_MyEngine_sendPublicMessage(JNIEnv *env, jobject thiz, jbyteArray message, jboolean storable)
{
    jvalue a[3];
    a[0].l = thiz;
    a[1].l = message;
    a[2].z = storable;
    if (!stub_ready(env, M_sendPublicMessage)) return 0;
    return (*env)->CallStaticBooleanMethodA(env, g_stub, g_mid[M_sendPublicMessage], a);
}

/* boolean sendPrivateMessage(byte[] message, String target, boolean storable)  JNI ([BLjava/lang/String;Z)Z */
JNIEXPORT jboolean JNICALL Java_tv_ip_myheart_core_MyEngine_sendPrivateMessage(JNIEnv *env, jobject thiz, jbyteArray message, jstring target, jboolean storable)
{
    jvalue a[4];
    a[0].l = thiz;
    a[1].l = message;
    a[2].l = target;
    a[3].z = storable;
    if (!stub_ready(env, M_sendPrivateMessage)) return 0;
    return (*env)->CallStaticBooleanMethodA(env, g_stub, g_mid[M_sendPrivateMessage], a);
}

/* boolean startAudioEngine(int sampleRate, int channels, int frameSize, int bitrate, int musicVolume, boolean isMusicVolumeAuto)  JNI (IIIIIZ)Z */
JNIEXPORT jboolean JNICALL Java_tv_ip_myheart_core_MyEngine_startAudioEngine(JNIEnv *env, jobject thiz, jint sampleRate, jint channels, jint frameSize, jint bitrate, jint musicVolume, jboolean isMusicVolumeAuto)
{
    jvalue a[7];
    a[0].l = thiz;
    a[1].i = sampleRate;
    a[2].i = channels;
    a[3].i = frameSize;
    a[4].i = bitrate;
    a[5].i = musicVolume;
    a[6].z = isMusicVolumeAuto;
    if (!stub_ready(env, M_startAudioEngine)) return 0;
    return (*env)->CallStaticBooleanMethodA(env, g_stub, g_mid[M_startAudioEngine], a);
}

/* void setVideoCodecVP9(boolean vp9)  JNI (Z)V */
JNIEXPORT void JNICALL Java_tv_ip_myheart_core_MyEngine_setVideoCodecVP9(JNIEnv *env, jobject thiz, jboolean vp9)
{
    jvalue a[2];
    a[0].l = thiz;
    a[1].z = vp9;
    if (stub_ready(env, M_setVideoCodecVP9)) (*env)->CallStaticVoidMethodA(env, g_stub, g_mid[M_setVideoCodecVP9], a);
}

/* void setMaxPktSize(int maxSize)  JNI (I)V */
JNIEXPORT void JNICALL Java_tv_ip_myheart_core_MyEngine_setMaxPktSize(JNIEnv *env, jobject thiz, jint maxSize)
{
    jvalue a[2];
    a[0].l = thiz;
    a[1].i = maxSize;
    if (stub_ready(env, M_setMaxPktSize)) (*env)->CallStaticVoidMethodA(env, g_stub, g_mid[M_setMaxPktSize], a);
}

/* int getMaxPktSize()  JNI ()I */
JNIEXPORT jint JNICALL Java_tv_ip_myheart_core_MyEngine_getMaxPktSize(JNIEnv *env, jobject thiz)
{
    jvalue a[1];
    a[0].l = thiz;
    if (!stub_ready(env, M_getMaxPktSize)) return 0;
    return (*env)->CallStaticIntMethodA(env, g_stub, g_mid[M_getMaxPktSize], a);
}

/* void configVideoTx(int width, int height, int bitrate, int fps)  JNI (IIII)V */
JNIEXPORT void JNICALL Java_tv_ip_myheart_core_MyEngine_configVideoTx(JNIEnv *env, jobject thiz, jint width, jint height, jint bitrate, jint fps)
{
    jvalue a[5];
    a[0].l = thiz;
    a[1].i = width;
    a[2].i = height;
    a[3].i = bitrate;
    a[4].i = fps;
    if (stub_ready(env, M_configVideoTx)) (*env)->CallStaticVoidMethodA(env, g_stub, g_mid[M_configVideoTx], a);
}

/* void configAudioTx(int mask)  JNI (I)V */
JNIEXPORT void JNICALL Java_tv_ip_myheart_core_MyEngine_configAudioTx(JNIEnv *env, jobject thiz, jint mask)
{
    jvalue a[2];
    a[0].l = thiz;
    a[1].i = mask;
    if (stub_ready(env, M_configAudioTx)) (*env)->CallStaticVoidMethodA(env, g_stub, g_mid[M_configAudioTx], a);
}

/* void setAudioFormat(int sampleRate, int codec)  JNI (II)V */
JNIEXPORT void JNICALL Java_tv_ip_myheart_core_MyEngine_setAudioFormat(JNIEnv *env, jobject thiz, jint sampleRate, jint codec)
{
    jvalue a[3];
    a[0].l = thiz;
    a[1].i = sampleRate;
    a[2].i = codec;
    if (stub_ready(env, M_setAudioFormat)) (*env)->CallStaticVoidMethodA(env, g_stub, g_mid[M_setAudioFormat], a);
}

/* void stopTx()  JNI ()V */
JNIEXPORT void JNICALL Java_tv_ip_myheart_core_MyEngine_stopTx(JNIEnv *env, jobject thiz)
{
    jvalue a[1];
    a[0].l = thiz;
    if (stub_ready(env, M_stopTx)) (*env)->CallStaticVoidMethodA(env, g_stub, g_mid[M_stopTx], a);
}

/* boolean isRunningTx()  JNI ()Z */
JNIEXPORT jboolean JNICALL Java_tv_ip_myheart_core_MyEngine_isRunningTx(JNIEnv *env, jobject thiz)
{
    jvalue a[1];
    a[0].l = thiz;
    if (!stub_ready(env, M_isRunningTx)) return 0;
    return (*env)->CallStaticBooleanMethodA(env, g_stub, g_mid[M_isRunningTx], a);
}

/* int profileBitrate(int profile)  JNI (I)I */
JNIEXPORT jint JNICALL Java_tv_ip_myheart_core_MyEngine_profileBitrate(JNIEnv *env, jobject thiz, jint profile)
{
    jvalue a[2];
    a[0].l = thiz;
    a[1].i = profile;
    if (!stub_ready(env, M_profileBitrate)) return 0;
    return (*env)->CallStaticIntMethodA(env, g_stub, g_mid[M_profileBitrate], a);
}

/* int profileVideoFps(int profile)  JNI (I)I */
JNIEXPORT jint JNICALL Java_tv_ip_myheart_core_MyEngine_profileVideoFps(JNIEnv *env, jobject thiz, jint profile)
{
    jvalue a[2];
    a[0].l = thiz;
    a[1].i = profile;
    if (!stub_ready(env, M_profileVideoFps)) return 0;
    return (*env)->CallStaticIntMethodA(env, g_stub, g_mid[M_profileVideoFps], a);
}

/* boolean isAudioEngineInitialized()  JNI ()Z */
JNIEXPORT jboolean JNICALL Java_tv_ip_myheart_core_MyEngine_isAudioEngineInitialized(JNIEnv *env, jobject thiz)
{
    jvalue a[1];
    a[0].l = thiz;
    if (!stub_ready(env, M_isAudioEngineInitialized)) return 0;
    return (*env)->CallStaticBooleanMethodA(env, g_stub, g_mid[M_isAudioEngineInitialized], a);
}

/* void setRealtimeMode(boolean enabled)  JNI (Z)V */
JNIEXPORT void JNICALL Java_tv_ip_myheart_core_MyEngine_setRealtimeMode(JNIEnv *env, jobject thiz, jboolean enabled)
{
    jvalue a[2];
    a[0].l = thiz;
    a[1].z = enabled;
    if (stub_ready(env, M_setRealtimeMode)) (*env)->CallStaticVoidMethodA(env, g_stub, g_mid[M_setRealtimeMode], a);
}

/* void setRealtimeModeAuto()  JNI ()V */
JNIEXPORT void JNICALL Java_tv_ip_myheart_core_MyEngine_setRealtimeModeAuto(JNIEnv *env, jobject thiz)
{
    jvalue a[1];
    a[0].l = thiz;
    if (stub_ready(env, M_setRealtimeModeAuto)) (*env)->CallStaticVoidMethodA(env, g_stub, g_mid[M_setRealtimeModeAuto], a);
}

/* void setJitterAuto()  JNI ()V */
JNIEXPORT void JNICALL Java_tv_ip_myheart_core_MyEngine_setJitterAuto(JNIEnv *env, jobject thiz)
{
    jvalue a[1];
    a[0].l = thiz;
    if (stub_ready(env, M_setJitterAuto)) (*env)->CallStaticVoidMethodA(env, g_stub, g_mid[M_setJitterAuto], a);
}

/* boolean selectProfile(int profile)  JNI (I)Z */
JNIEXPORT jboolean JNICALL Java_tv_ip_myheart_core_MyEngine_selectProfile(JNIEnv *env, jobject thiz, jint profile)
{
    jvalue a[2];
    a[0].l = thiz;
    a[1].i = profile;
    if (!stub_ready(env, M_selectProfile)) return 0;
    return (*env)->CallStaticBooleanMethodA(env, g_stub, g_mid[M_selectProfile], a);
}

/* int selectedProfile()  JNI ()I */
JNIEXPORT jint JNICALL Java_tv_ip_myheart_core_MyEngine_selectedProfile(JNIEnv *env, jobject thiz)
{
    jvalue a[1];
    a[0].l = thiz;
    if (!stub_ready(env, M_selectedProfile)) return 0;
    return (*env)->CallStaticIntMethodA(env, g_stub, g_mid[M_selectedProfile], a);
}

/* int currentProfile()  JNI ()I */
JNIEXPORT jint JNICALL Java_tv_ip_myheart_core_MyEngine_currentProfile(JNIEnv *env, jobject thiz)
{
    jvalue a[1];
    a[0].l = thiz;
    if (!stub_ready(env, M_currentProfile)) return 0;
    return (*env)->CallStaticIntMethodA(env, g_stub, g_mid[M_currentProfile], a);
}

/* boolean profileExist(int profile)  JNI (I)Z */
JNIEXPORT jboolean JNICALL Java_tv_ip_myheart_core_MyEngine_profileExist(JNIEnv *env, jobject thiz, jint profile)
{
    jvalue a[2];
    a[0].l = thiz;
    a[1].i = profile;
    if (!stub_ready(env, M_profileExist)) return 0;
    return (*env)->CallStaticBooleanMethodA(env, g_stub, g_mid[M_profileExist], a);
}

/* String stats()  JNI ()Ljava/lang/String; */
JNIEXPORT jstring JNICALL Java_tv_ip_myheart_core_MyEngine_stats(JNIEnv *env, jobject thiz)
{
    jvalue a[1];
    a[0].l = thiz;
    if (!stub_ready(env, M_stats)) return NULL;
    return (jstring) (*env)->CallStaticObjectMethodA(env, g_stub, g_mid[M_stats], a);
}

/* void onAudioCaptured(byte[] buffer, int channels, int numBlock, int entiros, int sampleRate)  JNI ([BIIII)V */
JNIEXPORT void JNICALL Java_tv_ip_myheart_core_MyEngine_onAudioCaptured(JNIEnv *env, jobject thiz, jbyteArray buffer, jint channels, jint numBlock, jint entiros, jint sampleRate)
{
    jvalue a[6];
    a[0].l = thiz;
    a[1].l = buffer;
    a[2].i = channels;
    a[3].i = numBlock;
    a[4].i = entiros;
    a[5].i = sampleRate;
    if (stub_ready(env, M_onAudioCaptured)) (*env)->CallStaticVoidMethodA(env, g_stub, g_mid[M_onAudioCaptured], a);
}

/* void onVideoTxCaptured(byte[] buffer, int videoType, int zoomWidth, int zoomHeight, int imageWidth, int imageHeight, int dir)  JNI ([BIIIIII)V */
JNIEXPORT void JNICALL Java_tv_ip_myheart_core_MyEngine_onVideoTxCaptured(JNIEnv *env, jobject thiz, jbyteArray buffer, jint videoType, jint zoomWidth, jint zoomHeight, jint imageWidth, jint imageHeight, jint dir)
{
    jvalue a[8];
    a[0].l = thiz;
    a[1].l = buffer;
    a[2].i = videoType;
    a[3].i = zoomWidth;
    a[4].i = zoomHeight;
    a[5].i = imageWidth;
    a[6].i = imageHeight;
    a[7].i = dir;
    if (stub_ready(env, M_onVideoTxCaptured)) (*env)->CallStaticVoidMethodA(env, g_stub, g_mid[M_onVideoTxCaptured], a);
}

/* void onVideoTxCapturedH264(byte[] buffer, int len, boolean iframe)  JNI ([BIZ)V */
JNIEXPORT void JNICALL Java_tv_ip_myheart_core_MyEngine_onVideoTxCapturedH264(JNIEnv *env, jobject thiz, jbyteArray buffer, jint len, jboolean iframe)
{
    jvalue a[4];
    a[0].l = thiz;
    a[1].l = buffer;
    a[2].i = len;
    a[3].z = iframe;
    if (stub_ready(env, M_onVideoTxCapturedH264)) (*env)->CallStaticVoidMethodA(env, g_stub, g_mid[M_onVideoTxCapturedH264], a);
}

/* void onVideoTxCapturedH265(byte[] buffer, int len, boolean iframe)  JNI ([BIZ)V */
JNIEXPORT void JNICALL Java_tv_ip_myheart_core_MyEngine_onVideoTxCapturedH265(JNIEnv *env, jobject thiz, jbyteArray buffer, jint len, jboolean iframe)
{
    jvalue a[4];
    a[0].l = thiz;
    a[1].l = buffer;
    a[2].i = len;
    a[3].z = iframe;
    if (stub_ready(env, M_onVideoTxCapturedH265)) (*env)->CallStaticVoidMethodA(env, g_stub, g_mid[M_onVideoTxCapturedH265], a);
}

/* void setMaskVoicePreset(int voicePresetValue)  JNI (I)V */
JNIEXPORT void JNICALL Java_tv_ip_myheart_core_MyEngine_setMaskVoicePreset(JNIEnv *env, jobject thiz, jint voicePresetValue)
{
    jvalue a[2];
    a[0].l = thiz;
    a[1].i = voicePresetValue;
    if (stub_ready(env, M_setMaskVoicePreset)) (*env)->CallStaticVoidMethodA(env, g_stub, g_mid[M_setMaskVoicePreset], a);
}

/* void setMicGain(double micGainValue)  JNI (D)V */
JNIEXPORT void JNICALL Java_tv_ip_myheart_core_MyEngine_setMicGain(JNIEnv *env, jobject thiz, jdouble micGainValue)
{
    jvalue a[2];
    a[0].l = thiz;
    a[1].d = micGainValue;
    if (stub_ready(env, M_setMicGain)) (*env)->CallStaticVoidMethodA(env, g_stub, g_mid[M_setMicGain], a);
}

/* void setAutoProfileReduction(boolean autoProfileReduction, double autoReductionPercentageFloat)  JNI (ZD)V */
JNIEXPORT void JNICALL Java_tv_ip_myheart_core_MyEngine_setAutoProfileReduction(JNIEnv *env, jobject thiz, jboolean autoProfileReduction, jdouble autoReductionPercentageFloat)
{
    jvalue a[3];
    a[0].l = thiz;
    a[1].z = autoProfileReduction;
    a[2].d = autoReductionPercentageFloat;
    if (stub_ready(env, M_setAutoProfileReduction)) (*env)->CallStaticVoidMethodA(env, g_stub, g_mid[M_setAutoProfileReduction], a);
}

/* void setExternalDecoderVP9(boolean isExternalDecoderVP9)  JNI (Z)V */
JNIEXPORT void JNICALL Java_tv_ip_myheart_core_MyEngine_setExternalDecoderVP9(JNIEnv *env, jobject thiz, jboolean isExternalDecoderVP9)
{
    jvalue a[2];
    a[0].l = thiz;
    a[1].z = isExternalDecoderVP9;
    if (stub_ready(env, M_setExternalDecoderVP9)) (*env)->CallStaticVoidMethodA(env, g_stub, g_mid[M_setExternalDecoderVP9], a);
}

/* void setExternalDecoderH264(boolean isExternalDecoderH264)  JNI (Z)V */
JNIEXPORT void JNICALL Java_tv_ip_myheart_core_MyEngine_setExternalDecoderH264(JNIEnv *env, jobject thiz, jboolean isExternalDecoderH264)
{
    jvalue a[2];
    a[0].l = thiz;
    a[1].z = isExternalDecoderH264;
    if (stub_ready(env, M_setExternalDecoderH264)) (*env)->CallStaticVoidMethodA(env, g_stub, g_mid[M_setExternalDecoderH264], a);
}

/* void setExternalDecoderH265(boolean isExternalDecoderH265)  JNI (Z)V */
JNIEXPORT void JNICALL Java_tv_ip_myheart_core_MyEngine_setExternalDecoderH265(JNIEnv *env, jobject thiz, jboolean isExternalDecoderH265)
{
    jvalue a[2];
    a[0].l = thiz;
    a[1].z = isExternalDecoderH265;
    if (stub_ready(env, M_setExternalDecoderH265)) (*env)->CallStaticVoidMethodA(env, g_stub, g_mid[M_setExternalDecoderH265], a);
}

/* void nativeNotifyNetworkChanged()  JNI ()V */
JNIEXPORT void JNICALL Java_tv_ip_myheart_core_MyEngine_nativeNotifyNetworkChanged(JNIEnv *env, jobject thiz)
{
    jvalue a[1];
    a[0].l = thiz;
    if (stub_ready(env, M_nativeNotifyNetworkChanged)) (*env)->CallStaticVoidMethodA(env, g_stub, g_mid[M_nativeNotifyNetworkChanged], a);
}
