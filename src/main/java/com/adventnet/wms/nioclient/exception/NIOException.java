package com.adventnet.wms.nioclient.exception;

/**
 * Checked exception of the NIO client: id generation, stats set-up and requests that cannot start.
 */
public class NIOException extends Exception {

    public NIOException(String message) {
        super(message);
    }
}
