package com.adventnet.wms.nioclient.http;

import com.adventnet.wms.nioclient.NioConfManager;
import com.adventnet.wms.nioclient.SSLManager;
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

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;

/**
 * One HTTP request over a non-blocking connection: connect through the selector pool of its port,
 * write the request, read the response into an HttpResponse and close. Its events go to the
 * listener of its context (see NioCallBackListener). https and wss are secure: after the connect
 * a TLS handshake runs with the engine of SSLManager.getSSLEngine, which then wraps all that is
 * written and unwraps all that is read.
 */
public class HttpRequest {
    private static Logger logger = Logger.getLogger(HttpRequest.class.getName());
    protected static final SecureRandom RANDOM = new SecureRandom();
    protected final String context;
    protected final String requestType;
    protected final String host;
    protected final int port;
    protected final boolean secure;
    /** NIOConstants.NIOTCP_CONNECTION_SSL or _PLAIN: what the connection is counted under. */
    private final int connectionType;
    /** The raw path, without the query: what the logs and stats name. */
    protected final String path;
    private final String query;
    private final byte[] body;
    private SocketChannel channel;
    private SelectionKey key;
    private volatile boolean connected = false;
    private boolean highPriority = false;
    private CertValidator certValidator = null;
    private SSLEngine engine = null;
    private boolean handshaking = false;
    /** What is read from the channel before unwrap, and what wrap writes to it. */
    private ByteBuffer netIn;
    private ByteBuffer netOut;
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
        this.secure = "https".equalsIgnoreCase(uri.getScheme()) || "wss".equalsIgnoreCase(uri.getScheme());
        this.connectionType = secure ? NIOConstants.NIOTCP_CONNECTION_SSL : NIOConstants.NIOTCP_CONNECTION_PLAIN;
        this.port = uri.getPort() != -1 ? uri.getPort() : secure ? 443 : 80;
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

    /**
     * For a secure request: the validator checks the server's certificate instead of the SSL
     * context of the host.
     */
    public void setCertValidator(CertValidator certValidator) {
        this.certValidator = certValidator;
    }

    private boolean isPostRequest() {
        return "POST".equals(requestType) || NioConfManager.isSupportedPostRequest(requestType);
    }

    /**
     * Starts the connect; what follows comes as events. A connect that does not complete within
     * connectTimeoutMillis is closed by ConnectTimeOutListener. A secure request takes its engine
     * here, so SSLManager's contexts must be initialized first.
     */
    public void connect(long connectTimeoutMillis) throws NIOException, IOException {
        if (!"GET".equals(requestType) && !NioConfManager.isSupportedGetRequest(requestType) && !isPostRequest()) {
            throw new NIOException("Unsupported request type " + requestType);
        }
        SelectorPool pool = highPriority ? SelectorPoolFactory.getHighPriorityInstance(port) : SelectorPoolFactory.getInstance(port);
        if (pool == null) {
            throw new NIOException("No " + (highPriority ? "high-priority " : "") + "selector pool for port " + port);
        }
        if (secure) {
            engine = SSLManager.getSSLEngine(host, certValidator);
            engine.setUseClientMode(true);
            netIn = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
            netOut = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
        }
        channel = SocketChannel.open();
        channel.configureBlocking(false);
        if (NioConfManager.isTcpNoDelayEnabled()) {
            channel.setOption(StandardSocketOptions.TCP_NODELAY, true);
        }
        NioSelectorFactory.addConnectCount(connectionType);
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
    synchronized void handle(SelectionKey k) {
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

    /**
     * A failed TLS handshake counts as a failed connect.
     */
    private void failed() {
        if (connected && !handshaking) {
            closeByPeer();
        } else if (shutdown()) {
            dispatch(-1, false);
        }
    }

    private synchronized void connected(SelectionKey k) throws IOException {
        connectExpireTime = 0;
        connected = true;
        TCPEventDispatcher.addNewConnection(connectionType);
        k.interestOps(SelectionKey.OP_READ);
        if (engine != null) {
            handshaking = true;
            engine.beginHandshake();
            handshake();
        } else {
            sendRequest();
        }
    }

    /**
     * Drives the TLS handshake as far as it goes without reading; once it is done, writes the
     * request.
     */
    private void handshake() throws IOException {
        while (handshaking) {
            SSLEngineResult.HandshakeStatus status = engine.getHandshakeStatus();
            if (status == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                for (Runnable task; (task = engine.getDelegatedTask()) != null; ) {
                    task.run();
                }
            } else if (status == SSLEngineResult.HandshakeStatus.NEED_WRAP) {
                write(ByteBuffer.allocate(0));
            } else if (status == SSLEngineResult.HandshakeStatus.NEED_UNWRAP) {
                return;
            } else {
                handshaking = false;
                sendRequest();
            }
        }
    }

    private void sendRequest() throws IOException {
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

    /**
     * Writes out, wrapped when the request is secure.
     */
    protected synchronized void write(ByteBuffer out) throws IOException {
        if (engine == null) {
            flush(out);
            return;
        }
        SSLEngineResult.Status status;
        do {
            netOut.clear();
            status = engine.wrap(out, netOut).getStatus();
            netOut.flip();
            flush(netOut);
        } while (out.hasRemaining() && status == SSLEngineResult.Status.OK);
    }

    private void flush(ByteBuffer out) throws IOException {
        while (out.hasRemaining()) {
            if (channel.write(out) == 0) {
                Thread.yield();
            }
        }
    }

    /**
     * Reads into buf (through netIn and unwrap when secure) and hands on what came.
     */
    private void read() throws Exception {
        int before = len;
        boolean end;
        if (engine == null) {
            ensureRoom(1);
            ByteBuffer in = ByteBuffer.wrap(buf, len, buf.length - len);
            end = channel.read(in) < 0;
            len = in.position();
        } else {
            end = channel.read(netIn) < 0 || unwrap();
            if (end && handshaking) {
                throw new SSLException("Connection closed during the TLS handshake");
            }
        }
        if (len > before) {
            onData();
        }
        if (end) {
            onEndOfStream();
        }
    }

    /**
     * Unwraps the records in netIn into buf, driving the handshake on; true once the peer has
     * closed the TLS session.
     */
    private boolean unwrap() throws IOException {
        netIn.flip();
        SSLEngineResult.Status status;
        do {
            ensureRoom(engine.getSession().getApplicationBufferSize());
            ByteBuffer app = ByteBuffer.wrap(buf, len, buf.length - len);
            status = engine.unwrap(netIn, app).getStatus();
            len = app.position();
            handshake();
        } while (status == SSLEngineResult.Status.OK && netIn.hasRemaining());
        netIn.compact();
        return status == SSLEngineResult.Status.CLOSED;
    }

    private void ensureRoom(int room) {
        if (buf.length - len < room) {
            buf = Arrays.copyOf(buf, Math.max(buf.length * 2, len + room));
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
            TCPEventDispatcher.addClosedConnection(connectionType);
        }
        return true;
    }
}
