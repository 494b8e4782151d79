/*
 * Exercises HttpRequest against a JDK HttpServer with three handlers: a gzip body, a chunked body
 * and an echo of method, URI and body. Further tests use raw sockets for a body ended by the
 * stream, a connect timeout versus a refused connect, high-priority pools, and the per-context
 * stats handler. Each test listens on its own context through Events, and send waits up to 5 s for
 * event 1.
 */
package com.adventnet.wms.nioclient.http;

import com.adventnet.wms.nioclient.Events;
import com.adventnet.wms.nioclient.NioConfManager;
import com.adventnet.wms.nioclient.exception.NIOException;
import com.adventnet.wms.nioclient.wmsstats.http.NioAbstractStatsHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class HttpClientTest {
    static String base;

    @BeforeAll
    static void start() throws Exception {
        // A default pool of two selectors, shared by all the tests.
        SelectorPoolFactory.initDefaultPool(2);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/gzip", ex -> {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream z = new GZIPOutputStream(zipped)) {
                z.write("hello gzip".getBytes());
            }
            ex.getResponseHeaders().add("Content-Encoding", "gzip");
            // The content length is the compressed size.
            ex.sendResponseHeaders(200, zipped.size());
            ex.getResponseBody().write(zipped.toByteArray());
            ex.close();
        });
        server.createContext("/chunked", ex -> {
            // Length 0 makes the JDK server use chunked transfer encoding.
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            out.write("one".getBytes());
            // The flush sends "one" as its own chunk, so the client sees two chunks.
            out.flush();
            out.write("two".getBytes());
            out.close();
        });
        server.createContext("/echo", ex -> {
            ByteArrayOutputStream in = new ByteArrayOutputStream();
            InputStream body = ex.getRequestBody();
            for (int b; (b = body.read()) != -1; ) {
                in.write(b);
            }
            // The echo is "METHOD URI body", so an empty body leaves a trailing space.
            byte[] out = (ex.getRequestMethod() + " " + ex.getRequestURI() + " " + in).getBytes();
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    static HttpResponse send(Events events, HttpRequest req) throws Exception {
        req.connect(2000);
        return (HttpResponse) events.take(1, 5000);
    }

    @Test
    void gzipGet() throws Exception {
        HttpResponse res = send(new Events("gzip"), new HttpRequest("gzip", "GET", base + "/gzip", null));
        assertEquals(200, res.getResponseCode());
        assertEquals("hello gzip", res.getResponseString());
    }

    @Test
    void chunkedResponseQueuesChunks() throws Exception {
        Events events = new Events("chunked");
        HttpResponse res = send(events, new HttpRequest("chunked", "GET", base + "/chunked", null));
        // Each chunk comes as event 2 with its bytes and is also queued in the response, where
        // getResponseString returns one chunk per call, in order.
        assertEquals("one", new String((byte[]) events.take(2, 1000)));
        assertEquals("two", new String((byte[]) events.take(2, 1000)));
        assertEquals("one", res.getResponseString());
        assertEquals("two", res.getResponseString());
    }

    @Test
    void postSendsBodyAndUnsupportedTypeIsRefused() throws Exception {
        Events events = new Events("post");
        assertEquals("POST /echo?a=1 hi", send(events, new HttpRequest("post", "POST", base + "/echo?a=1", "hi".getBytes())).getResponseString());
        assertEquals("PUT /echo put", send(events, new HttpRequest("post", "PUT", base + "/echo", "put".getBytes())).getResponseString());
        // DELETE goes out without its body: the echo shows an empty body although "no" was given.
        assertEquals("DELETE /echo ", send(events, new HttpRequest("post", "DELETE", base + "/echo", "no".getBytes())).getResponseString());
        // PATCH is neither a supported GET nor a supported POST method, so connect throws.
        assertThrows(NIOException.class, () -> new HttpRequest("post", "PATCH", base + "/echo", null).connect(1000));
    }

    @Test
    void highPriorityNeedsItsPool() throws Exception {
        Events events = new Events("high");
        HttpRequest req = new HttpRequest("high", "GET", base + "/gzip", null);
        req.setHighPriority(true);
        // Without a high-priority pool for this port, connect throws; init creates one for the
        // port.
        assertThrows(NIOException.class, () -> req.connect(1000));
        SelectorPoolFactory.init(URI.create(base).getPort(), 1, 1);
        assertEquals("hello gzip", send(events, req).getResponseString());
    }

    @Test
    void bodyEndsWithTheStream() throws Exception {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try (Socket s = server.accept()) {
                s.getInputStream().read();
                // HTTP/1.0 with no Content-Length, so the body runs until the socket closes at the
                // end of the try block.
                s.getOutputStream().write("HTTP/1.0 200 OK\r\nX-Test: 1\r\n\r\nuntil the end".getBytes());
            } catch (Exception e) {
                // the test fails on the missing event
            }
        }).start();
        HttpResponse res = send(new Events("eof"), new HttpRequest("eof", "GET", "http://127.0.0.1:" + server.getLocalPort() + "/", null));
        assertEquals("OK", res.getResponseMessage());
        // The header is found by its lower-case name.
        assertEquals("1", res.getResponseHeader("x-test"));
        assertEquals("until the end", res.getResponseString());
        server.close();
    }

    @Test
    void connectTimeoutAndRefused() throws Exception {
        Events events = new Events("connect");
        // Backlog 1: connects are opened until one times out after 300 ms, which leaves the queue
        // full, or until 20 succeed.
        ServerSocket full = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        List<Socket> fill = new ArrayList<Socket>();
        try {
            while (fill.size() < 20) {
                Socket s = new Socket();
                s.connect(full.getLocalSocketAddress(), 300);
                fill.add(s);
            }
        } catch (SocketTimeoutException e) {
            // the backlog is full: further connects never complete
        }
        String url = "http://127.0.0.1:" + full.getLocalPort() + "/";
        // A 100 ms timer notices the 300 ms connect timeout soon after it passes.
        ConnectTimeOutListener.setTimerInterval(100);
        new HttpRequest("connect", "GET", url, null).connect(300);
        // A timed-out connect gives event -1 with true.
        assertEquals(true, events.take(-1, 3000));
        full.close();
        new HttpRequest("connect", "GET", url, null).connect(300);
        // Once the listener is closed the connect is refused, which gives event -1 with false.
        assertEquals(false, events.take(-1, 3000));
    }

    @Test
    void contextStatsHandler() throws Exception {
        List<String> recorded = new ArrayList<String>();
        // The handler for context "stats" records only the callback stats.
        NioConfManager.setInfluxStatsObj("stats", new NioAbstractStatsHandler() {
            public void addWSReadWriteStats(String type, String context, String uri, long timeTaken) {}
            public synchronized void addCallBackListenerStats(String type, String context, String uri, String category, long timeTaken) {
                recorded.add(context + " " + uri + " " + category);
            }
            public void addWsWriteDispersionStats(String context, String remoteIp, String uri, String type, Long timeTaken, Integer dataSize, Integer loopCount, Integer zeroLoopCount) {}
            public void updateWSCompressionStats(String statsName, int datalength, int outputlength, long timetaken) {}
        });
        Events events = new Events("stats");
        send(events, new HttpRequest("stats", "GET", base + "/gzip", null));
        // The sleep lets any stats reporting that follows the callback finish before the check.
        Thread.sleep(300);
        // One callback, recorded under category "msg".
        assertEquals(Arrays.asList("stats /gzip msg"), recorded);
        NioConfManager.removeInfluxStatsObj("stats");
        send(events, new HttpRequest("stats", "GET", base + "/gzip", null));
        Thread.sleep(300);
        // After removal, the second request adds nothing.
        assertEquals(1, recorded.size());
    }
}
