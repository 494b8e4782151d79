package com.adventnet.wms.nioclient.wmsstats.tcp;

/**
 * Records the TCP connection stats that NioStatsUpdater reports; set with
 * NioTcpConfManager.setInfluxStatsObj.
 */
public abstract class NioTcpAbstractStatsHandler {

    public abstract void addConnectionStats(String name, int value);
}
