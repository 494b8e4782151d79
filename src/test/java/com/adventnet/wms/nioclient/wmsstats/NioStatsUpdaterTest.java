/*
 * Checks that the connection counts reported by NioStatsUpdater add up over two plain HTTP
 * requests to a local JDK HttpServer. One request is made before any stats handler is set. The
 * handler appends every value to reported under its stat name. The sleeps let the updater, set to
 * an interval of 1, run several times before the sums are checked.
 */
package com.adventnet.wms.nioclient.wmsstats;

import com.adventnet.wms.nioclient.Events;
import com.adventnet.wms.nioclient.NioConfManager;
import com.adventnet.wms.nioclient.http.HttpRequest;
import com.adventnet.wms.nioclient.http.SelectorPoolFactory;
import com.adventnet.wms.nioclient.tcp.NioTcpConfManager;
import com.adventnet.wms.nioclient.wmsstats.tcp.NioTcpAbstractStatsHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class NioStatsUpdaterTest {
    final Map<String, List<Integer>> reported = new ConcurrentHashMap<String, List<Integer>>();

    int sum(String name) {
        // A name that was never reported sums to 0.
        return reported.getOrDefault(name, new ArrayList<Integer>()).stream().mapToInt(Integer::intValue).sum();
    }

    @Test
    void connectionCountsAddUp() throws Exception {
        SelectorPoolFactory.initDefaultPool(1);
        // Port 0 picks a free port; the handler answers 200 with the 2-byte body "ok".
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            ex.sendResponseHeaders(200, 2);
            ex.getResponseBody().write("ok".getBytes());
            ex.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        Events events = new Events("stats");
        NioConfManager.setInfluxUpdateInterval(1);
        NioStatsUpdater.init();

        // no handler yet: nothing is reported, and the counts wait for one
        new HttpRequest("stats", "GET", url, null).connect(2000);
        // Event 1 on the "stats" Events means the first request got its response.
        assertNotNull(events.take(1, 5000));
        Thread.sleep(2500);
        // The handler is set only after the first request has finished, so that request's counts
        // reach it only if the updater held them back.
        NioTcpConfManager.setInfluxStatsObj(new NioTcpAbstractStatsHandler() {
            public void addConnectionStats(String name, int value) {
                reported.computeIfAbsent(name, k -> new ArrayList<Integer>()).add(value);
            }
        });
        new HttpRequest("stats", "GET", url, null).connect(2000);
        assertNotNull(events.take(1, 5000));
        Thread.sleep(3500);
        server.stop(0);

        // A sum of 2 means both requests were counted, including the one made before the handler
        // existed.
        assertEquals(2, sum("newconnection_plain"));
        assertEquals(2, sum("closedconnection_plain"));
        assertEquals(2, sum("connectcount_plain"));
        List<Integer> total = reported.get("totalconnection_plain");
        // Only the latest total is checked; it is 0 once both connections have closed.
        assertEquals(0, (int) total.get(total.size() - 1));
        for (String type : new String[]{"tls", "ssl"}) {
            // No TLS or SSL connection was made, so all their values sum to 0. Each connectcount
            // still arrived more than once, so zero counts are reported on every run.
            assertEquals(0, sum("newconnection_" + type) + sum("closedconnection_" + type) + sum("connectcount_" + type) + sum("totalconnection_" + type));
            assertTrue(reported.get("connectcount_" + type).size() > 1);
        }
    }
}
