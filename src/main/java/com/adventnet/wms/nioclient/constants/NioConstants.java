/*
 * Holds the string keys, names and literal values shared across the NIO client. The main groups
 * are statistics keys for the network data processor, event dispatcher and write processor stages,
 * per-protocol connection counters, connect and callback timing keys, and WebSocket read/write
 * stat keys. Slash-separated component names, protocol and transport labels, buffer field names,
 * and standard TLS, keystore and charset names follow. Every member is a public static final
 * constant, so the class carries no state and no call order.
 */
package com.adventnet.wms.nioclient.constants;

public class NioConstants {

	/**
	 * The three groups below share one naming pattern. Each key is "nio_" plus the component name
	 * plus an aspect: total, processing, taskqueue, then stage-specific steps such as read,
	 * connect, write or handshake.
	 */
	public static final String RESET_AND_GETSTATS = "reset_and_getstats";
	public static final String NETDATAPROC_TOTAL = "nio_netdataprocessor_total";
    public static final String NETDATAPROC_PROCESS = "nio_netdataprocessor_processing";
    public static final String NETDATAPROC_TASKQUEUE = "nio_netdataprocessor_taskqueue";
    public static final String NETDATAPROC_READ = "nio_netdataprocessor_read";
    public static final String NETDATAPROC_CONNECT = "nio_netdataprocessor_connect";
        
    public static final String TCPEVENTDISPATCH_TOTAL = "nio_tcpeventdispatcher_total";
    public static final String TCPEVENTDISPATCH_PROCESS = "nio_tcpeventdispatcher_processing";
    public static final String TCPEVENTDISPATCH_TASKQUEUE = "nio_tcpeventdispatcher_taskqueue";
    public static final String TCPEVENTDISPATCH_CONNECT = "nio_tcpeventdispatcher_connect";
    public static final String TCPEVENTDISPATCH_CONNECTFAILURE = "nio_tcpeventdispatcher_connectfailure";
    public static final String TCPEVENTDISPATCH_DISCONNECT = "nio_tcpeventdispatcher_disconnect";
    public static final String TCPEVENTDISPATCH_HANDSHAKE = "nio_tcpeventdispatcher_handshake";
    public static final String TCPEVENTDISPATCH_DATA = "nio_tcpeventdispatcher_data";
    public static final String TCPEVENTDISPATCH_CLOSE = "nio_tcpeventdispatcher_close";
    
    public static final String TCPWRITEPROC_TOTAL = "nio_tcpwriteprocessor_total";
    public static final String TCPWRITEPROC_PROCESS = "nio_tcpwriteprocessor_processing";
    public static final String TCPWRITEPROC_TASKQUEUE = "nio_tcpwriteprocessor_taskqueue";
    public static final String TCPWRITEPROC_WRITE = "nio_tcpwriteprocessor_write";

    /**
     * Generic per-entry field names for time and byte-count statistics, used separately from the
     * component prefixes above.
     */
    public static final String TOTAL_TIME = "totaltime";
    public static final String CB_TIME = "cbtime";
    public static final String H = "h";

    public static final String TOTALREAD = "totalread";
    public static final String READRATE_PER_MIN = "readrate_per_min";
    public static final String TOTALWRITE ="totalwrite";
    public static final String WRITERATE_PER_MIN ="writerate_per_min";

    public static final String NIO_TCP = "nio_tcp";
    public static final String NIO_SSL = "nio_ssl";

    public static final String EXTERNAL = "external";
    /**
     * Collection-level stat names whose values are prefixes of the per-stage keys defined earlier,
     * for example "nio_tcpeventdispatcher" prefixes "nio_tcpeventdispatcher_total".
     */
    public static final String NIO_TCP_EVENTDISPATCHER_STATS = "nio_tcpeventdispatcher"; //No I18N
    public static final String NIO_TCP_NET_DATAPROCESSOR_STATS = "nio_tcpnetdataprocessor"; //No I18N
    public static final String NIO_TCP_WRITEPROCESSOR_STATS = "nio_tcpwriteprocessor"; //No I18N
    //No I18N Starts
    public static final String NIO_TCP_WMSTPEUPDATE_STATS = "nio_tcpwmstpeupdate";
    public static final String NIO_TCP_CONNECTION_STATS = "nio_tcpconnectionstats";
    public static final String NIO_WS_WRITE_DATA_SIZE = "nio_ws_write_data_size";  
    public static final String NIO_WS_WRITE = "nio_ws_write";  
    public static final String NIO_WS_WRITE_TIME = "nio_ws_write_time";  
    public static final String NIO_WS_WRITE_LOOP_COUNT = "nio_ws_write_loop_count";
    public static final String NIO_WS_WRITE_ZERO_LOOP_COUNT = "nio_ws_write_zero_loop_count";  
    //No I18N Ends
    public static final String WS_SOCKET_WRITE = "ws_socket_write";
    public static final String WS_SOCKET_READ = "ws_socket_read";
    public static final String WS_WRITE_STR = "ws_write_str";
    public static final String WS_WRITE_BYTES = "ws_write_bytes";
    public static final String WS_COMPLETE_WRITE = "ws_complete_write";

