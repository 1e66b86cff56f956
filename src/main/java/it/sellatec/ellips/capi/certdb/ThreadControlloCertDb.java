/*
 * Runs a loop that, every sleepTime milliseconds, calls refresh on each CertDB in the shared LRU
 * cache until shutdown is called. A refresh failure is logged and the loop moves on to the next
 * database.
 */
package it.sellatec.ellips.capi.certdb;

import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.util.map.LRUMap;
import it.sellatec.vol.utils.Constants;

import java.util.Map;

import org.slf4j.Logger;

/**
 * Task that periodically refreshes every certDB held in the cache.
 */
class ThreadControlloCertDb implements Runnable 
{
	private static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	
	/**
	 * Instance shutdown flag.
	 */
	private volatile boolean shutdown = false;
	
	private LRUMap<String, CertDB> dbCache;
	/**
	 * One second, in milliseconds, when the single-argument constructor is used.
	 */
	private long sleepTime = 1 * 1000;
	
	/**
	 * Constructor.
	 */
	public ThreadControlloCertDb(LRUMap<String, CertDB> dbCache, long sleepTime)
	{
		super();
		this.dbCache = dbCache;
		this.sleepTime = sleepTime;
	}
	
	/**
	 * Constructor.
	 */
	public ThreadControlloCertDb(LRUMap<String, CertDB> dbCache)
	{
		super();
		this.dbCache = dbCache;
	}
		
	/**
	 * @see java.lang.Runnable#run()
	 */
	public void run()
	{
		// The flag is read once per pass, so after shutdown() any sleep and refresh already under
		// way finish first. An interrupt during sleep is caught and logged below and does not end
		// the loop.
		while (!shutdown) 
		{
			try 
			{
				Thread.sleep(sleepTime);
				for (Map.Entry<String, CertDB> entry : dbCache.entrySet()) 
				{
					CertDB cdb = entry.getValue();
					try
					{
						cdb.refresh();
					}
					catch (Exception e)
					{
						logger.error(e.getMessage(),e);
					}
				}
			}
			catch (Exception ex)
			{
				logger.error(ex.getMessage(),ex);
			}
		}
	}
	
	/**
	 * Request a shutdown.
	 */
	public void shutdown() 
	{
		shutdown = true;
	}
}
