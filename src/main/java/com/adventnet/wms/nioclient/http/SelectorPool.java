package com.adventnet.wms.nioclient.http;

import java.io.IOException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;

/**
 * A set of selectors, each served by its own thread, that channels are registered with.
 */
public interface SelectorPool {

    void init() throws IOException;

    /**
     * Registers the channel with one of the pool's selectors and returns its key.
     */
    SelectionKey register(SelectableChannel channel, int ops, Object attachment) throws IOException;
}
