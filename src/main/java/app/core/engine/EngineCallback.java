/*
 * Mixes one-way notifications with two queries, isAudioInitialized and usingJavaInputAudio, that
 * return a boolean to the caller.
 */
package app.core.engine;

import app.video.VideoFrame;

/**
 * Events of the native engine, handed on by MyHeartEngine. The connection events (started,
 * connecting, connected, start fail, timeout), audio initialization and the output gain come on the
 * main thread; the others on the engine's thread.
 */
public interface EngineCallback {

    boolean isAudioInitialized();

    void onAudioStarted(int samplingRate, int channels, boolean usbWithSlm);

    void onEngineAudioInitialize();

    void onAudioOutputGain(int volume, long timeConstantInMilliSec);

    void onFileTransferData(DataFrame frame);

    void onEngineLog(String tag, int level);

    void onVideoData(VideoFrame frame);

    void onChannelLeft();

    void onConnected();

    void onConnecting();

    /**
     * Receives one parsed packet; depending on the data's form, data, array or both are set.
     */
    void onMessage(EngineMessage message);

    void onNotifyRebuffer(int maxNotiNumInMinute, int numOfRebuffer);

    void onStartFail(int code);

    void onStarted();

    void onTimeout();

    void onTxProfileChanged();

    boolean usingJavaInputAudio();
}
