package com.adventnet.wms.servercommon.dc;

/**
 * Stand-in for the data-centre library's DC (see README): the server type and the cluster are read
 * from the system properties dc.servertype and dc.cluster.
 */
public class DC {

    public static String getServertype() {
        return System.getProperty("dc.servertype");
    }

    public static String getCluster() {
        return System.getProperty("dc.cluster");
    }
}
