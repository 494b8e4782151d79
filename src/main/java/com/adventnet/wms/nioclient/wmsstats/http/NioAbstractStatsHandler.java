/*
 * Base for the client's stats recorders: subclasses record WebSocket read/write, listener
 * callback, write-dispersion and compression timings, and the two getters return the product and
 * API labels that a subclass may set.
 */
package com.adventnet.wms.nioclient.wmsstats.http;

public abstract class NioAbstractStatsHandler
{
	protected String prd;
	protected String apiName;
	
	public abstract void addWSReadWriteStats(String type, String context, String uri, long timeTaken);

	public abstract void addCallBackListenerStats(String type, String context, String uri, String category, long timeTaken);
	
	public abstract void addWsWriteDispersionStats(String context, String remoteIp, String uri, String type, Long timeTaken, Integer dataSize, Integer loopCount, Integer zeroLoopCount);

	public abstract void updateWSCompressionStats(String statsName, int datalength, int outputlength, long timetaken);

    public String getPrd() {
        return prd;
    }
    
    public String getApiName() {
        return apiName;
    }
}
