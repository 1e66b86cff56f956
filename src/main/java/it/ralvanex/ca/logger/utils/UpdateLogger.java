/*
 * Provides one static logger for the updater, built lazily by get. The no-argument initLogger
 * reads the log directory, name prefix and caller name from UpdateConf and builds a path, e.g.
 * directory "/x/logs" with prefix "Foo" gives "/x/logs/FooUpdater.log", which it passes to the
 * two-argument overload to create a size-rolling file logger through EllipsLoggerFactory. When the
 * directory is absent or creation fails, a plain SLF4J logger for this class is used instead.
 * release drops the logger so the next get builds it again.
 */
package it.ralvanex.ca.logger.utils;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.logging.EllipsLogger;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.logging.LoggerConfig;
import it.sellatec.ellips.capi.logging.LoggerLevel;
import it.ralvanex.ca.update.conf.UpdateConf;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateLogger {
	
	private static final String DEFAULT_LOGFILE_PATTERN    = "-%d{MM-dd-yyyy}-%i.log.gz";
	private static final String DEFAULT_LOG_CRON 		    = "0 0 0 1/1 * ? *";
	private static final int       DEFAULT_LOG_MAXSIZE_MB  = 100;
	
	/**
	 * True only after the two-argument initLogger has created a factory logger; the SLF4J fallback
	 * leaves it false.
	 */
	private static boolean bIsInitialized = false;
	private static Logger logger  = null;
	
	private static String loggerFilePath = "";
	
	public static Logger get() {
		if (logger == null)
			initLogger();
		
		return logger;
	}
	
	public static void initLogger() {
		// Once any logger exists, including the fallback, later calls keep it; release must run
		// first to replace it.
		if( logger!=null )
			return;
		
		try {
			File dir = new File(UpdateConf.getLogDirPath());
			String logFilePath = "";
			
			// The directory is only checked, never created here, so a missing one leads straight
			// to the fallback below.
			if(dir.exists() && dir.isDirectory()){
				logFilePath = UpdateConf.getLogDirPath() + File.separator +	String.format(
      					"%sUpdater.log", 					
      					UpdateConf.getLogNamePrefix()
      					);	
				
				String logName = UpdateConf.getUpdateCallerName()+"Updater";
				
        		initLogger(logFilePath, logName);
			}		
			
			if(logger!=null){
				logger.info(" ");
				logger.info("[ArubaUpdater] aperto file di log per "+UpdateConf.getUpdateCallerName()+": " + logFilePath);
        	} else {
        		logger = LoggerFactory.getLogger(UpdateLogger.class);

          		logger.info("[ArubaUpdater] instanziato logger di default.");
          	}
				
		} catch (Exception ex) {
			System.err.println(ex.getMessage());
		}
	}
	
	public static void initLogger(String logFilePath, String appName) throws IOException {
		// Stored before any check, so getLoggerFilePath reports this path even when no file logger
		// results.
		loggerFilePath = logFilePath;
		
		try {
			LoggerConfig config = new LoggerConfig();
			config.setFileAppender(new File(logFilePath));
			config.setSpaceRolling(DEFAULT_LOG_MAXSIZE_MB);
			
			File dir = new File(logFilePath).getParentFile();
			if(dir.exists() && dir.isDirectory()){
			
				String debug = System.getProperty("zalmeno.logger.debug");
				
				// Only the exact, case-sensitive string "true" turns on DEBUG; this is the same
				// property named by SysProps.ZALMENO_LOGGER_DEBUG.
				boolean bSystemDebug = (debug!=null && debug.equals("true"));
				
				if (bSystemDebug)
				{
					// No pattern is passed here, unlike ArubaSignLogger, so the layout is left
					// to the factory.
					logger = EllipsLoggerFactory.createLogger(
							appName, 
							null, 
							LoggerLevel.DEBUG, 
							config
					);				
				}
				else
				{
					// create new logger
					logger = EllipsLoggerFactory.createLogger(
							appName,
							null, 
							LoggerLevel.INFO, 
							config
					);
					
				}	
				
				bIsInitialized = true;
			}
		} catch (Exception ex) {
			bIsInitialized = false;
			System.err.println(ex.getMessage());
		}	
	}
	
	public static String getLoggerFilePath() {
		return loggerFilePath;
	}
	
	public static void release() throws CapiException {
		// remove logger from factory
		EllipsLoggerFactory.removeLogger((EllipsLogger) logger);
		// Clearing the field makes the next get run initLogger again.
		logger = null;
		
		bIsInitialized = false;
	}
	
	public static boolean isInitialized() {
		return bIsInitialized;
	}

}
