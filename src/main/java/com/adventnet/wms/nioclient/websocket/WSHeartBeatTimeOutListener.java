/*
 * A single shared tracker, checked every 10000 ms, that closes WebSocket requests whose heartbeat
 * expiry time has passed and reports each closure to the request's context with event codes -5 and
 * 107. It overrides the hooks of VariableTimeOutListener.
 */
package com.adventnet.wms.nioclient.websocket;

import com.adventnet.wms.nioclient.VariableTimeOutListener;
import com.adventnet.wms.nioclient.http.ContextManager;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WSHeartBeatTimeOutListener extends VariableTimeOutListener {
    
    private static Logger logger = Logger.getLogger(WSHeartBeatTimeOutListener.class.getName());
    public static final WSHeartBeatTimeOutListener TRACKER = new WSHeartBeatTimeOutListener();
    
    private WSHeartBeatTimeOutListener(){
        super("WSHeartBeatTimeOutListener",10000L);
    }

    @Override
    public boolean isExpired(Object obj) {
        return System.currentTimeMillis() >= ((WebSocketRequest) obj).getWSHeartBeatExpireTime();
    }

    @Override
    public boolean isInvalidEntry(Object obj, long time) {
        // Every entry is reported invalid for any time. By contrast, the pong tracker returns
        // false.
        return true;
    }

    @Override
    public void handleExpired(ArrayList list) {
        logger.log(Level.INFO, "WSHeartBeatTimeOutListener Expired Request List size : {0}", new Object[]{list.size()});
        for(Object obj : list){
            // Declared outside the try so the error log can name the request. It is still null if
            // the cast itself fails.
            WebSocketRequest ws = null;
            try {
                ws = (WebSocketRequest) obj;
                ws.close();
                ContextManager.processEventDispatcher(ws.getContext(),ws,-5,107);
            } catch (Exception e) {
                logger.log(Level.SEVERE,"WSHeartBeatTimeOutListener Exception while closing expired websocket connection :: req:"+ws,e);
            }
        }
    }    
}
