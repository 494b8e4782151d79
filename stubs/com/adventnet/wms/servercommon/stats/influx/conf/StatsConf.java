package com.adventnet.wms.servercommon.stats.influx.conf;

import com.adventnet.wms.servercommon.stats.influx.StatsDB;

import java.util.Hashtable;

/**
 * Stand-in for the server stats library's StatsConf (see README): loads the key definitions that
 * StatsDB.addData checks its rows against.
 */
public class StatsConf {

    public static boolean loadStatsKeyDef(Hashtable<String, String> statsDefs) {
        return StatsDB.KEYS.load(statsDefs);
    }
}
