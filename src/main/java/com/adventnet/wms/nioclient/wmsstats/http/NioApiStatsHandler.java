/*
 * Records NIO client metrics into the common stats store, tagged with a product and API name. The
 * constructor registers nine stats-key definitions; when StatsConf accepts them, it initializes
 * StatsDB for the product and sets a shared flag that every add method checks before writing. Each
 * definition lists tag names and then field names. Each addData array gives the key followed by
 * values in that same order, with prd and apiName as the first two tags. Failures are logged and
 * never thrown to callers.
 */
package com.adventnet.wms.nioclient.wmsstats.http;

import com.adventnet.wms.common.stats.influx.StatsDB;
import com.adventnet.wms.common.stats.influx.conf.StatsConf;
import com.adventnet.wms.nioclient.NioConfManager;
import com.adventnet.wms.nioclient.exception.NIOException;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NioApiStatsHandler extends NioAbstractStatsHandler
{
	private static Logger logger = Logger.getLogger(NioApiStatsHandler.class.getName());	
	/**
	 * Static, so one successful construction enables recording for every instance of this class;
	 * nothing resets it to false.
	 */
	private static boolean initialized = false;
	
	public NioApiStatsHandler(String prd, String apiName)
	{
		// The NIOException thrown for bad arguments is caught below, so construction still
		// completes with prd and apiName unset and the flag untouched.
		try
		{
			if(prd == null || apiName == null || prd.equals("") || apiName.equals(""))
			{
				logger.log(Level.INFO, "NIO STATS :: Invalid prd/apiName :: prd:{0}, apiName:{1}", new Object[] { prd, apiName });
				throw new NIOException("Invalid prd or apiName");
			}
			
			this.prd = prd;
			this.apiName = apiName;
			
			// Each value holds four bracketed groups: key settings, tag names, an empty group and
			// field names; the order of tags and fields fixes the order of values in the matching
			// addData calls.
			Hashtable<String, String> statsDefs = new Hashtable<>();
			statsDefs.put("nio_ws_read_write_stats", "[[qos,qos_nioclient_api,,nio_ws_read_write_stats,false],[prd,apiname,type,niocontext,uri],[],[timetaken,count]]");
			statsDefs.put("nio_listener_stats", "[[qos,qos_nioclient_api,,nio_listener_stats,false],[prd,apiname,type,niocontext,uri,category],[],[timetaken,count]]");
			statsDefs.put("nio_inflate", "[[qos,qos_nioclient_api,,nio_inflate,false],[prd,apiname],[],[compsize,inflatedsize,timetaken,count]]");
			statsDefs.put("nio_deflate", "[[qos,qos_nioclient_api,,nio_deflate,false],[prd,apiname],[],[orgsize,deflatedsize,timetaken,count]]");
			statsDefs.put("nio_ws_write", "[[qos,qos_nioclient_api,,nio_ws_write,false],[prd,apiname,context,remoteip,uri,type],[],[timetaken,datasize,loopcount,zeroloopcount,count]]");
			statsDefs.put("nio_ws_write_data_size","[[qos,qos_nioclient_api,,nio_ws_write_data_size,,true,1024,,,,false,3],[prd,apiname,context,remoteip,uri],[],[size]]");
			statsDefs.put("nio_ws_write_time","[[qos,qos_nioclient_api,,nio_ws_write_time,,true,0,,,,false,2],[prd,apiname,context,remoteip,uri],[],[timetaken]]");
			statsDefs.put("nio_ws_write_loop_count","[[qos,qos_nioclient_api,,nio_ws_write_loop_count,,true,0,,,,false,1],[prd,apiname,context,remoteip,uri],[],[loopcount]]");
			statsDefs.put("nio_ws_write_zero_loop_count","[[qos,qos_nioclient_api,,nio_ws_write_zero_loop_count,,true,0,,,,false,1],[prd,apiname,context,remoteip,uri],[],[loopcount]]");

			// The flag is raised only when the load returns true and StatsDB.initialize finishes
			// without an exception.
			if(StatsConf.loadStatsKeyDef(statsDefs))
			{
				logger.log(Level.INFO, "NIO Client - COMM StatsKeyDef Loaded successfully :: prd:{0}, apiName:{1}", new Object[]{ prd, apiName });
				StatsDB.initialize(prd);
				logger.log(Level.INFO, "NIO Client - COMM StatsDB Init successfully :: prd:{0}, apiName:{1}", new Object[]{ prd, apiName });
				initialized = true;
			}
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE, "Exception in COMM NIO Client stats def init :: prd:"+prd+", apiName:"+apiName, ex);
		}

	}

	@Override
	public void addWSReadWriteStats(String type, String context, String uri, long timeTaken)
	{
		try
		{
			if(initialized)
			{
				// Key, then the tags prd, apiName, type, context and uri, then timetaken and a
				// count of 1 per call.
				StatsDB.addData(new Object[]{ "nio_ws_read_write_stats", prd, apiName, type, context, uri, timeTaken, 1 });
			}
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE, "Exception in addConnectionStats : prd:"+prd+", apiName:"+apiName, ex);            
		}
	}

	@Override
	public void addCallBackListenerStats(String type, String context, String uri, String category, long timeTaken)
	{
		try
		{
			if(initialized)
			{
				StatsDB.addData(new Object[]{ "nio_listener_stats", prd, apiName, type, context, uri, category, timeTaken, 1 });
			}
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE, "Exception in addConnectionStats : prd:"+prd+", apiName:"+apiName, ex);            
		}
	}

    @Override
    public void addWsWriteDispersionStats(String context, String remoteIp, String uri, String type, Long timeTaken, Integer dataSize, Integer loopCount, Integer zeroLoopCount)
    {
        try
        {
            if(initialized)
            {
                // Written on every call; its definition has a single field, so no count follows
                // the time.
                StatsDB.addData(new Object[]{ "nio_ws_write_time", prd, apiName, context, remoteIp, uri, timeTaken });
                // The size and loop-count rows and the combined nio_ws_write row are written only
                // while this flag is on, so with it off a call adds one row.
                if(NioConfManager.isWcpDebugStatsEnabled())
                {
                  StatsDB.addData(new Object[]{ "nio_ws_write_data_size", prd, apiName, context, remoteIp, uri, dataSize });    
                  StatsDB.addData(new Object[]{ "nio_ws_write_loop_count", prd, apiName, context, remoteIp, uri, loopCount });    
                  StatsDB.addData(new Object[]{ "nio_ws_write_zero_loop_count", prd, apiName, context, remoteIp, uri, zeroLoopCount });    
                  // Only this combined row carries type, as its last tag, and it ends with count
                  // 1.
                  StatsDB.addData(new Object[]{ "nio_ws_write", prd, apiName, context, remoteIp, uri, type, timeTaken, dataSize, loopCount, zeroLoopCount, 1 });         
                }
            }
        }
        catch(Exception ex)
        {
            logger.log(Level.SEVERE, "Exception in addDataSizeTimeDispersionStat : prd:"+prd+", apiName:"+apiName, ex);
        }
    }

	@Override
	public void updateWSCompressionStats(String statsName, int datalength, int outputlength, long timetaken)
	{
		try
		{
			if(initialized)
			{
				// Matches the nio_inflate and nio_deflate layouts: two tags, then input length,
				// output length, time and count 1.
				StatsDB.addData(new Object[]{statsName, prd, apiName, datalength, outputlength,  timetaken, 1});
			}
		}
		catch(Exception exp)
		{
			logger.log(Level.INFO, "Exception in updateWSCompressionStats : ", exp);
		}		
	}
}
