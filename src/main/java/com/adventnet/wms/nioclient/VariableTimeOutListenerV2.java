package com.adventnet.wms.nioclient;

/**
 * A VariableTimeOutListener whose interval can change while it runs.
 */
public abstract class VariableTimeOutListenerV2 extends VariableTimeOutListener {

    public VariableTimeOutListenerV2(String threadName, long intervalMillis) {
        super(threadName, intervalMillis);
    }

    /**
     * Takes the new interval from the next round on, waking the thread from its current wait.
     */
    public void setInterval(long intervalMillis) {
        interval = intervalMillis;
        thread.interrupt();
    }
}
