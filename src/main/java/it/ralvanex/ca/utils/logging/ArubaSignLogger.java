/*
 * Keeps one static application logger that writes to a size-rolling file under the user's home
 * folder or, on Windows when asked, under APPDATA. The setDef methods change the defaults that get
 * and the name-based initLogger put in place of null or empty arguments; get uses them only while
 * no logger exists. The name-based initLogger turns folder and file names into a full path and
 * hands it to the path-based overload, which prepares the folder, picks INFO or DEBUG and
 * registers the logger as the factory's master. Whenever no file logger can be built, an SLF4J
 * logger for this class is returned instead.
 */
package it.ralvanex.ca.utils.logging;

import com.sun.jna.Platform;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.logging.EllipsLogger;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.logging.LoggerConfig;
import it.sellatec.ellips.capi.logging.LoggerLevel;
import it.ralvanex.ca.constants.SysProps;
import it.ralvanex.ca.utils.ConfigParameter;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArubaSignLogger {

	private static final int       DEFAULT_LOG_MAXSIZE_MB  = 100;	

	/**
	 * Set only by the path-based initLogger on success; the SLF4J fallback leaves it false.
	 */
	private static boolean bIsInitialized = false;
	private static Logger logger  = null;
	
	private static String defLogFolder            = ".arDigiSign";
	private static String defLogFileName          = "arDigiSign.log";
	private static String defLogName              = "ArubaSign";
	private static boolean defLogDelete             = true;
	private static boolean defUseLogSubFolder 	    = true;
	
	/**
	 * The shared logger; the first call without an initLogger before creates it with the default settings
	 */
	public static Logger get() {
		if (logger == null)
			initLogger(defLogFolder, defLogFileName, defLogName, defLogDelete, defUseLogSubFolder);
		return logger;
	}

	public static void setDefLogFolder(String logFolder) {
		defLogFolder = logFolder;
	}

	public static void setDefLogFileName(String logFileName) {
		defLogFileName = logFileName;
	}

	public static void setDefLogAppName(String logName) {
		defLogName = logName;
	}

	public static void setDefLogDelete(boolean logDelete) {
		defLogDelete = logDelete;
	}

	public static void setDefUseLogSubFolder(boolean useLogSubFolder) {
		defUseLogSubFolder = useLogSubFolder;
	}

	public static Logger initLogger(String logFolderName, String logFileName, String loggerName,
		boolean deleteLogFolder, boolean useLogSubFolder){

		// gestisco i parametri di default
		if (logFolderName==null || logFolderName.isEmpty()){
			logFolderName = defLogFolder;
		}
		if (logFileName==null || logFileName.isEmpty()){
			logFileName = defLogFileName;
		}
		if (loggerName==null || loggerName.isEmpty()){
			loggerName = defLogName;
		}
		
		try{
			String userhome = System.getProperty(SysProps.USER_HOME);
			String base_dir = "";
			if(Platform.isWindows()){
				
				String base_dir_as = System.getProperty(SysProps.IT_RALVANEX_ASBASEDIR);
				if(base_dir_as!=null && base_dir_as.equals("appdata") ){
					base_dir = System.getenv("APPDATA");
				}else{
					base_dir = userhome;
				}
			}else{
				base_dir = userhome;
			}
			
			String logFilePath = "";	
			// base_dir is null when APPDATA is unset; then no file logger is built and the
			// fallback below is used.
			if(base_dir!=null){
				
				// Example: user.home "/home/u", folder ".arDigiSign", sub-folder on and file
				// "arDigiSign.log" give "/home/u/.arDigiSign/log/arDigiSign.log".
				String strLogDir = base_dir + File.separator + logFolderName;
				// A folder name that already begins with the base directory is taken as a full
				// path and not prefixed a second time, e.g. "/home/u/custom" stays as it is.
				if (logFolderName.startsWith(base_dir)){
					strLogDir = logFolderName;
				}
				
				if (useLogSubFolder)
					strLogDir  = strLogDir + File.separator + "log";
							
				logFilePath = strLogDir + File.separator + logFileName;
				initLogger(logFilePath, loggerName,deleteLogFolder);
			}		
			
			if(logger!=null){
				logger.info("[ArubaSignCommon] log file for " + loggerName + ": " + logFilePath);
        	} else {
        		logger = LoggerFactory.getLogger(ArubaSignLogger.class);

          		logger.info("[ArubaSignCommon] instanced default logger");
          	}
				
		} catch (RuntimeException e) {
			bIsInitialized = false;
			System.err.println(e.getMessage());
		} catch (Exception ex) {
			bIsInitialized = false;
			System.err.println(ex.getMessage());
		}
		// Covers an exception thrown before the fallback was assigned, so callers always receive a
		// non-null logger.
		if (logger == null) {
			logger = LoggerFactory.getLogger(ArubaSignLogger.class);
		}
		return logger;
	}
	
	public static Logger initLogger(String logFolderName, String logFileName, String loggerName){
		return initLogger(logFolderName,logFileName, loggerName, defLogDelete, defUseLogSubFolder);
	}
	
	public static void initLogger(String logFilePath, String appName,boolean deleteLogFolder) throws IOException {
		ConfigParameter conf = new ConfigParameter(1);
		// The level status drives both steps below: 0 lets manageLogFolder delete the folder, 2
		// selects DEBUG.
		int levelStatus = conf.getLoggerLevelStatus();

		// The folder is prepared before the file appender is configured, so with a non-zero status
		// the parent directory exists when logging starts.
		manageLogFolder(new File(new File(logFilePath).getParent()), deleteLogFolder,levelStatus);
	
		try {
			LoggerConfig config = new LoggerConfig();
			config.setFileAppender(new File(logFilePath));
			config.setSpaceRolling(DEFAULT_LOG_MAXSIZE_MB);
			
			String debug = System.getProperty(SysProps.ZALMENO_LOGGER_DEBUG);
			
			boolean bSystemDebug = (debug!=null && debug.equals("true"));
			boolean bConfDebug = (levelStatus == 2);
			
			// DEBUG is used when either zalmeno.logger.debug is "true" or the configured status
			// is 2.
			if (bSystemDebug || bConfDebug)
			{
				logger = EllipsLoggerFactory.createLogger(
						appName, 
						"%d [%t] [%p] %C{1}.%M(%F:%L) - %m%n", 
						LoggerLevel.DEBUG, 
						config
				);				
			}
			else
			{
				// create new logger
				logger = EllipsLoggerFactory.createLogger(
						appName, 
						"%d [%t] [%p] %C{1}.%M(%F:%L) - %m%n", 
						LoggerLevel.INFO, 
						config
				);
				
			}	
			
			// Placed after createLogger because it reads the new logger's name.
			EllipsLoggerFactory.setMasterLogger(logger.getName());
			bIsInitialized = true;
		} catch (Exception ex) {
			bIsInitialized = false;
			System.err.println(ex.getMessage());
		}	
	}
	
	/**
	 * Con levelStatus 0 cancella la cartella dei log (se richiesto),
	 * altrimenti la crea se non esiste
	 * @param logFolder
	 * @param levelStatus - 0 (cancella i log), altro valore (mantiene i log)
	 */
	private static void manageLogFolder(File logFolder, boolean deleteLogFolder, int levelStatus){
		if(levelStatus==0){
			if(deleteLogFolder && logFolder.exists()){
				String [] entries = logFolder.list();
				// File.delete removes a directory only when it is empty, so its entries are
				// deleted one by one first.
				for(String filePath : entries){
					File currentFile = new File(logFolder.getPath(),filePath);
					currentFile.delete();
				}
				logFolder.delete();
			}
		}else{
			if(!logFolder.exists()){
				logFolder.mkdirs();
			}
		}
		
	}
	
	public static void release() throws CapiException {
		// remove logger from factory
		EllipsLoggerFactory.removeLogger((EllipsLogger) logger);
		
		// With the field cleared, the next get rebuilds the logger from the current defaults.
		logger = null;
		
		bIsInitialized = false;
	}
	
	public static boolean isInitialized() {
		return bIsInitialized;
	}
}
