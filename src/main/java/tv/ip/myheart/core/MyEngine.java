/*
 * Wraps a native engine: it keeps the id that native initialization returns and exposes the
 * engine's native calls. When useHandler is set, the constructor starts a dedicated HandlerThread,
 * and lifecycle commands travel as Messages whose what field is a Command ordinal. EngineHandler
 * maps that ordinal back to a Command and runs the matching native method on that single thread,
 * one message at a time and in the order they were sent. Without the handler, nativeInitialize
 * runs synchronously in the constructor. A terminate message runs nativeTerminate and then
 * destroy, which tears down the handler, looper and thread.
 */
package tv.ip.myheart.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.annotation.Keep;

import tv.ip.myheart.MyHeartEngine;

public class MyEngine {
    /**
     * Message codes are the ordinals: none 0, initialize 1, start 2, startOffline 3, stop 4,
     * terminate 5, notifyNetworkChanged 6. Reordering or inserting constants changes the codes
     * that senders and the handler agree on.
     */
    public enum Command {none, initialize, start, startOffline, stop, terminate, notifyNetworkChanged}

    /**
     * An inner, non-static class, so each instance is tied to an enclosing MyEngine. It is carried
     * as msg.obj for the start command, and its fields are passed to nativeStart in declaration
     * order.
     */
    public class StartParams {
        public String host;
        public int port;
        public String userName;
        public String password;
        public String channel;
        public int audioProfile;
        public int videoProfile;
        public int bitrate;
        public boolean audioEnabled;
        public boolean videoEnabled;
        public String extra;
        public boolean secure;
        public boolean relay;
    }
    public boolean useHandler = false;
    /**
     * Stays -1 until nativeInitialize returns. With useHandler that happens later on the handler
     * thread, so the value can still be -1 right after the constructor returns.
     */
    public long engineId = -1;
    public EngineHandler handler;
    public HandlerThread handlerThread;
    public Looper looper;

    public MyEngine(MyHeartEngine myHeartEngine, boolean useHandler) {
        this.useHandler = useHandler;
        // The thread must be started before getLooper is called, because the looper exists only
        // once the thread runs. The handler is then bound to that looper, so its messages run on
        // this thread.
        if (useHandler) {
            handlerThread = new HandlerThread("MyHeartEngine thread");
            handlerThread.start();
            looper = handlerThread.getLooper();
            handler = new EngineHandler(looper);
        }

        Log.d("MyEngine", "initialize");
        if (this.useHandler) {
            if (handler != null) {
                Message message = handler.obtainMessage();
                // The engine object travels in msg.obj and is cast back to MyHeartEngine in
                // handleMessage, where nativeInitialize stores the result in engineId.
                message.what = Command.initialize.ordinal();
                message.obj = myHeartEngine;
                handler.sendMessage(message);
            }
        } else
            engineId = nativeInitialize(myHeartEngine);
    }

    @Keep
    private long getId() {
        return engineId;
    }

