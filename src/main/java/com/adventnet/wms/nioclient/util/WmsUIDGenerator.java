package com.adventnet.wms.nioclient.util;

import com.adventnet.wms.nioclient.exception.NIOException;

import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.logging.Logger;

/**
 * This class generates unique ids for WMS Requests.
 * The id is built from the lower 24bits of the IP address placed in the upper 32bits and
 * the lower 32bits of the time slice, followed by a sequence counter.
 *
 */



public class WmsUIDGenerator {
  private static Logger logger = Logger.getLogger(WmsUIDGenerator.class.getName());
  /**
   * Flag to verify the UIDGenerator is initialized
   */
  private static boolean initialized = false;

  /**
   * Holds the IP bits in the upper 32bits
   */
  private static long ipframe = -1;

  /**
   * Holds the Time bits
   */
  private static long timeseed = -1;

  /**
   * Holds the 64bit UID of this node instance
   */
  private static long gridUID = -1;

  /**
   * Local counter appended to the UID
   */
  private static int seqCounter = 0;

  /**
   * Holds the length of the time slice in milliseconds within which unique Ids are given out
   */
  private static long timeslice = 1000;

  /**
   * Holds the factor using which we sleep if same timeseed comes out again
   * If TimeSlice =  10, timeFactor = 3
   * => we will sleep 3*10 if the same etc
   */
  private static long timefactor = 1;


  /**
   * This methods initializes the UIDGenerator
   * @return boolean
   * @exception NIOException
   */
  public static synchronized boolean initialize() throws NIOException {
    try {
      String ip = InetAddress.getLocalHost().getHostAddress();
      String[] sub = ip.split("\\.");
      // An address without four dot-separated parts, such as an IPv6 address, falls back to four
      // random octets.
      if(sub.length < 4)
      {
          //default to random IP
          SecureRandom rand = new SecureRandom();
          ip = rand.nextInt(256)+"."+rand.nextInt(256)+"."+rand.nextInt(256)+"."+rand.nextInt(256);
          sub = ip.split("\\."); //NO I18N
      }
      ipframe = (Long.parseLong(sub[1])<<16 | Long.parseLong(sub[2])<<8 | Long.parseLong(sub[3]));
      ipframe = ipframe<<32;
			setupSeed();
      initialized = true;
      return true;
    } catch (Exception exp) {
      throw new NIOException("Unable to initialize WmsUIDGenerator "+exp.getMessage());
    }
  }

  /**
   * This methods initializes the UIDGenerator
   * @return boolean
   * @exception NIOException
   */
  public static synchronized boolean initialize(long ts, long tf) throws NIOException {
    timeslice = ts;
    timefactor = tf;
    return initialize();
  }

	private static synchronized void setupSeed() throws NIOException {
		long ti = System.currentTimeMillis();
    ti = ti/timeslice;
		// On the first call timeseed is -1, so no sleep happens. Later calls in the same slice
		// sleep timefactor*timeslice ms (1000 ms by default) and check again.
		if(timeseed == ti ) //Same Timeslice !!! dont trust it at all
    {
      //sleep for sometime and again
      try {
				Thread.sleep(timefactor*timeslice);
      }catch(Exception e) {
          //ignore
      }

			ti = System.currentTimeMillis();
			ti = ti/timeslice;
			// If the slice still has not moved, reseeding fails rather than reusing a slice whose
			// ids may already be taken.
			if(timeseed == ti ) //Again Same Timeslice !!!
      {
        logger.severe("timeseed is same");
        throw new NIOException("Unable to generate unique id");
      }
    }
		//mask off the low 32bits bit from the timeseed
    timeseed = ti;
    // The upper 32 bits hold the IP frame and the lower 32 bits the slice number, which is seconds
    // since the epoch with the default 1000 ms slice.
    gridUID = (ipframe | (timeseed & 0x00000000FFFFFFFFL));
    seqCounter = 0;
    logger.fine("New gridUID "+gridUID+" "+Long.toHexString(gridUID));
  }

  /**
   * Returns a unique number
   * @return String representing a unique number
   */
  protected static synchronized String getUniqueId() throws NIOException {
    if(!initialized) {
      throw new NIOException("Generator Not Initialized");
    }
    // When the counter passes 3000000, the generator moves to a new slice and the counter restarts
    // at 0. That reseed can sleep or throw.
    if(seqCounter >  3000000) //Almost out of numbers dont know if we have any more left within the slice
    {
			setupSeed();
    } else
    {
      seqCounter += 1;
    }
    // The id is decimal gridUID followed directly by decimal seqCounter, with no separator. The
    // first id after a seed ends in 1.
    return String.valueOf(gridUID)+String.valueOf(seqCounter);
  }

}
