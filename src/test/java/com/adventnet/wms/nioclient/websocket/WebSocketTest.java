/*
 * Runs the WebSocket client against a local Java-WebSocket server that behaves differently for
 * each request path. The tests check frame delivery order, ping and pong handling, and the
 * heartbeat timeout. Each test builds an Events with the same name it passes to open(), then reads
 * that socket's callbacks back from it with a timeout. The server-side counters pongs and pings
 * are static, so they are shared by every test in the class.
 */
package com.adventnet.wms.nioclient.websocket;

import com.adventnet.wms.nioclient.Events;
import com.adventnet.wms.nioclient.LocalWebSocketServer;
import com.adventnet.wms.nioclient.NioConfManager;
import com.adventnet.wms.nioclient.http.HttpRequest;
import com.adventnet.wms.nioclient.http.HttpResponse;
import com.adventnet.wms.nioclient.http.NioCallBackListener;
import com.adventnet.wms.nioclient.http.SelectorPoolFactory;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ClientHandshake;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class WebSocketTest {
    /**
     * 100 copies of "two" make a 300-character text frame.
     */
    static final String LONG = String.join("", Collections.nCopies(100, "two"));
    static final AtomicInteger pongs = new AtomicInteger();
    static final Map<String, AtomicInteger> pings = new ConcurrentHashMap<String, AtomicInteger>();
    static String base;

    /** /frames pings, sends three frames and closes on the pong, /feed sends a frame every 300 ms, /mute answers no ping. */
    @BeforeAll
    static void start() throws Exception {
        // Short tracker intervals let the pong timeouts set in the tests be noticed well within
        // the tests' waits.
        NioConfManager.setPingTimeOutTrackerInterval(100);
        NioConfManager.setPongTimeOutTrackerInterval(100);
        SelectorPoolFactory.initDefaultPool(1);
        // begin() starts the server and returns the base URL that open() prefixes to each path.
        base = new LocalWebSocketServer() {
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                if (conn.getResourceDescriptor().equals("/frames")) {
                    // The ping goes out before the three data frames, and the server closes only
                    // when the pong comes back, so the test expects the close after all three
                    // frames.
                    conn.sendPing();
                    // The non-ASCII character checks UTF-8 decoding of text frames; the byte array
                    // goes out as a binary frame.
                    conn.send("h\u00e9llo");
                    conn.send(LONG);
                    conn.send(new byte[]{1, 2, 3});
                } else if (conn.getResourceDescriptor().equals("/feed")) {
                    // One sender thread runs per /feed connection, and it stops when the
                    // connection closes or the thread is interrupted.
                    new Thread(() -> {
                        while (conn.isOpen()) {
                            conn.send("beat");
                            try {
                                Thread.sleep(300);
                            } catch (InterruptedException e) {
                                return;
                            }
                        }
                    }).start();
                }
            }
            public void onWebsocketPong(WebSocket conn, Framedata f) {
                // Only /frames gets a ping from the server, so the pong that arrives here closes
                // that connection.
                pongs.incrementAndGet();
                conn.close();
            }
            public void onWebsocketPing(WebSocket conn, Framedata f) {
                // Counts client pings per path. /mute skips the library's default handling, which
                // replies with a pong, so its client never gets one.
                pings.computeIfAbsent(conn.getResourceDescriptor(), k -> new AtomicInteger()).incrementAndGet();
                if (!conn.getResourceDescriptor().equals("/mute")) {
                    super.onWebsocketPing(conn, f);
                }
            }
        }.begin();
    }

    static WebSocketRequest open(String path, long ping, long pong, long heartBeat) throws Exception {
        // The first argument is the request name that a matching Events collects under; the URL is
        // base plus the path.
        WebSocketRequest ws = new WebSocketRequest(path, base + path);
        ws.setPingInterval(ping);
        ws.setPongTimeout(pong);
        ws.setHeartBeatTimeout(heartBeat);
        ws.connect(2000);
        return ws;
    }

    @Test
    void framesInOrderThenClose() throws Exception {
        Events events = new Events("/frames") {
            public void onEvent(HttpRequest req, int event, Object data) {
                // order.size() == 1 means only the handshake event 1 has been recorded so far.
                // That makes this a stall of the first data frame by 0.2 s.
                if (event == 2 && order.size() == 1) {
                    LockSupport.parkNanos(200000000); // a slow first frame, which no later event may overtake
                }
                super.onEvent(req, event, data);
            }
        };
        open("/frames", 0, 0, 0);
        // Event 1 carries the handshake response, and 101 is the HTTP switching-protocols status.
        assertEquals(101, ((HttpResponse) events.take(1, 5000)).getResponseCode());
        assertEquals(NioCallBackListener.CLOSED_BY_PEER, events.take(-5, 5000));
        // The order must still be 1, 2, 2, 2, -5 despite the stall, so a later frame or the close
        // never overtakes a callback still running for the same socket.
        assertEquals(Arrays.asList(1, 2, 2, 2, -5), events.order);
        // Successive take(2, 0) calls return the three frames in the order they were sent.
        assertEquals("h\u00e9llo", new String(((WSData) events.take(2, 0)).getData(), StandardCharsets.UTF_8));
        assertEquals(LONG, new String(((WSData) events.take(2, 0)).getData()));
        assertArrayEquals(new byte[]{1, 2, 3}, ((WSData) events.take(2, 0)).getData());
        // The client answered the server's single ping exactly once.
        assertEquals(1, pongs.get());
    }

    @Test
    void pingsAndPongTimeout() throws Exception {
        Events answered = new Events("/answered"), mute = new Events("/mute");
        // Pings go out every 200 with a pong timeout of 500.
        WebSocketRequest ws = open("/answered", 200, 500, 0);
        open("/mute", 200, 500, 0);
        // /mute never replies with a pong, so its socket ends with a -5 event carrying 106.
        assertEquals(106, mute.take(-5, 5000));
        // /answered must stay open for a further 1000, since its pongs keep it alive. By then at
        // least 4 pings, 200 apart, have reached the server.
        assertNull(answered.take(-5, 1000));
        assertTrue(pings.get("/answered").get() >= 4);
        ws.close();
        // Once the client closes, the ping count must not grow over the next 500, so closing stops
        // the pinger.
        int sent = pings.get("/answered").get();
        Thread.sleep(500);
        assertEquals(sent, pings.get("/answered").get());
        // A close started by the client itself produces no -5 event here.
        assertNull(answered.take(-5, 500));
    }

    @Test
    void heartBeatTimeout() throws Exception {
        Events silent = new Events("/silent"), fed = new Events("/feed");
        // /silent gets no frame after the handshake, so 3000 without data ends it with a -5 event
        // carrying 107.
        open("/silent", 0, 0, 3000);
        WebSocketRequest ws = open("/feed", 0, 0, 3000);
        assertEquals(107, silent.take(-5, 15000));
        // /feed received a frame every 300, well inside 3000, so it is still open after /silent
        // has been closed.
        assertNull(fed.take(-5, 500));
        ws.close();
    }
}
