/*
 * Drives a client WebSocket on top of HttpRequest. The request headers ask for the upgrade, and
 * onData first reads the response head; only on status 101 does it switch to parsing frames out of
 * the read buffer. Data frames go to the response's queue and to the listeners as event 2, pings
 * are answered with pongs, pongs clear the pong deadline, and a close frame or end of stream
 * closes the connection. The pong and heartbeat deadlines are filed with their trackers, and
 * Long.MAX_VALUE means no deadline throughout.
 */
package com.adventnet.wms.nioclient.websocket;

import com.adventnet.wms.nioclient.NioConfManager;
import com.adventnet.wms.nioclient.constants.NioConstants;
import com.adventnet.wms.nioclient.http.ContextManager;
import com.adventnet.wms.nioclient.http.HttpRequest;
import com.adventnet.wms.nioclient.wmsstats.http.NioAbstractStatsHandler;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Base64;

/**
 * A WebSocket connection: the upgrade handshake, then the server's frames into the response's
 * WebSocket queue. Optional ping interval, pong timeout and heartbeat timeout, in ms (0 = off).
 */
public class WebSocketRequest extends HttpRequest {
    private long pongTimeout = 0;
    private long heartBeatTimeout = 0;
    /**
     * Long.MAX_VALUE while no pong is awaited; doPing arms a new deadline only while it holds that
     * value.
     */
    private volatile long pongExpireTime = Long.MAX_VALUE;
    private volatile long heartBeatExpireTime = Long.MAX_VALUE;
    /**
     * Time of the last heartbeat extension, used to throttle extensions; starting at 0, the first
     * extension always passes the check.
     */
    private long lastHeartBeatExtension = 0;
    private boolean upgraded = false;

    public WebSocketRequest(String context, String url) {
        super(context, "GET", url, null);
    }

    public void setPingInterval(long millis) {
        pingInterval = millis;
    }

    public void setPongTimeout(long millis) {
        pongTimeout = millis;
    }

    public void setHeartBeatTimeout(long millis) {
        heartBeatTimeout = millis;
    }

    public long getPongExpireTime() {
        return pongExpireTime;
    }

    public long getWSHeartBeatExpireTime() {
        return heartBeatExpireTime;
    }

    @Override
    protected String requestHeaders() {
        // 16 random bytes encode to a 24-character Base64 key, as the version 13 handshake
        // expects.
        byte[] nonce = new byte[16];
        RANDOM.nextBytes(nonce);
        return "Upgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Key: " + Base64.getEncoder().encodeToString(nonce)
                + "\r\nSec-WebSocket-Version: 13\r\n";
    }

    @Override
    protected void onData() throws Exception {
        if (!upgraded) {
            // The head may arrive over several reads; until readHead succeeds nothing more is
            // parsed.
            if (!readHead()) {
                return;
            }
            // Any status but 101 reaches the listeners as an ordinary response (event 1), and the
            // connection is shut down.
            if (response.getResponseCode() != 101) {
                dispatch(1, response);
                shutdown();
                return;
            }
            upgraded = true;
            // The WebSocket queue is prepared before event 1 is dispatched, so a listener can use
            // it at once.
            response.prepareWSResponseQueue();
            dispatch(1, response);
            armPing();
            extendHeartBeat();
        }
        // Each data frame's read stat is measured from here, so later frames of one batch report
        // longer times.
        long start = System.currentTimeMillis();
        // Opcode is the low 4 bits of byte 0 and length the low 7 bits of byte 1; for example,
        // 0x81 0x05 is a text frame with 5 payload bytes after a 2-byte header.
        while (len >= 2) {
            int opcode = buf[0] & 0x0f;
            int size = buf[1] & 0x7f;
            int header = 2;
            // 126 means the length is in bytes 2 and 3; for example, 0x01 0x00 gives 256 and a
            // 4-byte header.
            if (size == 126) {
                if (len < 4) {
                    return;
                }
                size = ((buf[2] & 0xff) << 8) | (buf[3] & 0xff);
                header = 4;
            } else if (size == 127) {
                if (len < 10) {
                    return;
                }
                size = (int) ByteBuffer.wrap(buf, 2, 8).getLong();
                header = 10;
            }
            // On a partial frame nothing is consumed, so the next call parses it again from its
            // first byte.
            if (len < header + size) {
                return;
            }
            byte[] payload = Arrays.copyOfRange(buf, header, header + size);
            consume(header + size);
            // Every complete frame, control frames included, counts as activity for the heartbeat.
            extendHeartBeat();
            // Opcodes 0 to 2 are continuation, text and binary frames; each is queued and
            // dispatched on its own, so fragments are not joined here.
            if (opcode <= 2) {
                WSData data = new WSData(opcode, payload);
                response.addChunk(data);
                dispatch(2, data);
                NioAbstractStatsHandler stats = ContextManager.getInfluxStatsObj(context);
                if (stats != null) {
                    stats.addWSReadWriteStats(NioConstants.WS_SOCKET_READ, context, path, System.currentTimeMillis() - start);
                }
            } else if (opcode == 0x8) {
                closeByPeer();
                return;
            } else if (opcode == 0x9) {
                // The pong carries the ping's payload back unchanged.
                writeFrame(0xA, payload);
            } else if (opcode == 0xA) {
                // Clearing the deadline lets the next doPing arm a fresh one.
                pongExpireTime = Long.MAX_VALUE;
                PongTimeOutListener.TRACKER.remove(this);
            }
        }
    }

    @Override
    protected void onEndOfStream() {
        closeByPeer();
    }

    /**
     * Sets a new heartbeat expire time and files it, unless the last extension is younger than
     * NioConfManager.getHeartBeatIgnoreTime().
     */
    private void extendHeartBeat() {
        long now = System.currentTimeMillis();
        // Throttled extension: with an ignore time of 1000 ms, frames at 0, 400 and 1200 ms extend
        // at 0 and 1200 only.
        if (heartBeatTimeout > 0 && isOpen() && now - lastHeartBeatExtension >= NioConfManager.getHeartBeatIgnoreTime()) {
            lastHeartBeatExtension = now;
            heartBeatExpireTime = now + heartBeatTimeout;
            WSHeartBeatTimeOutListener.TRACKER.add(this, heartBeatExpireTime);
        }
    }

    /**
     * Also awaits the pong, unless an earlier ping's pong is still awaited.
     */
    @Override
    public void doPing() {
        if (isOpen() && pongTimeout > 0 && pongExpireTime == Long.MAX_VALUE) {
            pongExpireTime = System.currentTimeMillis() + pongTimeout;
            PongTimeOutListener.TRACKER.add(this, pongExpireTime);
        }
        super.doPing();
    }

    @Override
    protected boolean shutdown() {
        // The deadlines are reset even when super.shutdown reports false.
        boolean closed = super.shutdown();
        if (pongTimeout > 0) {
            PongTimeOutListener.TRACKER.remove(this);
        }
        pongExpireTime = Long.MAX_VALUE;
        heartBeatExpireTime = Long.MAX_VALUE;
        return closed;
    }
}
