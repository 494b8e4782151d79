package com.adventnet.wms.nioclient.http;

import com.adventnet.wms.nioclient.NioConfManager;
import com.adventnet.wms.nioclient.exception.NIOException;
import com.adventnet.wms.nioclient.tcp.NioSelectorFactory;
import com.adventnet.wms.nioclient.tcp.TCPEventDispatcher;
import com.adventnet.wms.nioclient.util.NIOCommonUtil;
import com.adventnet.wms.nioclient.util.NIOConstants;
import com.adventnet.wms.nioclient.util.WmsRequestIdGenerator;
import com.adventnet.wms.nioclient.websocket.PingTimeOutListener;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One HTTP request over a plain non-blocking connection: connect through the selector pool of its
 * port, write the request, read the response into an HttpResponse and close. Its events go to the
 * listener of its context (see NioCallBackListener).
 */
public class HttpRequest {
    private static Logger logger = Logger.getLogger(HttpRequest.class.getName());
    protected static final SecureRandom RANDOM = new SecureRandom();
    protected final String context;
    protected final String requestType;
    protected final String host;
    protected final int port;
    /** The raw path, without the query: what the logs and stats name. */
    protected final String path;
    private final String query;
    private final byte[] body;
    private SocketChannel channel;
    private SelectionKey key;
    private volatile boolean connected = false;
    private boolean highPriority = false;
    private final AtomicBoolean closed = new AtomicBoolean();
    private volatile long connectExpireTime = 0;
    protected volatile long pingExpireTime = Long.MAX_VALUE;
    protected long pingInterval = 0;
    protected HttpResponse response;
    private int contentLength = -1;
    protected byte[] buf = new byte[8192];
    protected int len = 0;

    public HttpRequest(String context, String requestType, String url, byte[] body) {
        URI uri = URI.create(url);
        this.context = context;
        this.requestType = requestType;
        this.host = uri.getHost();
        this.port = uri.getPort() == -1 ? 80 : uri.getPort();
        this.path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        this.query = uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery();
        this.body = body;
    }

    public String getContext() {
        return context;
    }

    public HttpResponse getResponse() {
        return response;
    }

    /**
     * A high-priority request is registered with the high-priority selector pool of its port.
     */
    public void setHighPriority(boolean highPriority) {
        this.highPriority = highPriority;
    }

    private boolean isPostRequest() {
        return "POST".equals(requestType) || NioConfManager.isSupportedPostRequest(requestType);
    }

    /**
     * Starts the connect; what follows comes as events. A connect that does not complete within
     * connectTimeoutMillis is closed by ConnectTimeOutListener.
     */
    public void connect(long connectTimeoutMillis) throws NIOException, IOException {
        if (!"GET".equals(requestType) && !NioConfManager.isSupportedGetRequest(requestType) && !isPostRequest()) {
            throw new NIOException("Unsupported request type " + requestType);
        }
        SelectorPool pool = highPriority ? SelectorPoolFactory.getHighPriorityInstance(port) : SelectorPoolFactory.getInstance(port);
        if (pool == null) {
            throw new NIOException("No " + (highPriority ? "high-priority " : "") + "selector pool for port " + port);
        }
        channel = SocketChannel.open();
        channel.configureBlocking(false);
        if (NioConfManager.isTcpNoDelayEnabled()) {
            channel.setOption(StandardSocketOptions.TCP_NODELAY, true);
        }
        NioSelectorFactory.addConnectCount(NIOConstants.NIOTCP_CONNECTION_PLAIN);
        long expireTime = System.currentTimeMillis() + connectTimeoutMillis;
        connectExpireTime = expireTime;
        try {
            boolean done = channel.connect(new InetSocketAddress(host, port));
            key = pool.register(channel, done ? SelectionKey.OP_READ : SelectionKey.OP_CONNECT, this);
            if (done) {
                connected(key);
            } else {
                ConnectTimeOutListener.TRACKER.add(key, expireTime);
            }
        } catch (IOException e) {
            logger.log(Level.INFO, "Connect failed :: " + host + ":" + port, e);
            failed();
        }
    }

