/*
 * A single shared tracker, checked at the interval from NioConfManager, that finds HTTP requests
 * whose ping expiry time has passed and calls doPing on each one. It overrides the expiry,
 * invalid-entry and expired-batch hooks of VariableTimeOutListener.
 */
package com.adventnet.wms.nioclient.websocket;

import com.adventnet.wms.nioclient.NioConfManager;
import com.adventnet.wms.nioclient.VariableTimeOutListener;
import com.adventnet.wms.nioclient.http.HttpRequest;

import java.util.ArrayList;
import java.util.logging.Logger;

public class PingTimeOutListener extends VariableTimeOutListener {
    private static final Logger logger = Logger.getLogger(PingTimeOutListener.class.getName());
    public static final PingTimeOutListener TRACKER = new PingTimeOutListener();

    private PingTimeOutListener() {
        super("NIO/PingTimeOutListener",NioConfManager.getPingTimeOutTrackerInterval());
    }

    @Override
    public boolean isExpired(Object obj) {
        HttpRequest req = (HttpRequest) obj;
        // Uses >=, so a request counts as expired in the very millisecond its ping expiry time is
        // reached.
        return System.currentTimeMillis() >= req.getPingExpireTime();
    }

    @Override
    public boolean isInvalidEntry(Object obj, long time) {
        HttpRequest req = (HttpRequest) obj;
        // The request decides for itself whether its entry for this time is stale.
        return req.isInvalidPingTimeoutEntry(time); 
    }

    @Override
    public void handleExpired(ArrayList list) {
        if(NioConfManager.isPingTimeoutDebugLogEnabled()) {
            logger.info("Ping Request List : "+list.size());
        }
        // Each entry in the batch is cast to HttpRequest, so the list must hold only requests.
        for(Object obj : list) {
            HttpRequest client = (HttpRequest) obj;
            client.doPing();
        }
    }  
}
