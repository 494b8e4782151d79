package com.adventnet.wms.nioclient.tcp;

import com.adventnet.wms.nioclient.util.NIOConstants;

import java.io.IOException;
import java.nio.channels.Selector;
import java.util.concurrent.atomic.AtomicIntegerArray;

/**
 * Opens the selectors of the selector pools and counts the connects that start, by connection
 * type (NIOConstants.NIOTCP_CONNECTION_*). Each count getter returns the count since its last read.
 */
public class NioSelectorFactory {

    private static volatile boolean initialized = false;
    private static final AtomicIntegerArray connectCount = new AtomicIntegerArray(3);

    public static Selector openSelector() throws IOException {
        Selector selector = Selector.open();
        initialized = true;
        return selector;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void addConnectCount(int connectionType) {
        connectCount.incrementAndGet(connectionType);
    }

    public static int getPlainConnectCount() {
        return connectCount.getAndSet(NIOConstants.NIOTCP_CONNECTION_PLAIN, 0);
    }

    public static int getTLSConnectCount() {
        return connectCount.getAndSet(NIOConstants.NIOTCP_CONNECTION_TLS, 0);
    }

    public static int getSSLConnectCount() {
        return connectCount.getAndSet(NIOConstants.NIOTCP_CONNECTION_SSL, 0);
    }
}
