/*
 * Keeps objects in a time-ordered map under the instance lock, and runs one daemon thread that
 * removes the due objects each round. The removal happens under that lock, but the expired objects
 * go to handleExpired outside it, so handleExpired may call add or remove. Subclasses decide
 * through isExpired and isInvalidEntry which objects leave the map.
 */
package com.adventnet.wms.nioclient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Tracks objects filed under an expire time. Every interval its daemon thread looks at the entries
 * whose time has come: an expired object goes to handleExpired, an invalid entry (the object was
 * filed again under another time) is dropped, any other stays for the next round.
 */
public abstract class VariableTimeOutListener {
    private static Logger logger = Logger.getLogger(VariableTimeOutListener.class.getName());
    /**
     * Maps an expire time in milliseconds to the objects filed under it; one object may sit under
     * several times, and no emptied list is kept.
     */
    private final TreeMap<Long, ArrayList<Object>> entries = new TreeMap<Long, ArrayList<Object>>();
    /**
     * Volatile so that a value set from another thread is taken on the thread's next sleep.
     */
    protected volatile long interval;
    protected final Thread thread;

    public VariableTimeOutListener(String threadName, long intervalMillis) {
        this.interval = intervalMillis;
        thread = new Thread(this::track, threadName);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Adding the same object twice under one time lists it twice.
     */
    public synchronized void add(Object obj, long expireTime) {
        ArrayList<Object> list = entries.get(expireTime);
        if (list == null) {
            list = new ArrayList<Object>();
            entries.put(expireTime, list);
        }
        list.add(obj);
    }

    /**
     * Removes every occurrence of the object under every time.
     */
    public synchronized void remove(Object obj) {
        Iterator<ArrayList<Object>> itr = entries.values().iterator();
        while (itr.hasNext()) {
            ArrayList<Object> list = itr.next();
            list.removeAll(Collections.singleton(obj));
            if (list.isEmpty()) {
                itr.remove();
            }
        }
    }

    private void track() {
        while (true) {
            try {
                // An interrupt only ends the wait early; the round then runs as usual.
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                // woken to take a new interval
            }
            try {
                ArrayList<Object> expired = collectExpired();
                if (!expired.isEmpty()) {
                    handleExpired(expired);
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception in " + thread.getName(), ex);
            }
        }
    }

    private synchronized ArrayList<Object> collectExpired() {
        ArrayList<Object> expired = new ArrayList<Object>();
        // An inclusive view of the times not after now: with now at 1000, keys 990 and 1000 are
        // visited and 1010 is not. Removing through the view's iterator removes from the map
        // itself.
        Iterator<Map.Entry<Long, ArrayList<Object>>> itr = entries.headMap(System.currentTimeMillis(), true).entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry<Long, ArrayList<Object>> entry = itr.next();
            Iterator<Object> objs = entry.getValue().iterator();
            while (objs.hasNext()) {
                Object obj = objs.next();
                // An object that is neither expired nor invalid stays and is looked at again next
                // round.
                if (isExpired(obj)) {
                    expired.add(obj);
                    objs.remove();
                } else if (isInvalidEntry(obj, entry.getKey())) {
                    objs.remove();
                }
            }
            if (entry.getValue().isEmpty()) {
                itr.remove();
            }
        }
        return expired;
    }

    public abstract boolean isExpired(Object obj);

    public abstract boolean isInvalidEntry(Object obj, long time);

    public abstract void handleExpired(ArrayList list);
}
