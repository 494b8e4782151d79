/*
 * Holds process-wide NIO client settings in static fields, read through getters and changed
 * through setters, so no instance is needed. A static initializer seeds the two request-method
 * lists and the restricted-parameter list when the class is first loaded. Every other field starts
 * from its declared default. Setters replace values outright, and the list getters hand back the
 * live lists, so a change made through either path is seen by every later reader.
 */
package com.adventnet.wms.nioclient;

import com.adventnet.wms.nioclient.http.ContextManager;
import com.adventnet.wms.nioclient.util.NIOCommonUtil;
import com.adventnet.wms.nioclient.wmsstats.http.NioAbstractStatsHandler;

import java.util.ArrayList;

/**
 * This class is to maintain the conf param needed in the API
 */
public class NioConfManager {

    /**
     * Null only until the static initializer runs; a later setSupportedGetMethods(null) makes
     * isSupportedGetRequest answer false for every method.
     */
    private static ArrayList<String> supportedGetMethods = null;

    private static ArrayList<String> supportedPostMethods = null;

    /**
     * Empty until addAccessHeadersList replaces it with a new list.
     */
    private static ArrayList<String> accessHeaders = new ArrayList<String>();
    private static ArrayList<String> restrictParams = new ArrayList<String>();

    /**
     * Both limits default to -1; this class only stores and returns them and gives -1 no meaning
     * of its own.
     */
    private static long wsreadlimit = -1L;
    private static long wswritelimit = -1L;

    private static int maxdataperwsread = -1;

    private static boolean dispatcherthreadsafe = false;

    private static boolean doDummyGetData = false;

    private static boolean enableTcpNoDelay = false;

    private static boolean discardPingInActiveConnection = true;

    private static boolean pingTimeoutDebugLog = false;

    /**
     * No setter in this class writes this field, so getHeartBeatIgnoreTime always returns 1000.
     */
    private static int wsHeartBeatIgnoreTime = 1000;

    private static int keyActiveSelectTimeOut = 1;

    private static long influxUpdateInterval = 60;

    private static int emptyWriteRetry = 3;

    private static int defaultThreadCount = 5;

    /**
     * The four queue sizes default to -1 and are only stored and returned here.
     */
    private static int eventDispatcherQueueSize = -1;

    private static int writeProcessorQueueSize = -1;

    private static int netdataProcessorQueueSize = -1;

    private static int networkEventProcessorQueueSize = -1;

    private static boolean mistatsenable = false;

    private static int maxWSWriteRetryLimit = -1 ;

    private static int maxWSWriteTime = -1 ;

    private static int maxWSZeroWriteRetryLimit = -1 ;

    /**
     * Both tracker intervals are in milliseconds, per their setters, so the default of 10000 is
     * ten seconds.
     */
    private static long pingTimeOutTrackerInterval = 10000;

    private static long  pongTimeOutTrackerInterval = 10000;

    private static boolean enablebandwidthstats = false;

    private static int defaultTpeKeepaliveTimeInSeconds = 5;

    private static boolean enableWsDebugLogs = false;
    private static boolean enableHttpDebugLogs = false;

    private static int netsize = -1;
    private static int appsize = -1;

    private static boolean enableWcpDebugStats = false;

    static {
        // Runs once per class load, so the seeded lists exist before any getter can be called.
        init();
    }

    /**
     * Each seed is added only while its list is still null or empty, so a second call adds no
     * duplicates; any exception is swallowed and leaves the lists as they were.
     */
    private static void init(){
        try{
            if(supportedGetMethods == null){
                supportedGetMethods = new ArrayList();
                // By default only DELETE is in the GET-style list, so
                // isSupportedGetRequest("DELETE") returns true; likewise PUT is the only seeded
                // POST-style method.
                supportedGetMethods.add("DELETE");
            }
            if( supportedPostMethods == null){
                supportedPostMethods = new ArrayList();
                supportedPostMethods.add("PUT");
            }
            if(restrictParams.isEmpty()){
                restrictParams.add("iscsignature");
            }
        }catch(Exception e){}
    }

    /**
     * Stores the caller's list itself, not a copy, so later changes the caller makes to that list
     * take effect here too.
     */
    public static void setSupportedGetMethods(ArrayList<String> supportedMethodsList){
        supportedGetMethods = supportedMethodsList;
    }

    public static void setSupportedPostMethods(ArrayList<String> supportedMethodsList){
        supportedPostMethods = supportedMethodsList;
    }

    /**
     * ArrayList.contains compares with equals, so matching is exact and case-sensitive: "delete"
     * does not match the seeded "DELETE". The catch turns the NullPointerException from a null
     * list into false.
     */
    public static boolean isSupportedGetRequest(String requestType){
        try{
            return supportedGetMethods.contains(requestType);
        }catch(Exception e){
            return false;
        }
    }

    public static boolean isSupportedPostRequest(String requestType){
        try{
            return supportedPostMethods.contains(requestType);
        }catch(Exception e){
            return false;
        }
    }

