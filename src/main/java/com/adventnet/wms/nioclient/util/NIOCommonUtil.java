package com.adventnet.wms.nioclient.util;

import java.nio.channels.SelectionKey;
import java.util.ArrayList;

public class NIOCommonUtil {

    /**
     * Splits a comma separated string into its trimmed items, skipping empty ones. null gives an
     * empty list.
     */
    public static ArrayList<String> getList(String list) {
        ArrayList<String> items = new ArrayList<String>();
        if (list != null) {
            for (String item : list.split(",")) {
                if (!item.trim().isEmpty()) {
                    items.add(item.trim());
                }
            }
        }
        return items;
    }

    /**
     * Joins the items with ",", the reverse of getList.
     */
    public static String getString(ArrayList<String> list) {
        return String.join(",", list);
    }

    /**
     * Cancels the key and closes its channel, ignoring any exception.
     */
    public static void safeClose(SelectionKey key) {
        try {
            key.cancel();
            key.channel().close();
        } catch (Exception e) {
            // already closed
        }
    }
}
