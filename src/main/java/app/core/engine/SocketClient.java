/*
 * Each instance gets its own PacketDecoder, so fragment maps are never shared between engines; the
 * engine argument is not kept.
 */
package app.core.engine;

import tv.ip.myheart.core.MyEngine;

/**
 * The message side of one engine: its packet decoder and the message parsed from the last packet
 * (kept until MyHeartEngine delivers it or the next packet replaces it).
 */
public class SocketClient {
    public final PacketDecoder decoder;
    /**
     * Volatile, so a message written on one thread is seen by another thread that reads it.
     */
    public volatile EngineMessage lastMessage;

    public SocketClient(MyEngine engine) {
        decoder = new PacketDecoder();
    }
}
