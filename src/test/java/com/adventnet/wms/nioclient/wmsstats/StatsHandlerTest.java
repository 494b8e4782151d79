/*
 * Checks the InfluxDB line-protocol lines that the API and server stats handlers produce, by
 * catching what each StatsDB class writes to its logger. Each test first shows that an
 * unconfigured handler writes nothing. It then configures the handler and compares the written
 * lines, in call order, with exact expected strings. Integer values carry an i suffix, and tags
 * with empty values are left out by StatsKeys.
 */
package com.adventnet.wms.nioclient.wmsstats;

import com.adventnet.wms.nioclient.NioConfManager;
import com.adventnet.wms.nioclient.wmsstats.http.NioAbstractStatsHandler;
import com.adventnet.wms.nioclient.wmsstats.http.NioApiStatsHandler;
import com.adventnet.wms.nioclient.wmsstats.http.NioWmsStatsHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class StatsHandlerTest {

    /** The lines that the StatsDB stand-in of that package writes. */
    static List<String> lines(Class<?> statsDB) {
        List<String> lines = new ArrayList<String>();
        // The returned list fills as the logger publishes. The handler stays attached afterwards,
        // so later lines keep arriving in it.
        Logger.getLogger(statsDB.getName()).addHandler(new Handler() {
            public void publish(LogRecord r) {
                lines.add(r.getMessage());
            }
            public void flush() {}
            public void close() {}
        });
        return lines;
    }

    /**
     * Calls one method of each stats kind with distinct numbers, so each value can be traced into
     * the expected lines.
     */
    static void addAll(NioAbstractStatsHandler h) {
        h.addWSReadWriteStats("ws_socket_read", "ctx", "/u", 5);
        h.addCallBackListenerStats("plain", "ctx", "/u", "msg", 6);
        // This one call yields five lines: write time, data size, loop count, zero loop count and
        // a combined row.
        h.addWsWriteDispersionStats("ctx", "1.2.3.4", "/u", "t", 7L, 8, 9, 0);
        h.updateWSCompressionStats("nio_inflate", 10, 20, 3);
    }

    @Test
    void apiStats() {
        List<String> lines = lines(com.adventnet.wms.common.stats.influx.StatsDB.class);
        addAll(new NioApiStatsHandler("prd", ""));
        // With an empty api name and debug stats not yet enabled, nothing is written.
        assertTrue(lines.isEmpty());
        NioConfManager.enableWcpDebugStats(true);
        addAll(new NioApiStatsHandler("prd", "api"));
        // Drops the first line logged, so only the eight data rows are compared.
        lines.remove(0);
        // Each row also carries count=1i, and apiname=api appears as a tag on every line.
        assertEquals(Arrays.asList(
                "nio_ws_read_write_stats,prd=prd,apiname=api,type=ws_socket_read,niocontext=ctx,uri=/u timetaken=5i,count=1i",
                "nio_listener_stats,prd=prd,apiname=api,type=plain,niocontext=ctx,uri=/u,category=msg timetaken=6i,count=1i",
                "nio_ws_write_time,prd=prd,apiname=api,context=ctx,remoteip=1.2.3.4,uri=/u timetaken=7i",
                "nio_ws_write_data_size,prd=prd,apiname=api,context=ctx,remoteip=1.2.3.4,uri=/u size=8i",
                "nio_ws_write_loop_count,prd=prd,apiname=api,context=ctx,remoteip=1.2.3.4,uri=/u loopcount=9i",
                "nio_ws_write_zero_loop_count,prd=prd,apiname=api,context=ctx,remoteip=1.2.3.4,uri=/u loopcount=0i",
                "nio_ws_write,prd=prd,apiname=api,context=ctx,remoteip=1.2.3.4,uri=/u,type=t timetaken=7i,datasize=8i,loopcount=9i,zeroloopcount=0i,count=1i",
                "nio_inflate,prd=prd,apiname=api compsize=10i,inflatedsize=20i,timetaken=3i,count=1i"), lines);
    }

    @Test
    void serverStats() {
        List<String> lines = lines(com.adventnet.wms.servercommon.stats.influx.StatsDB.class);
        addAll(new NioWmsStatsHandler());
        // Without dc.servertype and dc.cluster, which DC reads from system properties, the server
        // handler writes nothing.
        assertTrue(lines.isEmpty());
        // These properties stay set for the rest of the JVM run.
        System.setProperty("dc.servertype", "wms");
        System.setProperty("dc.cluster", "c1");
        // A new handler is built after the properties are set; the one created above is not
        // reused.
        NioWmsStatsHandler h = new NioWmsStatsHandler();
        // Discards anything logged while the handler was being built, so only the rows below are
        // compared.
        lines.clear();
        h.addCallBackListenerStats("plain", "ctx", "/u", "close", 4);
        h.updateWSCompressionStats("nio_deflate", 20, 10, 2);
        // An unknown compression type writes no line, so only two lines are expected. The deflate
        // line uses orgsize and deflatedsize where inflate used compsize and inflatedsize.
        h.updateWSCompressionStats("unknown", 20, 10, 2);
        assertEquals(Arrays.asList(
                "nio_listener_stats,servertype=wms,cluster=c1,type=plain,context=ctx,uri=/u,category=close timetaken=4i,count=1i",
                "nio_deflate,servertype=wms,cluster=c1 orgsize=20i,deflatedsize=10i,timetaken=2i,count=1i"), lines);
    }
}
