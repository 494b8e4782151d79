/*
 * Pairs a WebSocket frame opcode with its payload bytes.
 */
package com.adventnet.wms.nioclient.websocket;

public class WSData {
    
    private int opcode = -1;

    private byte[] data = null;

    public WSData(int opcode, byte[] data) {
        this.opcode = opcode;
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Opcode 1 is the text-frame opcode in RFC 6455; any other value, including the default -1,
     * reads as non-text.
     */
    public boolean isStringData() {
        return opcode == 1;
    }
    
}
