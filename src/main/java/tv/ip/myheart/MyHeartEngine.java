package tv.ip.myheart;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.Keep;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import app.core.engine.BaseFragment;
import app.core.engine.ChatConnection;
import app.core.engine.DataFrame;
import app.core.engine.EngineCallback;
import app.core.engine.EngineMessage;
import app.core.engine.PacketDecoder;
import app.core.engine.RelayControl;
import app.core.engine.SocketClient;
import app.core.engine.TransportControl;
import app.video.VideoFrame;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.myheart.core.MyEngine;

/**
 * Engine wrapper for nativelib.
 *
 * Start <code>MyHeart</code> engine.
 * <p>Call low-level API of JNI myheart lib.</p>
 *
 */
public class MyHeartEngine {
    private static final String TAG = "MyHeartEngine";
    public Context context;
    /**
     * Callback connected application.
	 *
     * @see EngineCallback
     */
    public EngineCallback callback;

    /**
     * Native statistics class.
     * @see BaseFragment
     */
    public BaseFragment stats;

    /**
     * Native transport class.
     * @see TransportControl
     */
    public TransportControl transport;

    /**
     * Native class of engine core.
     * @see MyEngine
     */
    public MyEngine engine;

    /**
     * Native relay control class.
     */
    public RelayControl relay;

    /**
     * Native class for message parsings
     * @see SocketClient
     */
    public SocketClient messageParser;

    /** The engine as the call screen's chat connection (user list and modes requests). */
    public ChatConnection connection;

    /**
     * Constructor of MyHeartEngine
     *
     * @param callback Object for callback engine.
     * @param autoProtection Flag passed to the engine core.
     */
    public MyHeartEngine(Context context, EngineCallback callback, boolean autoProtection) {
    	// The context is stored last, after the native-side helpers are built, so nothing in these
    	// constructors can rely on it here.
    	Log.d(TAG, "constructor");
        this.callback = callback;
        engine = new MyEngine(this, autoProtection);
        messageParser = new SocketClient(engine);
        stats = new BaseFragment(engine);
        transport = new TransportControl(engine);
        relay = new RelayControl(engine);
        connection = new ChatConnection();
        connection.client = engine;
        this.context = context;
    }

    /**
     * Native query whether audio is initialized.
     *
     * @return 1 if audio is initialized.
     */
    @Keep
    private int isAudioInitialized() {
        int res = 0;
        if(callback.isAudioInitialized() == true) {
            res = 1;
        }
        return res;
    }

    /**
     * Native event for started audio.
     * @param samplingRate Sample rate of audio playing.
     * @param channels Number of channels.
     * @param usbWithSlm Flag passed on to the callback.
     */
    @Keep
    private void onAudioStarted(int samplingRate, int channels, boolean usbWithSlm) {
        callback.onAudioStarted(samplingRate, channels, usbWithSlm);
    }
    
