/*
 * Checks that selector pools are looked up by port. There is no pool for a port before any init,
 * and a port's init gives it its own pool and a separate high-priority pool. The default pool then
 * serves any other port without replacing the port's own pool.
 */
package com.adventnet.wms.nioclient.http;

import com.adventnet.wms.nioclient.exception.NIOException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SelectorPoolTest {

    @Test
    void poolsPerPort() throws Exception {
        assertNull(SelectorPoolFactory.getInstance(8080));
        // Without a pool for port 8080, connect throws.
        assertThrows(NIOException.class, () -> new HttpRequest("c", "GET", "http://127.0.0.1:8080/", null).connect(1000));

        SelectorPoolFactory.init(8080, 1, 1);
        SelectorPool pool = SelectorPoolFactory.getInstance(8080);
        assertNotNull(pool);
        assertNull(SelectorPoolFactory.getInstance(9090));
        assertNotNull(SelectorPoolFactory.getHighPriorityInstance(8080));
        assertNotSame(pool, SelectorPoolFactory.getHighPriorityInstance(8080));

        SelectorPoolFactory.initDefaultPool(1);
        // The default pool answers for a port without its own pool.
        assertNotNull(SelectorPoolFactory.getInstance(9090));
        assertNotSame(pool, SelectorPoolFactory.getInstance(9090));
        // Port 8080 keeps its own pool after the default pool is set up.
        assertSame(pool, SelectorPoolFactory.getInstance(8080));
    }
}
