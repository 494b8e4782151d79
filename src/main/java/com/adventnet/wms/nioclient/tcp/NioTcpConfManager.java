package com.adventnet.wms.nioclient.tcp;

import com.adventnet.wms.nioclient.wmsstats.tcp.NioTcpAbstractStatsHandler;

/**
 * Holds the handler that NioStatsUpdater reports the TCP connection stats to.
 */
public class NioTcpConfManager {

    private static NioTcpAbstractStatsHandler influxStatsObj = null;

    public static void setInfluxStatsObj(NioTcpAbstractStatsHandler obj) {
        influxStatsObj = obj;
    }

    public static NioTcpAbstractStatsHandler getInfluxStatsObj() {
        return influxStatsObj;
    }
}
