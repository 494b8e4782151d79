package com.adventnet.wms.common.stats.influx;

import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Stand-in code shared by the stand-ins of the two stats libraries (see README): holds the loaded
 * stats key definitions and writes each row as an InfluxDB line-protocol line to a logger.
 */
public class StatsKeys {
    private final Hashtable<String, String[][]> defs = new Hashtable<String, String[][]>();
    private final Logger logger;

    public StatsKeys(Logger logger) {
        this.logger = logger;
    }

    /**
     * Loads definitions of the form [[meta...],[tag names],[],[field names]]; false when one of
     * them cannot be parsed.
     */
    public boolean load(Hashtable<String, String> statsDefs) {
        boolean loaded = true;
        for (Map.Entry<String, String> def : statsDefs.entrySet()) {
            String text = def.getValue().trim();
            String[] parts = text.startsWith("[[") && text.endsWith("]]") ? text.substring(2, text.length() - 2).split("\\],\\[", -1) : new String[0];
            if (parts.length != 4) {
                loaded = false;
                continue;
            }
            defs.put(def.getKey(), new String[][]{names(parts[1]), names(parts[3])});
        }
        return loaded;
    }

    private static String[] names(String list) {
        return list.trim().isEmpty() ? new String[0] : list.split(",");
    }

    /**
     * Writes the row: the key as measurement, then its tags and fields in the order of its
     * definition. Refuses an unknown key or a wrong count of values.
     */
    public void add(Object[] row) {
        String[][] def = defs.get(row[0]);
        if (def == null) {
            throw new IllegalArgumentException("Unknown stats key " + row[0]);
        }
        String[] tags = def[0];
        String[] fields = def[1];
        if (row.length != 1 + tags.length + fields.length) {
            throw new IllegalArgumentException("Stats key " + row[0] + " takes " + (tags.length + fields.length) + " values, got " + (row.length - 1));
        }
        StringBuilder line = new StringBuilder(escape(row[0]));
        for (int i = 0; i < tags.length; i++) {
            Object value = row[1 + i];
            if (value != null && !value.toString().isEmpty()) {
                line.append(',').append(escape(tags[i])).append('=').append(escape(value));
            }
        }
        char separator = ' ';
        for (int i = 0; i < fields.length; i++) {
            Object value = row[1 + tags.length + i];
            if (value != null) {
                line.append(separator).append(escape(fields[i])).append('=').append(field(value));
                separator = ',';
            }
        }
        logger.info(line.toString());
    }

    private static String escape(Object name) {
        return name.toString().replace(",", "\\,").replace("=", "\\=").replace(" ", "\\ ");
    }

    private static String field(Object value) {
        if (value instanceof Integer || value instanceof Long || value instanceof Short) {
            return value + "i";
        }
        if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        return "\"" + value.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