    public class EngineHandler extends Handler {
        public EngineHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Log.d("MyEngine", "handleMessage: " + msg.what);
            // Unknown message codes fall back to Command.none
            Command command = Command.none;
            int msgWhat = msg.what;
            for (Command c : Command.values()) {
                if (msgWhat == c.ordinal()) {
                    command = c;
                    break;
                }
            }
            switch (command) {
                case none:
                    Log.d("MyEngine", "none");
                    break;
                case initialize:
                    Log.d("MyEngine", "nativeInitialize");
                    engineId = nativeInitialize((MyHeartEngine) msg.obj);
                    break;
                case start:
                    Log.d("MyEngine", "nativeStart");
                    // This cast assumes the sender put a StartParams in msg.obj. Any other object
                    // throws ClassCastException, and a missing one throws NullPointerException on
                    // the field reads that follow.
                    StartParams dataStart = (StartParams) msg.obj;
                    // The arguments follow nativeStart's parameter order exactly: host, port,
                    // user, password, channel, audio and video profiles, bitrate, audio and video
                    // flags, extra, secure, relay.
                    nativeStart(dataStart.host, dataStart.port, dataStart.userName, dataStart.password, dataStart.channel, dataStart.audioProfile, dataStart.videoProfile, dataStart.bitrate, dataStart.audioEnabled, dataStart.videoEnabled, dataStart.extra, dataStart.secure, dataStart.relay);
                    break;
                case startOffline:
                    Log.d("MyEngine", "nativeStartOffline");
                    nativeStartOffline();
                    break;
                case stop:
                    Log.d("MyEngine", "nativeStop");
                    nativeStop();
                    break;
                case terminate:
                    Log.d("MyEngine", "nativeTerminate");
                    nativeTerminate();
                    // Runs on the handler thread itself, so destroy quits the looper that is
                    // delivering this very message; the loop ends once handleMessage returns.
                    destroy();
                    break;
                case notifyNetworkChanged:
                    Log.d("MyEngine", "nativeNotifyNetworkChanged");
                    nativeNotifyNetworkChanged();
                    break;
            }
        }
    }

    /**
     * This only does work in handler mode; with useHandler false it just logs. It is reached from
     * the terminate case.
     */
    private void destroy() {
        Log.d("MyEngine", "destroy");
        if (useHandler) {
            if (handler != null) {
                Message message = handler.obtainMessage();
                message.what = Command.terminate.ordinal();
                handler.sendMessage(message);
                Log.d("MyEngine", "handler.removeCallbacksAndMessages");
                // Passing null removes every pending callback and message on this handler, so
                // queued commands are dropped before the loop is stopped.
                handler.removeCallbacksAndMessages(null);
            }
            if (looper != null) {
                Log.d("MyEngine", "looper.quit()");
                // Once quit, the looper delivers no further messages, and later sendMessage calls
                // on its handler return false.
                looper.quit();
            }
            if (handlerThread != null) {
                Log.d("MyEngine", "thread.quit()");
                handlerThread.quit();
                handlerThread.interrupt();
            }
            // Clearing the references makes a repeated destroy skip every branch. It also means no
            // handler remains to post commands to.
            handler = null;
            looper = null;
            handlerThread = null;
        }
    }

    /**
     * These methods have no Java bodies. Their implementations must be linked from a loaded native
     * library, otherwise calling them throws UnsatisfiedLinkError. The id this one returns is what
     * engineId holds.
     */
    public native long nativeInitialize(MyHeartEngine myHeartEngine);

    public final native boolean nativeStartOffline();

    public final native boolean nativeStart(String host, int port, String userName, String password, String channel, int audioProfile, int videoProfile, int bitrate, boolean audioEnabled, boolean videoEnabled, String extra, boolean secure, boolean relay);

    public native int nativeStop();

    public native boolean stopAudioEngine();

    public native void nativeTerminate();

    public native boolean setVolume(double level, long period_millisecond);

    public native boolean unmuteAudioEngine();

    public native boolean muteAudioEngine();

    public native boolean pauseAudioEngine();

    public native boolean resumeAudioEngine();

    public native boolean requestEnterChannel(String channel, String password, String userName, boolean isGhost, boolean autoReenter);

    public native boolean requestLeaveChannel();

    public native boolean requestCloseChannel(String channelId, String message);

    public native boolean requestChannelList(String type);

    public native boolean requestChannelInfo(String channel);

    public native boolean requestSetUserMode(String mode);

    public native boolean requestKick(String channel, String userName);

    public native boolean requestSetChannelTopic(String channel, String topic);

    public native boolean requestSetChannelMode(String channel, String mode, String password);

    public native boolean requestChannelBanList(String channel);

    public native boolean requestChannelGetChatMuteUsers(String channel);

    public native boolean requestChannelSetChatMuteUsers(String channelId, String users, boolean muteStatus);

    public native boolean requestAddImUser(String channel);

    public native boolean requestDelImUser(String channel);

    public native boolean requestChannelModes();

    public native boolean requestCheckOnlineUsers(String[] users);

    public native boolean requestUserList(String channel);

    public native boolean requestMediaState();

    public native boolean requestFileTransferPkts(int fid, int offs, int len);

    public native boolean requestFileTransferRcv(boolean isShowPkts);

    public native boolean requestRxQuality(int pktNum);

    /**
     * width[] is the C-style form of int[] width; the two declarations are equivalent.
     */
    public native boolean requestSelectMediaIdRxSet(int width[], boolean audio, boolean video);

    public native boolean requestSelectMediaIdRxAll();

    public native boolean requestSetAudioRx(boolean enable);

    public native boolean requestSetVideoRx(boolean enable);

    public native boolean requestTransmissionWithTarget(String target, boolean audioTx, boolean videoTx);

    public native boolean requestSelectMediaIdRx(int mediaId);

    public native void startTx();

    public native boolean sendPublicMessage(byte[] message, boolean storable);

    public native boolean sendPrivateMessage(byte[] message, String target, boolean storable);

    public native boolean startAudioEngine(int sampleRate, int channels, int frameSize, int bitrate,
                                           int musicVolume, boolean isMusicVolumeAuto);

    public native void setVideoCodecVP9(boolean vp9);

    public native void setMaxPktSize(int maxSize);

    public native int getMaxPktSize();

    public native void configVideoTx(int width, int height, int bitrate, int fps);

    public native void configAudioTx(int mask);

    public native void setAudioFormat(int sampleRate, int codec);

    public native void stopTx();

    public native boolean isRunningTx();

    public native int profileBitrate(int profile);

    public native int profileVideoFps(int profile);

    public native boolean isAudioEngineInitialized();

    public native void setRealtimeMode(boolean enabled);

    public native void setRealtimeModeAuto();

    public native void setJitterAuto();

    public native boolean selectProfile(int profile);

    public native int selectedProfile();

    public native int currentProfile();

    public native boolean profileExist(int profile);

    public native String stats();


    public native void onAudioCaptured(byte[] buffer, int channels, int numBlock, int entiros, int sampleRate);

    public native void onVideoTxCaptured(byte[] buffer, int videoType, int zoomWidth, int zoomHeight, int imageWidth, int imageHeight, int dir);

    public native void onVideoTxCapturedH264(byte[] buffer, int len, boolean iframe);

    public native void onVideoTxCapturedH265(byte[] buffer, int len, boolean iframe);

    public native void setMaskVoicePreset(int voicePresetValue);

    public native void setMicGain(double micGainValue);

    public native void setAutoProfileReduction(boolean autoProfileReduction, double autoReductionPercentageFloat);

    public native void setExternalDecoderVP9(boolean isExternalDecoderVP9);

    public native void setExternalDecoderH264(boolean isExternalDecoderH264);

    public native void setExternalDecoderH265(boolean isExternalDecoderH265);

    /**
     * Reached through the notifyNetworkChanged command when the handler is in use.
     */
    public native void nativeNotifyNetworkChanged();
}
