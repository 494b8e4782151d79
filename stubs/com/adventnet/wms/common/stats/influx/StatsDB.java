package com.adventnet.wms.common.stats.influx;

import java.util.logging.Logger;

/**
 * Stand-in for the product stats library's StatsDB (see README): each row becomes an InfluxDB
 * line-protocol line written to this class's logger.
 */
public class StatsDB {
    private static final Logger logger = Logger.getLogger(StatsDB.class.getName());
    public static final StatsKeys KEYS = new StatsKeys(logger);

    public static void initialize(String prd) {
        logger.info("StatsDB initialized for " + prd);
    }

    public static void addData(Object[] row) {
        KEYS.add(row);
    }
}