    /**
     * Called by the selector thread with the ready key.
     */
    void handle(SelectionKey k) {
        key = k;
        try {
            if (k.isConnectable()) {
                if (channel.finishConnect()) {
                    connected(k);
                }
            } else if (k.isReadable()) {
                read();
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Request failed :: " + host + ":" + port + path, e);
            failed();
        }
    }

    private void failed() {
        if (connected) {
            closeByPeer();
        } else if (shutdown()) {
            dispatch(-1, false);
        }
    }

    private void connected(SelectionKey k) throws IOException {
        connectExpireTime = 0;
        connected = true;
        TCPEventDispatcher.addNewConnection(NIOConstants.NIOTCP_CONNECTION_PLAIN);
        k.interestOps(SelectionKey.OP_READ);
        boolean withBody = body != null && isPostRequest();
        String head = requestType + " " + path + query + " HTTP/1.1\r\nHost: " + host + ":" + port + "\r\n"
                + (withBody ? "Content-Length: " + body.length + "\r\n" : "") + requestHeaders() + "\r\n";
        ByteBuffer out = ByteBuffer.allocate(head.length() + (withBody ? body.length : 0));
        out.put(head.getBytes(StandardCharsets.ISO_8859_1));
        if (withBody) {
            out.put(body);
        }
        out.flip();
        write(out);
    }

    /**
     * Headers added after Host and Content-Length, each ending in CRLF.
     */
    protected String requestHeaders() {
        return "";
    }

    protected synchronized void write(ByteBuffer out) throws IOException {
        while (out.hasRemaining()) {
            if (channel.write(out) == 0) {
                Thread.yield();
            }
        }
    }

    private void read() throws Exception {
        if (len == buf.length) {
            buf = Arrays.copyOf(buf, len * 2);
        }
        int n = channel.read(ByteBuffer.wrap(buf, len, buf.length - len));
        if (n < 0) {
            onEndOfStream();
        } else if (n > 0) {
            len += n;
            onData();
        }
    }

    protected void onData() throws Exception {
        if (readHead()) {
            readBody();
        }
    }

    /**
     * Reads the status line and headers once they are all in; true once the response holds them.
     */
    protected boolean readHead() throws NIOException {
        if (response != null) {
            return true;
        }
        int end = indexOf("\r\n\r\n");
        if (end < 0) {
            return false;
        }
        String[] lines = new String(buf, 0, end, StandardCharsets.ISO_8859_1).split("\r\n");
        consume(end + 4);
        String[] status = lines[0].split(" ", 3);
        HttpResponse res = new HttpResponse(WmsRequestIdGenerator.getUniqueId());
        res.setResponseCode(status[1]);
        res.setResponseMessage(status.length > 2 ? status[2] : "");
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                res.addHeader(lines[i].substring(0, colon).trim().toLowerCase(), lines[i].substring(colon + 1).trim());
            }
        }
        String length = res.getResponseHeader("content-length");
        contentLength = length != null ? Integer.parseInt(length) : (res.getResponseCode() == 204 || res.getResponseCode() == 304) ? 0 : -1;
        response = res;
        return true;
    }

    private void readBody() {
        if (response.isChunked()) {
            int eol;
            while ((eol = indexOf("\r\n")) >= 0) {
                int size = Integer.parseInt(new String(buf, 0, eol, StandardCharsets.ISO_8859_1).split(";")[0].trim(), 16);
                if (size == 0) {
                    complete();
                    return;
                }
                if (len < eol + size + 4) {
                    return;
                }
                byte[] chunk = Arrays.copyOfRange(buf, eol + 2, eol + 2 + size);
                consume(eol + size + 4);
                response.addChunk(chunk);
                dispatch(2, chunk);
            }
        } else if (contentLength >= 0 && len >= contentLength) {
            response.setBody(Arrays.copyOf(buf, contentLength));
            complete();
        }
    }

    private void complete() {
        dispatch(1, response);
        shutdown();
    }

    /**
     * A response with neither Content-Length nor chunks ends with the stream; anything else
     * ending there was closed by the peer.
     */
    protected void onEndOfStream() {
        if (response != null && !response.isChunked() && contentLength < 0) {
            response.setBody(Arrays.copyOf(buf, len));
            complete();
        } else {
            closeByPeer();
        }
    }

    protected void closeByPeer() {
        if (shutdown()) {
            dispatch(-5, NioCallBackListener.CLOSED_BY_PEER);
        }
    }

    protected int indexOf(String pattern) {
        byte[] p = pattern.getBytes(StandardCharsets.ISO_8859_1);
        outer:
        for (int i = 0; i + p.length <= len; i++) {
            for (int j = 0; j < p.length; j++) {
                if (buf[i + j] != p[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    protected void consume(int n) {
        System.arraycopy(buf, n, buf, 0, len - n);
        len -= n;
    }

    protected void dispatch(int event, Object data) {
        ContextManager.processEventDispatcher(context, this, event, data);
    }

    /**
     * Writes a masked WebSocket frame; the payload is a control frame's, under 126 bytes.
     */
    protected void writeFrame(int opcode, byte[] payload) throws IOException {
        byte[] mask = new byte[4];
        RANDOM.nextBytes(mask);
        ByteBuffer out = ByteBuffer.allocate(6 + payload.length);
        out.put((byte) (0x80 | opcode)).put((byte) (0x80 | payload.length)).put(mask);
        for (int i = 0; i < payload.length; i++) {
            out.put((byte) (payload[i] ^ mask[i % 4]));
        }
        out.flip();
        write(out);
    }

    /**
     * Sends a ping and arms the next one. A closed request sends nothing.
     */
    public void doPing() {
        if (!isOpen()) {
            return;
        }
        try {
            writeFrame(0x9, new byte[0]);
        } catch (IOException e) {
            logger.log(Level.INFO, "Ping failed :: " + host + ":" + port + path, e);
        }
        armPing();
    }

    protected void armPing() {
        if (pingInterval > 0 && isOpen()) {
            pingExpireTime = System.currentTimeMillis() + pingInterval;
            PingTimeOutListener.TRACKER.add(this, pingExpireTime);
        }
    }

    public long getPingExpireTime() {
        return pingExpireTime;
    }

    public boolean isInvalidPingTimeoutEntry(long time) {
        return time != pingExpireTime;
    }

    public boolean isConnectExpired() {
        return connectExpireTime > 0 && System.currentTimeMillis() >= connectExpireTime;
    }

    public boolean isInvalidConnectExpireTime(long time) {
        return time != connectExpireTime;
    }

    protected boolean isOpen() {
        return !closed.get();
    }

    /**
     * Closes the connection; safe to call twice. Dispatches nothing.
     */
    public void close() {
        shutdown();
    }

    /**
     * Closes the connection; true only for the call that closed it.
     */
    protected boolean shutdown() {
        if (!closed.compareAndSet(false, true)) {
            return false;
        }
        connectExpireTime = 0;
        if (key != null) {
            NIOCommonUtil.safeClose(key);
        } else if (channel != null) {
            try {
                channel.close();
            } catch (IOException e) {
                // already closed
            }
        }
        if (connected) {
            TCPEventDispatcher.addClosedConnection(NIOConstants.NIOTCP_CONNECTION_PLAIN);
        }
        return true;
    }
}
