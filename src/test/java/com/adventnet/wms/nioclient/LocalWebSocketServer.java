package com.adventnet.wms.nioclient;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

import org.java_websocket.WebSocket;
import org.java_websocket.server.WebSocketServer;

/**
 * The WebSocket peer of the tests and the example: a server on 127.0.0.1, on a free port.
 */
public abstract class LocalWebSocketServer extends WebSocketServer {
    private final CountDownLatch started = new CountDownLatch(1);

    public LocalWebSocketServer() {
        super(new InetSocketAddress("127.0.0.1", 0));
    }

    /** Starts the server and returns its ws:// address. */
    public String begin() throws InterruptedException {
        start();
        started.await();
        return "ws://127.0.0.1:" + getPort();
    }

    public void onClose(WebSocket conn, int code, String reason, boolean remote) {}

    public void onMessage(WebSocket conn, String message) {}

    public void onError(WebSocket conn, Exception ex) {}

    public void onStart() {
        started.countDown();
    }
}
