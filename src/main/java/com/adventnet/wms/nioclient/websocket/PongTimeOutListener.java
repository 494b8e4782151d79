/*
 * A single shared tracker, checked at the interval from NioConfManager, that closes WebSocket
 * requests whose pong expiry time has passed and then reports each closure to the request's
 * context. It overrides the expiry, invalid-entry and expired-batch hooks of
 * VariableTimeOutListener.
 */
package com.adventnet.wms.nioclient.websocket;

import com.adventnet.wms.nioclient.NioConfManager;
import com.adventnet.wms.nioclient.VariableTimeOutListener;
import com.adventnet.wms.nioclient.http.ContextManager;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PongTimeOutListener extends VariableTimeOutListener {
    private static Logger logger = Logger.getLogger(PongTimeOutListener.class.getName());
    public static final PongTimeOutListener TRACKER = new PongTimeOutListener();

    private PongTimeOutListener() {
        super("NIO/PongTimeOutListener",NioConfManager.getPongTimeOutTrackerInterval());
    }

    @Override
    public boolean isExpired(Object obj) {
        WebSocketRequest req = (WebSocketRequest)obj;
        return System.currentTimeMillis() >= req.getPongExpireTime();
    }

    @Override
    public boolean isInvalidEntry(Object obj, long time) {
        // No entry is ever reported invalid, whatever the time.
        return false;
    }

    @Override
    public void handleExpired(ArrayList list) {
        logger.log(Level.INFO, "NIO : Expired Pong List : {0}", new Object[]{list.size()});
        for(Object obj : list){
            try {
                WebSocketRequest ws = (WebSocketRequest) obj;
                // The socket is closed before the context is notified with event codes -5 and 106.
                // The try sits inside the loop, so a failure on one request is logged and the rest
                // of the batch still gets handled.
                ws.close();
                ContextManager.processEventDispatcher(ws.getContext(),ws,-5,106);
            } catch (Exception e) {
                logger.log(Level.SEVERE,"Exception while handling expired objects in PongTimeOutListener",e);
            }
        }
    }    
}
