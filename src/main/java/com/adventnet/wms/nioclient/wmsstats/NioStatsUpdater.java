/*
 * A single background thread, started once through init, that wakes on the configured stats
 * interval. When the selector factory is initialized, it reads new and closed connection counts
 * for plain, TLS and SSL from TCPEventDispatcher and keeps running totals for each. It then sends
 * those figures, plus the selector connect counts, to the stats handler from NioTcpConfManager.
 * The static counters are written only from this thread's update step.
 */
package com.adventnet.wms.nioclient.wmsstats;

import com.adventnet.wms.nioclient.NioConfManager;
import com.adventnet.wms.nioclient.tcp.NioSelectorFactory;
import com.adventnet.wms.nioclient.tcp.NioTcpConfManager;
import com.adventnet.wms.nioclient.tcp.TCPEventDispatcher;
import com.adventnet.wms.nioclient.util.NIOConstants;
import com.adventnet.wms.nioclient.wmsstats.tcp.NioTcpAbstractStatsHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

public class NioStatsUpdater extends Thread {
    private static Logger logger = Logger.getLogger(NioStatsUpdater.class.getName());

    /**
     * Set once under the class lock in init, so later init calls neither create nor start a second
     * thread.
     */
    private static NioStatsUpdater statsUpdater = null;

    /**
     * Running totals that start at zero. Each cycle adds new minus closed; for example, a total of
     * 5 with 3 new and 1 closed becomes 7.
     */
    private static int totalconnection_plain = 0;
    private static int totalconnection_ssl = 0;
    private static int totalconnection_tls = 0;

    /**
     * Holds the latest reading and is reused in turn for each connection kind.
     */
    private static int newconnection = 0;
    private static int closedconnection = 0;

    public static synchronized void init(){
    if(statsUpdater==null) {
        statsUpdater = new NioStatsUpdater();
        statsUpdater.start();
        }
    }

    private NioStatsUpdater() {
        super(NIOConstants.NIO_PREFIX+"NioStatsUpdater");
    }

    public void run() {
        try
        {
            logger.log(Level.INFO, "Nio Stats Updater thread starts running !!!");
            // The previous cycle's work time is subtracted from the sleep so that cycles start
            // about one interval apart. For example, with a 60 s interval and 200 ms of work, the
            // thread sleeps 59800 ms. If the work took longer than the interval, the negative
            // argument makes sleep throw; that exception is ignored and the next cycle runs at
            // once.
            long workTime = 0;
            while(true) {
                try{
                    Thread.sleep(NioConfManager.getInfluxUpdateInterval()*1000L - workTime);
                }catch(Exception w){}
                long stime = System.currentTimeMillis();
                // Stats are collected only once the selector factory is initialized; until then
                // the cycle only waits.
                if(NioSelectorFactory.isInitialized()) {
                    updateTCPConnectionStats();
                }
                workTime = System.currentTimeMillis() - stime;
            } 
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in NioStatsUpdated thread : ", ex);
        }
        logger.log(Level.INFO, "Nio Stats Updater thread stopped running !!!");
    }
 
    private void updateTCPConnectionStats(){
        try
        {
            NioTcpAbstractStatsHandler statsObj = NioTcpConfManager.getInfluxStatsObj();
            // With no handler, the whole step is skipped, including the dispatcher reads and the
            // running totals.
            if(statsObj != null) {
        
                newconnection = TCPEventDispatcher.getPlainNewConnection();
                closedconnection = TCPEventDispatcher.getPlainClosedConnection();
                totalconnection_plain = totalconnection_plain + newconnection - closedconnection;
                statsObj.addConnectionStats("totalconnection_plain",totalconnection_plain);
                statsObj.addConnectionStats("newconnection_plain",newconnection);
                statsObj.addConnectionStats("closedconnection_plain",closedconnection);

                newconnection = TCPEventDispatcher.getTLSNewConnection();
                closedconnection = TCPEventDispatcher.getTLSClosedConnection();
                totalconnection_tls = totalconnection_tls + newconnection - closedconnection;
                statsObj.addConnectionStats("totalconnection_tls",totalconnection_tls);
                statsObj.addConnectionStats("newconnection_tls",newconnection);
                statsObj.addConnectionStats("closedconnection_tls",closedconnection);

                newconnection = TCPEventDispatcher.getSSLNewConnection();
                closedconnection = TCPEventDispatcher.getSSLClosedConnection();
                totalconnection_ssl = totalconnection_ssl + newconnection - closedconnection;
                statsObj.addConnectionStats("totalconnection_ssl",totalconnection_ssl);
                statsObj.addConnectionStats("newconnection_ssl",newconnection);
                statsObj.addConnectionStats("closedconnection_ssl",closedconnection);

                // Connect counts are forwarded as read, with no running total kept.
                statsObj.addConnectionStats("connectcount_plain",NioSelectorFactory.getPlainConnectCount());
                statsObj.addConnectionStats("connectcount_tls",NioSelectorFactory.getTLSConnectCount());
                statsObj.addConnectionStats("connectcount_ssl",NioSelectorFactory.getSSLConnectCount());
            }
        }
        catch(Exception ex)
        {
            // Errors are logged here so that one failed update does not stop the thread.
            logger.log(Level.SEVERE, "Exception in updateTCPConnectionStats : ", ex);
        }
    }
}
