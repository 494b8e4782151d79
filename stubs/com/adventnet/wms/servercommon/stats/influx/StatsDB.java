package com.adventnet.wms.servercommon.stats.influx;

import com.adventnet.wms.common.stats.influx.StatsKeys;

import java.util.logging.Logger;

/**
 * Stand-in for the server stats library's StatsDB (see README): each row becomes an InfluxDB
 * line-protocol line written to this class's logger. Its key definitions are its own.
 */
public class StatsDB {
    private static final Logger logger = Logger.getLogger(StatsDB.class.getName());
    public static final StatsKeys KEYS = new StatsKeys(logger);

    public static void initialize() {
        logger.info("StatsDB initialized");
    }

    public static void addData(Object[] row) {
        KEYS.add(row);
    }
}