    /**
     * Returns the live list; adding to it changes what isSupportedGetRequest accepts.
     */
    public static ArrayList<String> getSupportedGetMethods(){
        return supportedGetMethods;
    }

    public static ArrayList<String> getSupportedPostMethods(){
        return supportedPostMethods;
    }

    /**
     * No range check: any long is stored as given.
     */
    public static void setWSReadLimit(long readlimit){
        wsreadlimit = readlimit;
    }

    public static long getWSReadLimit(){
        return wsreadlimit;
    }

    public static void setWSWriteLimit(long writelimit){
        wswritelimit=writelimit;
    }

    public static long getWSWriteLimit(){
        return wswritelimit;
    }

    public static void setDispatcherThreadSafe(boolean status){
        dispatcherthreadsafe=status;
    }

    public static boolean isDispatcherThreadSafe(){
        return dispatcherthreadsafe;
    }

    public static void setMaxDataPerWSRead(int limit){
        maxdataperwsread = limit;
    }

    public static int getMaxDataPerWSRead(){
        return maxdataperwsread;
    }


    /**
     * Append some data at the end of the GET request data.
     * @param status
     */
    public static void setDummyGetData(boolean status){
        doDummyGetData = status;
    }

    public static boolean doDummyGetData(){
        return doDummyGetData;
    }
    
    /**
     * Enable TCP_NO_DELAY
     * @param status
     */
    public static void enableTcpNoDelay(boolean status){
        enableTcpNoDelay = status;
    }
    
    public static boolean isTcpNoDelayEnabled(){
        return enableTcpNoDelay;
    }

    /**
     * Discard PINGPONG if the keepalive connection is not active in the connection. If the value is set to true, 
     * it will discard PING and PONG messages.
     * @param status
     */
    public static void discardPingInActiveConnection(boolean status){
        discardPingInActiveConnection = status;
    }
    
    public static boolean isDiscardPingInActiveConnection(){
        return discardPingInActiveConnection;
    }

    /**
     * The no-argument form equals enableTcpNoDelay(true); disableTcpNoDelay equals
     * enableTcpNoDelay(false).
     */
    public static void enableTcpNoDelay(){
        enableTcpNoDelay = true;
    }

    public static void disableTcpNoDelay(){
        enableTcpNoDelay = false;
    }

    public static void enablePingTimeoutDebugLog(boolean status){
        pingTimeoutDebugLog = status;
    }

    public static boolean isPingTimeoutDebugLogEnabled(){
        return pingTimeoutDebugLog;
    }

    public static int getHeartBeatIgnoreTime(){
        return wsHeartBeatIgnoreTime;
    }

    public static void setKeyActiveSelectTimeOut(int timeout){
        keyActiveSelectTimeOut = timeout;
    }

    public static int getKeyActiveSelectTimeOut(){
        return keyActiveSelectTimeOut;
    }

    public static void setInfluxUpdateInterval(long interval){
        influxUpdateInterval = interval;
    }

    public static long getInfluxUpdateInterval(){
        return influxUpdateInterval;
    }

    public static void setEmptyWriteRetry(int retryCount){
        emptyWriteRetry = retryCount;
    }

    /**
     * Getter for the retry count despite the missing get prefix; it returns 3 unless
     * setEmptyWriteRetry ran.
     */
    public static int emptyWriteRetry(){
        return emptyWriteRetry;
    }

    public static void setDefaultThreadCount(int threadCount){
        defaultThreadCount = threadCount;
    }

    public static int getDefaultThreadCount(){

        return defaultThreadCount;
    }

    public static void setEventDispatcherQueueSize(int queueSize){
        eventDispatcherQueueSize = queueSize;
    }

    public static void setWriteProcessorQueueSize(int queueSize){
        writeProcessorQueueSize = queueSize;
    }

    public static void setNetdataProcessorQueueSize(int queueSize){
        netdataProcessorQueueSize = queueSize;
    }

    public static void setNetworkEventProcessorQueueSize(int queueSize){
        networkEventProcessorQueueSize = queueSize;
    }

    public static int getEventDispatcherQueueSize(){
        return eventDispatcherQueueSize;
    }

    public static int getWriteProcessorQueueSize(){
        return writeProcessorQueueSize;
    }

    public static int getNetdataProcessorQueueSize(){
        return netdataProcessorQueueSize;
    }

    public static int getNetworkEventProcessorQueueSize(){
        return networkEventProcessorQueueSize;
    }

    /**
     * Replaces accessHeaders with the list NIOCommonUtil.getList returns instead of appending to
     * it, despite the add prefix.
     */
    public static void addAccessHeadersList(String list) {
        accessHeaders = NIOCommonUtil.getList(list);
    }

    /**
     * Replaces the whole list, so the seeded "iscsignature" entry is dropped unless the new list
     * holds it again.
     */
    public static void addRestrictParamsList(String list) {
        restrictParams = NIOCommonUtil.getList(list);
    }

    /**
     * Returns the live list under the raw ArrayList type, so callers get it without element-type
     * checks.
     */
    public static ArrayList getAccessHeadersList() {
        return accessHeaders;
    }

