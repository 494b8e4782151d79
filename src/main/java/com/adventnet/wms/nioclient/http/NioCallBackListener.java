package com.adventnet.wms.nioclient.http;

/**
 * Receives the events of the requests of one context (see ContextManager.addListener). Events run
 * on TCPEventDispatcher's threads; those of one request run one after another, in the order they
 * happened.
 * <ul>
 * <li>-1: the connect or the TLS handshake failed; data is a Boolean, true when the connect timed
 * out.</li>
 * <li>-5: the connection closed; data is an Integer reason: 106 pong timeout, 107 heartbeat
 * timeout, {@link #CLOSED_BY_PEER} closed by the peer or end of stream.</li>
 * <li>1: the response is complete, or the WebSocket handshake is done; data is the HttpResponse.</li>
 * <li>2: data was queued in the response; data is the WSData or the chunk.</li>
 * </ul>
 */
public interface NioCallBackListener {

    int CLOSED_BY_PEER = 105;

    void onEvent(HttpRequest req, int event, Object data);
}
