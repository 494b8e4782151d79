/*
 * Starts an HTTP server and a WebSocket server on free local ports, then sends one GET and opens
 * one WebSocket with pings through the default selector pool, printing what the listener of
 * context "example" receives. Event 1 carries a response, event 2 a WebSocket frame, and any other
 * event is printed as it comes.
 */
package com.adventnet.wms.nioclient;

import com.adventnet.wms.nioclient.http.ContextManager;
import com.adventnet.wms.nioclient.http.HttpRequest;
import com.adventnet.wms.nioclient.http.HttpResponse;
import com.adventnet.wms.nioclient.http.SelectorPoolFactory;
import com.adventnet.wms.nioclient.websocket.WSData;
import com.adventnet.wms.nioclient.websocket.WebSocketRequest;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ClientHandshake;

/**
 * README's example: a GET and a WebSocket with pings, against local servers that it starts.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // Port 0 lets the system pick a free port, read back when the URL is built.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            byte[] body = "hello from the HTTP server".getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        http.start();
        // On open the server sends two text frames; each ping it receives is printed before the
        // library's own handling.
        LocalWebSocketServer ws = new LocalWebSocketServer() {
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                conn.send("first frame");
                conn.send("second frame");
            }
            public void onWebsocketPing(WebSocket conn, Framedata f) {
                System.out.println("server received a ping");
                super.onWebsocketPing(conn, f);
            }
        };
        String wsUrl = ws.begin();

        // Sets the interval of the ping timeout tracker to 250 ms.
        NioConfManager.setPingTimeOutTrackerInterval(250);
        // The default pool must exist before any connect.
        SelectorPoolFactory.initDefaultPool(1);
        ContextManager.addListener("example", (req, event, data) -> {
            if (event == 1) {
                HttpResponse res = (HttpResponse) data;
                // A 101 response is printed without a body.
                System.out.println("response " + res.getResponseCode() + (res.getResponseCode() == 101 ? "" : ": " + res.getResponseString()));
            } else if (event == 2) {
                System.out.println("frame: " + new String(((WSData) data).getData()));
            } else {
                System.out.println("event " + event + ": " + data);
            }
        });
        new HttpRequest("example", "GET", "http://127.0.0.1:" + http.getAddress().getPort() + "/", null).connect(5000);
        WebSocketRequest socket = new WebSocketRequest("example", wsUrl + "/");
        // A 500 ms ping interval; the 1800 ms sleep leaves time for several pings.
        socket.setPingInterval(500);
        socket.connect(5000);
        Thread.sleep(1800);
        // The socket is closed before the servers stop.
        socket.close();
        http.stop(0);
        ws.stop();
    }
}