    /**
     * The only non-String constant; a boxed Integer, so passing it where an int is expected
     * auto-unboxes it.
     */
    public static final Integer STATS_COUNT_1 = 1;
    /**
     * Connection counters come in three variants, plain, tls and ssl, each with total, new and
     * closed keys; the suffixes match the PLAIN, TLS and SSL labels further down.
     */
    public static final String TOTALCONNECTION_PLAIN = "totalconnection_plain";
    public static final String NEWCONNECTION_PLAIN = "newconnection_plain";
    public static final String CLOSEDCONNECTION_PLAIN = "closedconnection_plain";
    public static final String TOTALCONNECTION_TLS = "totalconnection_tls";
    public static final String NEWCONNECTION_TLS = "newconnection_tls";
    public static final String CLOSEDCONNECTION_TLS = "closedconnection_tls";
    public static final String TOTALCONNECTION_SSL = "totalconnection_ssl";
    public static final String NEWCONNECTION_SSL = "newconnection_ssl";
    public static final String CLOSEDCONNECTION_SSL = "closedconnection_ssl";
    //Connection begin(onConnect) stats
    public static final String CONNECTCOUNT_PLAIN = "connectcount_plain";
    public static final String CONNECTCOUNT_TLS = "connectcount_tls";
    public static final String CONNECTCOUNT_SSL= "connectcount_ssl";

    public static final String NIO_INFLATE = "nio_inflate";
    public static final String NIO_DEFLATE = "nio_deflate";

    public static final String NIO_TCP_TIMETAKEN = "nio_tcp_timetaken";

    /**
     * Connect timing keys: start and end stamps, elapsed time split into success and failure, and
     * callback durations for onConnect and onHandshake.
     */
    public static final String CONNECT_START_TIME = "connectstarttime";
    public static final String CONNECT_END_TIME = "connectendtime";
    public static final String CONNECT_SUCCESS_TIMETAKEN = "connectsuccesstimetaken";
    public static final String CONNECT_FAILURE_TIMETAKEN = "connectfailuretimetaken";	
    public static final String ONCONNECT_CALLBACK_TIME = "onconnectcallbacktime";
    public static final String TIME_UPTO_ONCONNECT_CB = "timeuptoonconnectcb";
    public static final String ONHANDSHAKE_CALLBACK_TIME = "onhandshakecallbacktime";
    public static final String TIME_UPTO_ONHANDSHAKE_CB = "timeuptoonhandshakecb";

    
    public static final String NIO_WS_READ_WRITE_STATS = "nio_ws_read_write_stats";
    public static final String NIO_LISTENER_STATS = "nio_listener_stats";
    	
    public static final String MSG = "msg";
    public static final String PING_PONG = "pingpong";
    public static final String CLOSE = "close";

    /**
     * Slash-separated component names, unlike the lowercase underscore stat keys above, so the two
     * sets are not interchangeable as map keys.
     */
    public static final String NIO_TCPNETDATAPROCESSOR = "NIO/TCPNetDataProcessor";
    public static final String NIO_TCPEVENTDISPATCHER = "NIO/TCPEventDispatcher";
    public static final String NIO_TCPWRITEPROCESSOR = "NIO/TCPWriteProcessor";

    public static final String SSL = "ssl";
    public static final String TLS = "tls";
    public static final String PLAIN = "plain";
    public static final String INTERNAL = "internal";
    public static final String TCP = "tcp";
    /**
     * HTTP and HTTPS are upper case while the other labels in this group are lower case;
     * exact-match comparisons against them are case-sensitive.
     */
    public static final String HTTP = "HTTP";
    public static final String HTTPS = "HTTPS";
    public static final String DEFAULT = "default";
    
    /**
     * Field names matching the four java.nio.Buffer accessors of the same names.
     */
    public static final String POSITION = "position";
    public static final String LIMIT = "limit";
    public static final String CAPACITY = "capacity";
    public static final String REMAINING = "remaining";
    /**
     * "TLSv1.2" is a standard protocol name accepted by SSLContext.getInstance, and "JKS" is a
     * standard KeyStore type.
     */
    public static final String TLS_1_2 = "TLSv1.2";
    public static final String JKS = "JKS";
    public static final String UTF_8 = "UTF-8";
}
