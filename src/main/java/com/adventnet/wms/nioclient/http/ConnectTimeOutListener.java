/*
 * Singleton timer listener that finds selection keys whose connect phase has run past its deadline
 * and tears them down. The parent timer asks isExpired and isInvalidEntry per tracked key, reading
 * the HttpRequest attached to the key. It then hands the expired keys to handleExpired, which
 * closes each request and notifies the event dispatcher. The interval starts at 10000 ms and can
 * be changed through setTimerInterval.
 */
package com.adventnet.wms.nioclient.http;

import com.adventnet.wms.nioclient.VariableTimeOutListenerV2;
import com.adventnet.wms.nioclient.util.NIOCommonUtil;

import java.nio.channels.SelectionKey;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConnectTimeOutListener extends VariableTimeOutListenerV2 {
	private static Logger logger = Logger.getLogger(ConnectTimeOutListener.class.getName());
	private static long timerinterval = 10000;  // 10 secs
    public static final ConnectTimeOutListener TRACKER = new ConnectTimeOutListener(timerinterval);
	
	private ConnectTimeOutListener(long timerinterval) {
		super("NIO/ConnectTimeOutListener", timerinterval);
	}
	
	@Override
	public boolean isExpired(Object obj) {
		try
		{
			SelectionKey key = (SelectionKey) obj;
			HttpRequest req = (HttpRequest)key.attachment();
			return req.isConnectExpired();
		}
		catch(Exception ex)
		{
			return true;
		}
	}
	
	@Override
	public boolean isInvalidEntry(Object obj, long time) {
		try
		{
			SelectionKey key = (SelectionKey) obj;
			HttpRequest req = (HttpRequest)key.attachment();
			return req.isInvalidConnectExpireTime(time);
		}
		catch(Exception ex)
		{
			return true;
		}
	}

	@Override
	public void handleExpired(ArrayList objlist) {
		logger.log(Level.INFO,"Expired Connect list : {0}",objlist.size());
		Iterator itr = objlist.iterator();
		SelectionKey key = null;
		
		while(itr.hasNext())
		{
			try
			{
				key = (SelectionKey)itr.next();
				if(key != null)
				{
					HttpRequest req = (HttpRequest) key.attachment();
					
					if (req != null) 
					{
						req.close();					
						// Passes -1 and true to the dispatcher after the request is closed, so
						// listeners hear about the connect timeout.
						ContextManager.processEventDispatcher(req.getContext(),req,-1,true);
					}
					else
					{
						NIOCommonUtil.safeClose(key);
					}
					
					// The key is detached whichever branch ran, so a later sweep or event sees no
					// request on it.
					key.attach(null);				
				}
			}
			catch(Exception ex)
			{
				logger.log(Level.INFO,"CONNECT TIMEOUT LISTENER ERROR : ",ex);
			}
		}
	}

	/**
	 * Updates both the static default and the live singleton's interval, since TRACKER was built
	 * with the earlier value.
	 */
	public static void setTimerInterval(long interval) {
		timerinterval = interval;
		TRACKER.setInterval(interval);
	}
}
