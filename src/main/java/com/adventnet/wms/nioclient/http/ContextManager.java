package com.adventnet.wms.nioclient.http;

import com.adventnet.wms.nioclient.constants.NioConstants;
import com.adventnet.wms.nioclient.tcp.TCPEventDispatcher;
import com.adventnet.wms.nioclient.wmsstats.http.NioAbstractStatsHandler;

import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds per context (the name a request is made under) its listener and its stats handler, and
 * dispatches the events of the requests to the listener.
 */
public class ContextManager {
    private static Logger logger = Logger.getLogger(ContextManager.class.getName());
    private static ConcurrentHashMap<String, NioAbstractStatsHandler> statsHandlers = new ConcurrentHashMap<String, NioAbstractStatsHandler>();
    private static ConcurrentHashMap<String, NioCallBackListener> listeners = new ConcurrentHashMap<String, NioCallBackListener>();

    public static void addInfluxStatsInfo(String context, NioAbstractStatsHandler obj) {
        statsHandlers.put(context, obj);
    }

    public static void removeInfluxStatsInfo(String context) {
        statsHandlers.remove(context);
    }

    /**
     * The context's stats handler, else the one under NioConstants.DEFAULT, else null.
     */
    public static NioAbstractStatsHandler getInfluxStatsObj(String context) {
        NioAbstractStatsHandler obj = statsHandlers.get(context);
        return obj != null ? obj : statsHandlers.get(NioConstants.DEFAULT);
    }

    public static void addListener(String context, NioCallBackListener listener) {
        listeners.put(context, listener);
    }

    /**
     * Runs the context's listener on TCPEventDispatcher's threads, the events of one request one
     * after another in the order dispatched, and records the time the callback took with the
     * context's stats handler.
     */
    public static void processEventDispatcher(final String context, final HttpRequest req, final int event, final Object data) {
        final NioCallBackListener listener = listeners.get(context);
        if (listener == null) {
            logger.log(Level.INFO, "No listener for context {0}, event {1} dropped", new Object[]{context, event});
            return;
        }
        TCPEventDispatcher.execute(req, () -> {
            long start = System.currentTimeMillis();
            try {
                listener.onEvent(req, event, data);
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception in listener of context " + context, ex);
            }
            NioAbstractStatsHandler stats = getInfluxStatsObj(context);
            if (stats != null) {
                String category = event == -5 ? NioConstants.CLOSE : event == -1 ? NioConstants.TCPEVENTDISPATCH_CONNECTFAILURE : NioConstants.MSG;
                stats.addCallBackListenerStats(req.secure ? NioConstants.SSL : NioConstants.PLAIN, context, req.path, category, System.currentTimeMillis() - start);
            }
        });
    }
}
