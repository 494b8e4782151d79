/*
 * Spreads channels round-robin over a fixed set of selectors, each served by its own daemon
 * thread. register queues the registration on the chosen thread, wakes its selector and waits for
 * the key. The thread's loop selects, runs queued registrations, then hands each ready key to its
 * attached HttpRequest. init must run before register, since the workers exist only from then.
 */
package com.adventnet.wms.nioclient.http;

import com.adventnet.wms.nioclient.NioConfManager;
import com.adventnet.wms.nioclient.tcp.NioSelectorFactory;
import com.adventnet.wms.nioclient.util.NIOConstants;

import java.io.IOException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * count selectors, each served by a daemon thread that hands the ready keys to the attached
 * HttpRequest. Channels are spread over the selectors in turn.
 */
public class SelectorPoolImpl implements SelectorPool {
    private static Logger logger = Logger.getLogger(SelectorPoolImpl.class.getName());
    /**
     * Shared by all pools, it numbers each pool in its threads' names.
     */
    private static final AtomicInteger poolCount = new AtomicInteger();
    private final int count;
    /**
     * The milliseconds each select may block; zero makes select wait until a key is ready or
     * wakeup is called.
     */
    private final int selectTimeout;
    private final AtomicInteger next = new AtomicInteger();
    private Worker[] workers;

    public SelectorPoolImpl(int count, int selectTimeout) {
        this.count = count;
        this.selectTimeout = selectTimeout;
    }

    public SelectorPoolImpl(int count) {
        this(count, NioConfManager.getKeyActiveSelectTimeOut());
    }

    @Override
    public void init() throws IOException {
        int pool = poolCount.incrementAndGet();
        workers = new Worker[count];
        for (int i = 0; i < count; i++) {
            workers[i] = new Worker(NioSelectorFactory.openSelector(), NIOConstants.NIO_PREFIX + "Selector-" + pool + "-" + i);
            workers[i].start();
        }
    }

    /**
     * The registration runs on the selector's own thread, woken from its select, so it never
     * waits on a thread blocked in select.
     */
    @Override
    public SelectionKey register(final SelectableChannel channel, final int ops, final Object attachment) throws IOException {
        // Math.abs keeps the index in range after the counter wraps: with count 3 and the counter
        // at Integer.MIN_VALUE, the remainder is -2 and the index is 2.
        Worker worker = workers[Math.abs(next.getAndIncrement() % count)];
        // On the worker's own thread, the queued task could never run while this thread waits for
        // it, so the channel is registered directly.
        if (Thread.currentThread() == worker) {
            return channel.register(worker.selector, ops, attachment);
        }
        FutureTask<SelectionKey> task = new FutureTask<SelectionKey>(() -> channel.register(worker.selector, ops, attachment));
        worker.tasks.add(task);
        // Wakes a select in progress, or makes the next one return at once, so the queued task
        // runs without waiting for the timeout.
        worker.selector.wakeup();
        try {
            return task.get();
        } catch (ExecutionException e) {
            // The registration's own failure is rethrown as the cause of an IOException.
            throw new IOException(e.getCause());
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    private class Worker extends Thread {
        private final Selector selector;
        private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<Runnable>();

        Worker(Selector selector, String name) {
            super(name);
            this.selector = selector;
            setDaemon(true);
        }

        @Override
        public void run() {
            while (true) {
                try {
                    selector.select(selectTimeout);
                    Runnable task;
                    // Registrations run before the selected keys are read, so a channel registered
                    // in this round is not yet among them.
                    while ((task = tasks.poll()) != null) {
                        task.run();
                    }
                    Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
                    while (keys.hasNext()) {
                        SelectionKey key = keys.next();
                        // The selector never clears its selected set itself; without this removal
                        // the key would be handled again.
                        keys.remove();
                        if (key.isValid() && key.attachment() instanceof HttpRequest) {
                            ((HttpRequest) key.attachment()).handle(key);
                        }
                    }
                } catch (Exception ex) {
                    // The error is logged and the loop goes on, so one failing request does not
                    // stop the thread serving the others.
                    logger.log(Level.SEVERE, "Exception in selector thread " + getName(), ex);
                }
            }
        }
    }
}
