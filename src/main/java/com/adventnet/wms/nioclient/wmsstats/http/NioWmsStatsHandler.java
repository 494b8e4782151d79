/*
 * Records the same NIO client metrics as the product-scoped handler, but tags every row with the
 * server type and cluster that DC returns at each call. The inherited prd and apiName are never
 * assigned here. The constructor loads the nine definitions into the server-common StatsConf and
 * initializes StatsDB, setting a static flag that gates every add method. With no server type,
 * nothing is loaded and the flag keeps its prior value. Errors are logged, not thrown.
 */
package com.adventnet.wms.nioclient.wmsstats.http;

import com.adventnet.wms.nioclient.NioConfManager;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.adventnet.wms.servercommon.stats.influx.conf.StatsConf;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NioWmsStatsHandler extends NioAbstractStatsHandler
{
	private static Logger logger = Logger.getLogger(NioWmsStatsHandler.class.getName());	
	/**
	 * Shared by all instances and never cleared, so once any instance sets it, an instance whose
	 * constructor returned early still records.
	 */
	private static boolean initialized = false;

	public NioWmsStatsHandler()
	{
		try
		{
			if(DC.getServertype() == null)
			{
				logger.log(Level.INFO, "SERVER TYPE IS NULL!");
				return;
			}
			// The column lists match NioApiStatsHandler except that the first two tags are
			// servertype and cluster.
			Hashtable<String, String> statsDefs = new Hashtable<>();
			statsDefs.put("nio_ws_read_write_stats", "[[qos,qos_nioclient,,nio_ws_read_write_stats,false],[servertype,cluster,type,context,uri],[],[timetaken,count]]");
			statsDefs.put("nio_listener_stats", "[[qos,qos_nioclient,,nio_listener_stats,false],[servertype,cluster,type,context,uri,category],[],[timetaken,count]]");
			statsDefs.put("nio_inflate", "[[qos,qos_nioclient,,nio_inflate,false],[servertype,cluster],[],[compsize,inflatedsize,timetaken,count]]");
			statsDefs.put("nio_deflate", "[[qos,qos_nioclient,,nio_deflate,false],[servertype,cluster],[],[orgsize,deflatedsize,timetaken,count]]");
			statsDefs.put("nio_ws_write", "[[qos,qos_nioclient,,nio_ws_write,false],[servertype,cluster,context,remoteip,uri,type],[],[timetaken,datasize,loopcount,zeroloopcount,count]]");
			statsDefs.put("nio_ws_write_data_size","[[qos,qos_nioclient,,nio_ws_write_data_size,,true,1024,,,,false,3],[servertype,cluster,context,remoteip,uri],[],[size]]");
			statsDefs.put("nio_ws_write_time","[[qos,qos_nioclient,,nio_ws_write_time,,true,0,,,,false,2],[servertype,cluster,context,remoteip,uri],[],[timetaken]]");
			statsDefs.put("nio_ws_write_loop_count","[[qos,qos_nioclient,,nio_ws_write_loop_count,,true,0,,,,false,1],[servertype,cluster,context,remoteip,uri],[],[loopcount]]");
			statsDefs.put("nio_ws_write_zero_loop_count","[[qos,qos_nioclient,,nio_ws_write_zero_loop_count,,true,0,,,,false,1],[servertype,cluster,context,remoteip,uri],[],[loopcount]]");

			if(StatsConf.loadStatsKeyDef(statsDefs))
			{
				logger.log(Level.INFO, "NIO Client - StatsKeyDef Loaded successfully.");
				// This StatsDB.initialize takes no product argument; the flag is raised only if
				// both it and the load finish without an exception.
				StatsDB.initialize();
				logger.log(Level.INFO, "NIO Client - StatsDB Init successfully.");
				initialized = true;
			}
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE, "Exception in NIO Client stats def init : ", ex);
		}
	}
	@Override
	public void addWSReadWriteStats(String type, String context, String uri, long timeTaken)
	{
		try
		{
			if(initialized)
			{
				// Server type and cluster are fetched on each call, so rows carry whatever DC
				// returns at that moment; the remaining values follow the definition order, ending
				// with timetaken and count 1.
				StatsDB.addData(new Object[]{ "nio_ws_read_write_stats", DC.getServertype(), DC.getCluster(), type, context, uri, timeTaken, 1 });
			}
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE, "Exception in addConnectionStats : ", ex);            
		}
	}
	@Override
	public void addCallBackListenerStats(String type, String context, String uri, String category, long timeTaken)
	{
		try
		{
			if(initialized)
			{
				// category is the sixth tag, placed after uri and before timetaken and count.
				StatsDB.addData(new Object[]{ "nio_listener_stats", DC.getServertype(), DC.getCluster(), type, context, uri, category, timeTaken, 1 });
			}
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE, "Exception in addConnectionStats : ", ex);            
		}
	}

    @Override
    public void addWsWriteDispersionStats(String context, String remoteIp, String uri, String type, Long timeTaken, Integer dataSize, Integer loopCount, Integer zeroLoopCount)
    {
        try
        {
            if(initialized)
            {
                // One time row per call; the four rows below are added only while debug stats are
                // enabled.
                StatsDB.addData(new Object[]{ "nio_ws_write_time", DC.getServertype(), DC.getCluster(), context, remoteIp, uri, timeTaken });
                if(NioConfManager.isWcpDebugStatsEnabled())
                {
                  StatsDB.addData(new Object[]{ "nio_ws_write_data_size", DC.getServertype(), DC.getCluster(), context, remoteIp, uri, dataSize });    
                  StatsDB.addData(new Object[]{ "nio_ws_write_loop_count", DC.getServertype(), DC.getCluster(), context, remoteIp, uri, loopCount });    
                  StatsDB.addData(new Object[]{ "nio_ws_write_zero_loop_count", DC.getServertype(), DC.getCluster(), context, remoteIp, uri, zeroLoopCount });    
                  // Type appears only in this combined row, after uri, followed by time, size,
                  // both loop counts and count 1.
                  StatsDB.addData(new Object[]{ "nio_ws_write", DC.getServertype(), DC.getCluster(), context, remoteIp, uri, type, timeTaken, dataSize, loopCount, zeroLoopCount, 1 });         
                }
            }
        }
        catch(Exception ex)
        {
            logger.log(Level.INFO, "Exception in addWsWriteDispersionStats : ", ex);
        }
    }

	@Override
	public void updateWSCompressionStats(String statsName, int datalength, int outputlength, long timetaken)
	{
		try
		{
			if(initialized)
			{
				// Matches the nio_inflate and nio_deflate layout of two tags followed by input
				// length, output length, time and count 1.
				StatsDB.addData(new Object[]{statsName, DC.getServertype(), DC.getCluster(), datalength, outputlength,  timetaken, 1});
			}
		}
		catch(Exception exp)
		{
			logger.log(Level.INFO, "Exception in updateWSCompressionStats : ", exp);
		}		
	}
}