    public static ArrayList getRestrictParamsList() {
        return restrictParams;
    }

    /**
     * The Boolean argument is unboxed on assignment, so passing null throws NullPointerException.
     */
    public static void setMIStatsEnabled(Boolean res){
    	mistatsenable = res;
    }
    
    public static boolean isMIStatsEnabled(){
    	return mistatsenable;
    }
    
    /**
     *
     * @param value , -1 will retry infinitely
     */
    public static void setMaxWSWriteRetryLimit(int value){
        maxWSWriteRetryLimit = value ;
    }

    public static int getMaxWSWriteRetryLimit(){
        return maxWSWriteRetryLimit ;
    }

    /**
     *
     * @param value , -1 will retry infinitely, time in seconds
     */
    public static void setMaxWSWriteTime(int value){
        maxWSWriteTime = value ;
    }

    public static int getMaxWSWriteTime(){
        return maxWSWriteTime ;
    }

    /**
     *
     * @param value , -1 will retry infinitely
     */
    public static void setMaxWSZeroWriteRetryLimit(int value){
        maxWSZeroWriteRetryLimit=value;
    }

    public static int getMaxWSZeroWriteRetryLimit(){
        return maxWSZeroWriteRetryLimit;
    }

    /**
     * To set Ping TimeOut Tracker Interval in millisec
     *
     * @param millis , Ping TimeOut Tracker Interval in millisec
     */
    public static void setPingTimeOutTrackerInterval(long millis){
        pingTimeOutTrackerInterval = millis;
    }

    /**
     * To set Pong TimeOut Tracker Interval in millisec
     *
     * @param millis , Pong TimeOut Tracker Interval in millisec
     */
    public static void setPongTimeOutTrackerInterval(long millis){
        pongTimeOutTrackerInterval = millis;
    }

    /**
     * To get Ping TimeOut Tracker Interval in millisec
     *
     */
    public static long getPingTimeOutTrackerInterval(){
        return pingTimeOutTrackerInterval;
    }

    /**
     * To get Pong TimeOut Tracker Interval in millisec
     *
     */
    public static long getPongTimeOutTrackerInterval(){
        return pongTimeOutTrackerInterval;
    }

    /**
     * To enable bandwidthstats
     */
    public static void setBandWidthStatsEnabled(boolean key){
        enablebandwidthstats = key;
    }

    /**
     * Returns bandwidth stats enabled or not
     */
    public static boolean isBandWidthStatsEnabled(){
        return enablebandwidthstats;
    }

    /**
     * Registers the handler under the context name "default"; the two-argument overload does the
     * same for any named context.
     */
    public static void setInfluxStatsObj(NioAbstractStatsHandler obj){
        setInfluxStatsObj("default", obj);
    }
    
    /**
     * Storage is delegated to ContextManager; this class keeps no reference to the handler.
     */
    public static void setInfluxStatsObj(String contextName, NioAbstractStatsHandler obj){
        ContextManager.addInfluxStatsInfo(contextName, obj);
    }
    
    /**
     * Counterpart of setInfluxStatsObj(obj): removes whatever is registered for "default".
     */
    public static void removeInfluxStatsObj() {
        removeInfluxStatsObj("default");
    }
    
    public static void removeInfluxStatsObj(String contextName) {
        ContextManager.removeInfluxStatsInfo(contextName);
    }

    /**
     * To set KeepAlive Time In Seconds
     *
     * @param valueInSeconds , KeepAlive time in seconds
     */
    public static void setTpeKeepaliveTime(int valueInSeconds){
        defaultTpeKeepaliveTimeInSeconds= valueInSeconds;
    }

    /**
     * To get KeepAlive Time In Seconds
     *
     * @return KeepAlive time in seconds
     */
    public static int getTpeKeepaliveTime(){
        return defaultTpeKeepaliveTimeInSeconds;
    }

 	/**
 	 * To check if DebugLog is Enabled for Websockets
 	 */
    public static boolean isWsDebugLogsEnabled(){
        return enableWsDebugLogs;
    }

    /**
     * Enable DebugLog for Websockets
     * @param value
     */
    public static void enableWSDebugLogs(boolean value){
        enableWsDebugLogs = value;
    }

    public static boolean isHttpDebugLogsEnabled(){
        return enableHttpDebugLogs ;
    }

    public static void enableHttpDebugLogs(boolean value){
        enableHttpDebugLogs = value;
    }

    /**
     * Both sizes stay -1 until setNetSize or setAppSize runs.
     */
    public static int getNetSize(){
        return netsize;
    }

    public static int getAppSize(){
        return appsize;
    }

    public static void setNetSize(int size){
        netsize = size;
    }

    public static void setAppSize(int size){
        appsize = size;
    }
    
    public static boolean isWcpDebugStatsEnabled() {
        return enableWcpDebugStats;
    }
    
    /**
     * The class-qualified name is needed because the parameter shadows the static field of the
     * same name.
     */
    public static void enableWcpDebugStats(boolean enableWcpDebugStats) {
        NioConfManager.enableWcpDebugStats = enableWcpDebugStats;
    }
}