    /**
     * Native request for audio initialization; the callback runs on the main thread.
     *
     * @return Always 0.
     */
    @Keep
    private int onEngineAudioInitialize() {
    	Log.d(TAG, "onEngineAudioInitialize");
        // The callback runs later on the main thread; the 0 returned does not wait for it.
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onEngineAudioInitialize();
            }
        });
        return 0;
    }

    /**
     * Forwards a volume change to the callback on the main thread.
     *
     * @param volume The new volume value.
     * @param timeConstantInMilliSec Time constant in milliseconds.
     */
    @Keep
    private void onEngineAudioOutputGain(final int volume, final long timeConstantInMilliSec) {
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onAudioOutputGain(volume, timeConstantInMilliSec);
            }
        });
    }

    /**
     * Native request for terminating audio.
     *
     * @return Always 1.
     */
    @Keep
    private int onEngineAudioTerminate() {
    	Log.d(TAG, "onEngineAudioTerminate");
        return 1;
    }


    /**
     * Handler for boolean data received from myheart engine.
     *
     * @param tag Tag field.
     * @return -1: missing or ERROR, OTHER: OK.
     */
    @Keep
    private int onEngineDataRcvBoolean(String tag) {
        // Reads a field of the message kept by the last onEngineDataRcvParse call, so the native
        // side is expected to parse a packet before asking for its fields.
        EngineMessage event = messageParser.lastMessage;
        boolean found = false;
        int result = 0;
        if(event != null) {
            if(event.data != null) {
                found = event.data.has(tag);
            }
        }
        if(found == true) {
            try {
                if(event.data != null) {
                    // JSON booleans map to 1 or 0 so that -1 can mark a missing field or an error.
                    result = event.data.getBoolean(tag) ? 1 : 0;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                result = -1;
            }
        } else {
            result = -1;
        }
        return result;
    }

    /**
     * Handler for double data received from myheart engine.
     *
     * @param tag Tag field.
     * @return NaN: missing or ERROR, OTHER: OK.
     */
    @Keep
    private double onEngineDataRcvDouble(String tag) {
        EngineMessage event = messageParser.lastMessage;
        boolean found = false;
        double result = 0.0;
        if (event != null) {
            if (event.data != null) {
                found = event.data.has(tag);
            }
        }
        if (found == true) {
            try {
                if (event.data != null) {
                    result = event.data.getDouble(tag);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // NaN marks a missing field or one that is not a number, since any double could be
                // a real value.
                result = Double.NaN;
            }
        } else {
            result = Double.NaN;
        }
        return result;
    }

    /**
     * Handler for packets from engine.
     *
     * @param buffer Input data from engine.
     * @param size Size of receiving data from myheart engine.
     * @return empty string: ERROR or incomplete, OTHER: command ID.
     */
    @Keep
    private String onEngineDataRcvParse(byte[] buffer, int size) {
        String data;
        try {
            // The whole array is decoded and size is not used here, so any bytes past the packet
            // end become part of the text.
            data = new String(buffer, "UTF-8");
        }  catch (UnsupportedEncodingException e) {
            e.printStackTrace(); return "";
        }

        SocketClient messageParser = this.messageParser;
        PacketDecoder decoder = messageParser.decoder;
        EngineMessage input = null;
        // Anything without one of the two prefixes leaves input null, which clears lastMessage and
        // returns "".
        parse:
        if (data.startsWith(decoder.prefix) || data.startsWith(decoder.jsonPrefix)) {
            // Packets with the JSON prefix carry the whole object as payload
            boolean wholeObject = data.startsWith(decoder.jsonPrefix);
            boolean complete = false;
            String body;
            // The JSON prefix is checked first, so the plain prefix is only stripped when the JSON
            // prefix does not match.
            if (wholeObject) {
                body = data.substring(decoder.jsonPrefix.length());
            } else {
                body = data.substring(decoder.prefix.length());
            }
            JSONObject packet = decoder.toJson(body);
            if (packet != null) {
                int frags;
                int seq;
                String payload;
                String cmd;
                try {
                    frags = packet.optInt("frags", 1);
                    seq = packet.optInt("seq", 0);
                    // The timestamp is read but not kept.
                    packet.optLong("ts", 0L);
                    if (wholeObject) {
                        payload = packet.toString();
                    } else {
                        payload = packet.optString("data", null);
                    }
                    // A packet without cmd is dropped as a whole, even when its payload is valid.
                    cmd = packet.getString("cmd");
                } catch (JSONException e) {
                    e.printStackTrace();
                    break parse;
                }
                JSONObject json;
                JSONArray array;
                if (frags == 1) {
                    json = decoder.toJson(payload);
                    array = null;
                    try {
                        // Data may be an object, an array, or neither; whichever form does not
                        // parse is left null.
                        array = new JSONArray(payload);
                    } catch (JSONException e) {
                        // payload is not a JSON array
                    }
                    complete = true;
                } else {
                    // Fragments are collected per sequence number until all have arrived
                    String seqKey = Integer.valueOf(seq).toString();
                    Map<String, String> parts;
                    if (decoder.fragments.containsKey(seqKey)) {
                        parts = decoder.fragments.get(seqKey);
                    } else {
                        parts = null;
                    }
                    if (parts == null) {
                        parts = new HashMap<>();
                    }
                    try {
                        // Parts are stored under their subseq, so a repeated subseq replaces the
                        // earlier part and does not add to the count. A part with no subseq is not
                        // stored.
                        parts.put(Integer.valueOf(packet.getInt("subseq")).toString(), payload);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Joining starts when the count of distinct subseq keys equals frags. The keys
                    // must then be exactly 1..frags; for example frags=3 needs subseq 1, 2 and 3.
                    if (parts.size() == frags) {
                        boolean allParts = true;
                        String joined = "";
                        for (int i = 1; i <= frags; i++) {
                            String part = parts.get(String.valueOf(i));
                            if (part == null) {
                                allParts = false;
                                break;
                            }
                            // Parts are joined in subseq order, not arrival order, before Base64
                            // decoding.
                            joined = joined + part;
                        }
                        if (allParts) {
                            // Joined fragments are Base64-encoded UTF-8 text
                            try {
                                String decoded = new String(Base64.decode(joined, Base64.DEFAULT), "UTF-8");
                                array = null;
                                try {
                                    array = new JSONArray(decoded);
                                } catch (JSONException e) {
                                    // payload is not a JSON array
                                }
                                json = decoder.toJson(decoded);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                                json = null;
                                array = null;
                            }
                            // A finished set is removed even when decoding fails, so a set with a
                            // gap stays pending until more parts arrive for that seq.
                            decoder.fragments.remove(seqKey);
                        } else {
                            json = null;
                            array = null;
                        }
                        complete = allParts;
                    } else {
                        if (decoder.fragments.containsKey(seqKey)) {
                            decoder.fragments.remove(seqKey);
                        }
                        // The remove and put together keep the updated set under its seq key until
                        // the last part comes in.
                        decoder.fragments.put(seqKey, parts);
                        json = null;
                        array = null;
                    }
                }
                if (complete) {
                    input = new EngineMessage();
                    input.cmd = cmd;
                    input.data = json;
                    input.array = array;
                }
            }
        }
        // Overwritten on every call, so a packet that fails or is still incomplete clears the
        // message from the previous packet.
        messageParser.lastMessage = input;

        // An empty command tells the native side there is nothing to dispatch yet.
        if (null == input) 
        	return "";
        else 
        	return input.cmd;
    }

    /**
     * Handler for string data received from myheart engine.
     *
     * @param tag Tag field.
     * @return null: missing or ERROR, OTHER: OK.
     */
    @Keep
    private String onEngineDataRcvString(String tag) {
        EngineMessage event = messageParser.lastMessage;
        boolean found = false;
        String result = null;
        if (event != null) {
            if (event.data != null) {
                found = event.data.has(tag);
            }
        }

        if (found == true) {
            try {
                if (event.data != null) {
                    result = event.data.getString(tag);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                result = null;
            }
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Handler for file transfer data from engine.
     * The first four bytes hold a little-endian value passed on with the frame.
     *
     * @param buffer Received data.
     * @param size Size of received data.
     */
    @Keep
    private void onEngineFileTransferData(byte[] buffer, int size) {
        if(buffer.length < 4) {
            return;
        }

        int ts = 0;
        // Little-endian build; for example bytes 0x10 0x00 0x00 0x00 give 16. A top byte of 0x80
        // or more gives a negative int.
        ts |= (buffer[3] & 0xFF);
        ts <<= 8;
        ts |= (buffer[2] & 0xFF);
        ts <<= 8;
        ts |= (buffer[1] & 0xFF);
        ts <<= 8;
        ts |= (buffer[0] & 0xFF);

        DataFrame frame = new DataFrame();
        // The whole buffer, including the four leading bytes, goes to the frame along with size.
        frame.setData(buffer, size, 0L, ts, false);

        callback.onFileTransferData(frame);
    }

    /**
     * Handler for log messages from engine.
     *
     * @param level Severity.
     * @param tag Message.
     */
    @Keep
    private void onEngineLog(int level, String tag) {
        callback.onEngineLog(tag, level);
    }

    /**
     * Handler for raw BGRA video data from engine.
     *
     * @param buffer Buffer location.
     * @param offset Offset of base pointer.
     * @param size Data size.
     */
    @Keep
    private void onEngineVideoData(byte[] buffer, int offset, int size, int w, int h, long timestamp, long duration) {
        VideoFrame frame = new VideoFrame();
        // Raw frames carry their own timestamp in setRawData; the encoded variants below set it
        // afterwards because setEncodedData takes none.
        frame.setRawData(buffer, offset, size, w, h, timestamp, duration, false);
        frame.codec = VideoFrame.FrameCodec.BGRA;
        callback.onVideoData(frame);
    }

    /**
     * Handler for h264 video data by onEngineVideoData callback.
     * @param buffer Buffer location
     * @param offSet Offset of base pointer
     * @param size Data size
     * @param timestamp The media (stream) id, which the views key the frame by
     * @param duration Frame duration
     */
    @Keep
    private void onEngineVideoDataH264(byte[] buffer, int offSet, int size, long timestamp, long duration) {
        VideoFrame frame = new VideoFrame();
        frame.setEncodedData(buffer, offSet, size, duration);
        frame.codec = VideoFrame.FrameCodec.H264;
        frame.timestamp = timestamp;
        callback.onVideoData(frame);
    }
    /**
     * Handler for h265 video data by onEngineVideoData callback.
     * @param buffer Buffer location
     * @param offSet Offset of base pointer
     * @param size Data size
     * @param timestamp The media (stream) id, which the views key the frame by
     * @param duration Frame duration
     */
    @Keep
    private void onEngineVideoDataH265(byte[] buffer, int offSet, int size, long timestamp, long duration) {
        VideoFrame frame = new VideoFrame();
        frame.setEncodedData(buffer, offSet, size, duration);
        frame.codec = VideoFrame.FrameCodec.H265;
        frame.timestamp = timestamp;
        callback.onVideoData(frame);
    }

    /**
     * Handler for vp9 video data by onEngineVideoData callback.
     * @param buffer Buffer location
     * @param offSet Offset of base pointer
     * @param size Data size
     * @param timestamp The media (stream) id, which the views key the frame by
     * @param duration Frame duration
     */
    @Keep
    private void onEngineVideoDataVP9(byte[] buffer, int offSet, int size, long timestamp, long duration) {
        VideoFrame frame = new VideoFrame();
        frame.setEncodedData(buffer, offSet, size, duration);
        frame.codec = VideoFrame.FrameCodec.VP9;
        frame.timestamp = timestamp;
        callback.onVideoData(frame);
    }

    /**
     * Callback on channel left.
     * 
     * @see EngineCallback
     */
    @Keep
    private void onMyHeartChannelLeft() {
        callback.onChannelLeft();
    }

    /**
     * Native event for notifying engine connected.
     */
    @Keep
    private void onMyHeartEngineConnected() {
    	Log.d(TAG, "onMyHeartEngineConnected");
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onConnected();
            }
        });
    }

    /**
     * Try connect.
     */
    @Keep
    private void onMyHeartEngineConnecting() {
    	Log.d(TAG, "onMyHeartEngineConnecting");
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onConnecting();
            }
        });
    }

    /**
     * Native event for java.
     *
     * @param tag Tag message.
     * @param severity Severity of message.
     */
    @Keep
    private void onMyHeartEngineLog(String tag, int severity) {
    	// Only logged here; severity is not used and nothing is forwarded to the callback.
    	Log.d(TAG, "onMyHeartEngineLog: " + tag);
    }

    /**
     * Handler for received data from myheart engine.
     */
    @Keep
    private void onMyHeartEngineMessage() {
        EngineCallback callback = this.callback;
        SocketClient messageParser = this.messageParser;
        // Takes the parsed message and clears it, so each parsed packet is delivered once and
        // field reads after this point find nothing.
        EngineMessage object = messageParser.lastMessage;
        messageParser.lastMessage = null;
        callback.onMessage(object);
    }

    /**
     * Rebuffer 발생시 발생한다.
     * @param maxNotiNumInMinute Maximum notifications per minute
     * @param numOfRebuffer Number of rebuffers
     */
    @Keep
    private void onMyHeartEngineNotifyRebuffer(int maxNotiNumInMinute, int numOfRebuffer) {
        callback.onNotifyRebuffer(maxNotiNumInMinute, numOfRebuffer);
    }

    /**
     * Notify failing to start the engine
     * @param onFail Failure code
     */
    @Keep
    private void onMyHeartEngineStartFail(final int onFail) {
        Log.d(TAG, "onMyHeartEngineStartFail: " + onFail);
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onStartFail(onFail);
            }
        });
    }

    /**
     * Native event for notifying engine started.
     */
    @Keep
    private void onMyHeartEngineStarted() {
    	Log.d(TAG, "onMyHeartEngineStarted");
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onStarted();
            }
        });
    }

    /**
     * Native event for notifying timeout.
     */
    @Keep
    private void onMyHeartEngineTimeout() {
	  Log.d(TAG, "onMyHeartEngineTimeout");
	  
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
        	  callback.onTimeout();
            }
        });      
    }    

    /**
     * Native event for a changed transmit profile.
     */
    @Keep
    private void onMyHeartTxProfileChanged() {
        // Called on the calling thread, unlike the connection events that are posted to the main
        // thread.
        callback.onTxProfileChanged();
    }
    
    /**
     * Test log.
     *
     * @param str Message.
     */
    @Keep
    private void testCallback(String str) {
    	Log.i(TAG, "Native Msg: " + str);
    }

    /**
     * Native event for java.
     *
     * @return Flag whether of using java's audio input.
     */
    @Keep
    private boolean usingJavaInputAudio() {
        return callback.usingJavaInputAudio();
    }

    /**
     * Getter for native statistics.
     *
     * @return Statistics managment.
     */
    public BaseFragment getStats() {
        return stats;
    }

    /**
     * Start <code>MyHeart</code> engine, directly or through the engine's handler.
     */
    public void start(final String ip, final int port, final String Id, final String pwd, final String token, final int cmd, final int anyPeer, final int publishFlag, final boolean isMp3Mode, final boolean isPublish, final String Ivector, final boolean isLowLatency, final boolean audioDuplexIsEnabled) {
    	Log.d(TAG, String.format("%s:%d", ip, port));

        MyEngine engine = this.engine;
        Log.d("MyEngine", "start");
        // In threaded mode the request is queued for the engine's handler and runs later; when the
        // handler is null the call is silently dropped.
        if (engine.useHandler) {
            Handler handler = engine.handler;
            if (handler != null) {
                MyEngine.StartParams params = engine.new StartParams();
                params.host = ip;
                params.port = port;
                params.userName = Id;
                params.password = pwd;
                params.channel = token;
                params.audioProfile = cmd;
                params.videoProfile = anyPeer;
                params.bitrate = publishFlag;
                params.audioEnabled = isMp3Mode;
                params.videoEnabled = isPublish;
                params.extra = Ivector;
                params.secure = isLowLatency;
                params.relay = audioDuplexIsEnabled;
                Message message = handler.obtainMessage();
                // Message codes 2, 4 and 5 select start, stop and terminate on the engine's
                // handler and have to match it.
                message.what = 2;
                message.obj = params;
                engine.handler.sendMessage(message);
            }
        } else {
            engine.nativeStart(ip, port, Id, pwd, token, cmd, anyPeer, publishFlag, isMp3Mode, isPublish, Ivector, isLowLatency, audioDuplexIsEnabled);
        }
    }

    /**
     * Stop engine.
     */
    public void stop() {
    	Log.d(TAG, "stop");
        MyEngine engine = this.engine;
        Log.d("MyEngine", "stop");
        if (engine.useHandler) {
            Handler handler = engine.handler;
            if (handler != null) {
                Message message = handler.obtainMessage();
                message.what = 4;
                engine.handler.sendMessage(message);
            }
        } else {
            engine.nativeStop();
        }
    }

    /**
     * Destroy engine.
     */
    public void terminate() {
    	Log.d(TAG, "terminate");
        MyEngine engine = this.engine;
        Log.d("MyEngine", "terminate");
        if (engine.useHandler) {
            Handler handler = engine.handler;
            if (handler != null) {
                Message message = handler.obtainMessage();
                message.what = 5;
                engine.handler.sendMessage(message);
            }
        } else {
            engine.nativeTerminate();
        }
    }
}
