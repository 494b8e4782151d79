package com.adventnet.wms.nioclient;

import com.adventnet.wms.nioclient.http.ContextManager;
import com.adventnet.wms.nioclient.http.HttpRequest;
import com.adventnet.wms.nioclient.http.NioCallBackListener;

import java.util.ArrayList;

/**
 * Test listener: keeps the events of one context, in the order they arrive.
 */
public class Events implements NioCallBackListener {
    private final ArrayList<Object[]> events = new ArrayList<Object[]>();
    /** The number of every event, in the order they arrived. */
    public final ArrayList<Integer> order = new ArrayList<Integer>();

    public Events(String context) {
        ContextManager.addListener(context, this);
    }

    @Override
    public synchronized void onEvent(HttpRequest req, int event, Object data) {
        events.add(new Object[]{event, data});
        order.add(event);
        notifyAll();
    }

    /**
     * Takes the first event of that number, waiting up to timeoutMillis; null when none came.
     */
    public synchronized Object take(int event, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            for (Object[] e : events) {
                if ((Integer) e[0] == event) {
                    events.remove(e);
                    return e[1];
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
    }
}
