/*
 * Static registry of SelectorPool instances keyed by port, with a separate map for high-priority
 * pools. The init overloads fill in the missing count, high-priority count and timeout, then
 * create, initialise and store the pools. Lookups fall back to the pool registered under port -1,
 * so initDefaultPool must run before lookups for unregistered ports can succeed.
 */
package com.adventnet.wms.nioclient.http;

import com.adventnet.wms.nioclient.NioConfManager;

import java.io.IOException;
import java.util.HashMap;

public class SelectorPoolFactory {
	
	/**
	 * Keys are the port number converted to a string, such as "8080" or "-1", and never Integer
	 * objects. The maps are plain, unsynchronised HashMaps.
	 */
	private static HashMap selectorPoolMap = new HashMap();
	private static HashMap highpriorityselectorPoolMap = new HashMap();

	private static final int DEFAULT_PORT = -1;	
	
	/**
	 * Tries the exact port, then the default "-1" entry. It returns null when neither was
	 * initialised.
	 */
	public static SelectorPool getInstance(int port) {
		
		if(selectorPoolMap.containsKey(""+port))
		{
			return (SelectorPool)selectorPoolMap.get(""+port);
		}
		else if(selectorPoolMap.containsKey(""+DEFAULT_PORT))
		{
			return (SelectorPool)selectorPoolMap.get(""+DEFAULT_PORT);
		}

		return null;
	}
	

    public static SelectorPool getHighPriorityInstance(int port) {

		if(highpriorityselectorPoolMap.containsKey(""+port))
		{
			return (SelectorPool)highpriorityselectorPoolMap.get(""+port);
		}
		else if(highpriorityselectorPoolMap.containsKey(""+DEFAULT_PORT))
		{
			return (SelectorPool)highpriorityselectorPoolMap.get(""+DEFAULT_PORT);
		}

		return null;
	}

	public static void init(int port,int count) throws IOException {
		init(port,count,-1);
	}

	public static void init(int port,int count ,int highprioritycount) throws IOException {
		init(port,count,highprioritycount,NioConfManager.getKeyActiveSelectTimeOut());
	}

	public static void initDefaultPool(int count) throws IOException {
		initDefaultPool(count,-1,NioConfManager.getKeyActiveSelectTimeOut());
	}

	public static void initDefaultPool(int count, int timeout) throws IOException {
		initDefaultPool(count,-1,timeout);
	}
	
	public static void initDefaultPool(int count, int highprioritycount, int timeout) throws IOException {
		init(DEFAULT_PORT,count,highprioritycount,timeout);
	}

	/**
	 * put replaces any pool already stored for the port. The high-priority pool is built only when
	 * highprioritycount is not -1, and without the timeout argument.
	 */
	public static void init(int port,int count,int highprioritycount,int timeout) throws IOException {
		SelectorPool httppool = new SelectorPoolImpl(count,timeout);
		httppool.init();
		selectorPoolMap.put(""+port, httppool);

		if(highprioritycount != -1)
		{
			SelectorPool highpriorityhttppool = new SelectorPoolImpl(highprioritycount);
			highpriorityhttppool.init();
			highpriorityselectorPoolMap.put(""+port, highpriorityhttppool);
		}
	}
}
