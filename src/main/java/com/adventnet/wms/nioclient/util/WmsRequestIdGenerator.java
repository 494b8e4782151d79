package com.adventnet.wms.nioclient.util;

import com.adventnet.wms.nioclient.exception.NIOException;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 * This class generates unique ids for WMS Requests.
 * The id is built from the lower 24bits of the IP address placed in the upper 32bits and
 * the lower 32bits of the time slice, followed by a sequence counter.
 */

public class WmsRequestIdGenerator extends WmsUIDGenerator {
  private static Logger logger = Logger.getLogger(WmsRequestIdGenerator.class.getName());
  /**
   * Runs once when the class loads. A failure is only logged, so later getUniqueId calls throw
   * "Generator Not Initialized" unless the generator was set up elsewhere.
   */
  static
  {
    try
    {
      initialize();
    }
    catch(Exception e)
    {
      logger.log(Level.SEVERE , "Exception while init WmsRequestIdGenerator :: " , e);
    }
  }
  public WmsRequestIdGenerator(){}
  /**
   * Delegates to the shared static state in WmsUIDGenerator, so every caller draws from one
   * counter.
   */
  public static String getUniqueId() throws NIOException{
    return WmsUIDGenerator.getUniqueId();
  }

}
