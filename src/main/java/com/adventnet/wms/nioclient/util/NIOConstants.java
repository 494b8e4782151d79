/*
 * Shared constants for the NIO client: a thread-name prefix and a thread name, integer codes for
 * plain, TLS and SSL TCP connections, a masking string, and short string keys and operation names
 * such as put and remove.
 */
package com.adventnet.wms.nioclient.util;

public class NIOConstants {

  public static final String NIO_PREFIX = "NIO/";
  public static final String NIO_HP = "_hp";
  public static final String NIO_PORT_SCANNER_THREAD_NAME = "NIO/PortScanner";

	/**
	 * Connection-type codes: plain is 0, TLS is 1 and SSL is 2.
	 */
	public static final int NIOTCP_CONNECTION_PLAIN = 0;
	public static final int NIOTCP_CONNECTION_TLS = 1;
	public static final int NIOTCP_CONNECTION_SSL = 2;
	
	
	public static final String RESTRICTED= "*****"; 

  public static final String ID = "id";
  public static final String OBJ = "obj";
  public static final String EXPTIME = "exptime";
  public static final String OPR = "opr";
  public static final String PUT = "put";
  public static final String NEWEXPTIME = "newexptime";
  public static final String REMOVE = "remove";
  
}
