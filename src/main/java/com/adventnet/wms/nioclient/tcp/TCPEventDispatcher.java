package com.adventnet.wms.nioclient.tcp;

import com.adventnet.wms.nioclient.NioConfManager;
import com.adventnet.wms.nioclient.constants.NioConstants;
import com.adventnet.wms.nioclient.util.NIOConstants;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicIntegerArray;

/**
 * Runs the callbacks of the requests on daemon threads, those of one request in order, and counts
 * the connections that open and close, by connection type. Each count getter returns the count
 * since its last read.
 */
public class TCPEventDispatcher {

    private static final AtomicIntegerArray newConnection = new AtomicIntegerArray(3);
    private static final AtomicIntegerArray closedConnection = new AtomicIntegerArray(3);
    private static final AtomicInteger threadCount = new AtomicInteger();
    private static ThreadPoolExecutor[] pools = null;

    /**
     * Runs the task on the single-thread executor that owner picks, so the tasks of one owner run
     * one after another, in the order given, while those of other owners run in parallel. The
     * executors are built on first use: NioConfManager's thread count of them, each with its
     * queue size (-1: unbounded) and keep-alive time.
     */
    public static synchronized void execute(Object owner, Runnable task) {
        if (pools == null) {
            int queueSize = NioConfManager.getEventDispatcherQueueSize();
            pools = new ThreadPoolExecutor[NioConfManager.getDefaultThreadCount()];
            for (int i = 0; i < pools.length; i++) {
                pools[i] = new ThreadPoolExecutor(1, 1, NioConfManager.getTpeKeepaliveTime(), TimeUnit.SECONDS,
                        queueSize == -1 ? new LinkedBlockingQueue<Runnable>() : new LinkedBlockingQueue<Runnable>(queueSize),
                        r -> {
                            Thread t = new Thread(r, NioConstants.NIO_TCPEVENTDISPATCHER + "-" + threadCount.incrementAndGet());
                            t.setDaemon(true);
                            return t;
                        });
                pools[i].allowCoreThreadTimeOut(true);
            }
        }
        pools[Math.abs(owner.hashCode() % pools.length)].execute(task);
    }

    public static void addNewConnection(int connectionType) {
        newConnection.incrementAndGet(connectionType);
    }

    public static void addClosedConnection(int connectionType) {
        closedConnection.incrementAndGet(connectionType);
    }

    public static int getPlainNewConnection() {
        return newConnection.getAndSet(NIOConstants.NIOTCP_CONNECTION_PLAIN, 0);
    }

    public static int getPlainClosedConnection() {
        return closedConnection.getAndSet(NIOConstants.NIOTCP_CONNECTION_PLAIN, 0);
    }

    public static int getTLSNewConnection() {
        return newConnection.getAndSet(NIOConstants.NIOTCP_CONNECTION_TLS, 0);
    }

    public static int getTLSClosedConnection() {
        return closedConnection.getAndSet(NIOConstants.NIOTCP_CONNECTION_TLS, 0);
    }

    public static int getSSLNewConnection() {
        return newConnection.getAndSet(NIOConstants.NIOTCP_CONNECTION_SSL, 0);
    }

    public static int getSSLClosedConnection() {
        return closedConnection.getAndSet(NIOConstants.NIOTCP_CONNECTION_SSL, 0);
    }
}
