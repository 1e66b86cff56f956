/*
 * Keeps a process-wide registry of named loggers, and of file appenders shared by absolute file
 * path. createLogger replaces any logger of the same name and registers or re-references the file
 * appender its config names. If that file cannot be opened, it falls back to console output.
 * getLogger creates missing loggers from the master logger's pattern, level and config, and
 * setting a master can push its config and level onto existing loggers depending on the mode.
 * Appenders are reference counted: each logger on a path holds one reference, removeLogger
 * releases it, and the appender leaves the map when its count reaches zero.
 */
package it.sellatec.ellips.capi.logging;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;

public final class EllipsLoggerFactory {
	/**
	 * Loggers by name; a second createLogger with the same name first removes the old entry, so
	 * each name maps to one logger.
	 */
	private static HashMap<String, EllipsLogger> hmapLogger = new HashMap<String, EllipsLogger>();
	/**
	 * Appenders by absolute file path, shared by the loggers that log to that file; an entry is
	 * dropped once its reference count reaches zero.
	 */
	private static HashMap<String, FileAppender> hmapFileAppender = new HashMap<String, FileAppender>();
	/**
	 * Null until setMasterLogger finds a registered name; removeLogger clears it when that logger
	 * is removed.
	 */
	private static EllipsLogger masterLogger = null;

	private EllipsLoggerFactory() {}
	/**
	 * allows the creation of a new logger instance
	 * @param name
	 * @param pattern
	 * @param level
	 * @param config
	 * @return the created (or recreated) new instance, or null if the setup fails
	 */
	public static EllipsLogger createLogger(String name, String pattern, LoggerLevel level, LoggerConfig config) {
		try {
			// Removing the old logger releases its appender reference before a new one is taken.
			// With one logger on a file, the count goes from 1 to 0, the stream is closed and the
			// entry dropped, and then a fresh appender is opened at 1.
			EllipsLogger logger = hmapLogger.get(name);
			if (logger != null)
				removeLogger(logger);
			// adds the same appender only once
			if (config!=null && config.isFileAppenderSet()) {
				boolean bValidFileAppender = true;
				try {
					// The absolute path is the key every later release, write and backup lookup
					// uses, so those callers must pass the same form.
					addFileAppender(config.getFileAppender().getAbsolutePath(), config.isFileAppenderCrypted());
				} catch (FileNotFoundException ex) {
					bValidFileAppender = false;
					System.err.println(ex.getMessage());
				} catch (IOException ex) {
					bValidFileAppender = false;
					System.err.println(ex.getMessage());
				}
				// On failure the caller's config object itself is switched to console output with
				// no file, so it no longer names the unusable file.
				if (!bValidFileAppender) {
					System.err.println("Try to use the console appender instead");
					config.setConsoleAppender(true);
					config.setFileAppender(null);
				}
			}
			logger = new EllipsLogger(name, pattern, level, config);
			hmapLogger.put(logger.getName(), logger);
			return logger;
		} catch (Exception ex) {
			System.err.println("Unable to update logger setup");
			System.err.println(ex.getMessage());
			return null;
		}
	}

	/**
	 * allows the acquisition of a logger instance
	 * @param name
	 * @return the existing logger, or a new one created with the master logger's pattern, level and config
	 * (null ones if there is no master logger)
	 */
	public static synchronized EllipsLogger getLogger(String name) {
		EllipsLogger logger = hmapLogger.get(name);
		if (logger == null) {
			// create the pattern, level, config from master Logger
			String pattern = null;
			LoggerLevel level = null;
			LoggerConfig config = null;
			// Without a master all three stay null, and a null config makes createLogger skip the
			// file appender step.
			if (masterLogger != null) {
				pattern = masterLogger.getMessagePattern();
				level= masterLogger.getLevel();
				config = masterLogger.getConfig();
			}
			logger = createLogger(name, pattern, level, config);
		}
		return logger;
	}
	/** return the master logger */
	public static EllipsLogger getMasterLogger() {
		return masterLogger;
	}
	public static void setMasterLogger(EllipsLogger logger) throws InterruptedException {
		setMasterLogger(logger.getName(), MasterLoggerMode.DefaultConfig);
	}
	public static void setMasterLogger(String name) throws InterruptedException {
		setMasterLogger(name, MasterLoggerMode.DefaultConfig);
	}
	public static void setMasterLogger(EllipsLogger logger, MasterLoggerMode mode) throws InterruptedException {
		setMasterLogger(logger.getName(), mode);
	}
	public static void setMasterLogger(String name, MasterLoggerMode mode) throws InterruptedException {
		// An unregistered name sets the master to null, and updateLoggersByMaster then returns
		// without touching any logger.
		EllipsLogger logger = hmapLogger.get(name);
		masterLogger = logger;
		updateLoggersByMaster(mode);
	}
	private static void updateLoggersByMaster(MasterLoggerMode mode) throws InterruptedException {
		// NewOnly leaves existing loggers unchanged; the master then only supplies settings to
		// loggers created later through getLogger.
		if (mode.equals(MasterLoggerMode.NewOnly) || masterLogger == null)
			return;
		for (Object value : hmapLogger.values()) {
			EllipsLogger curLogger = (EllipsLogger) value;
			if (curLogger.getName() == masterLogger.getName())
				continue;
			// All overwrites config and level on every other logger; any other mode updates only
			// loggers that report isDefaultConfig.
			if (mode.equals(MasterLoggerMode.All)) {
				curLogger.update(masterLogger.getConfig(), masterLogger.getLevel());
			}else {
				if (curLogger.isDefaultConfig())
					curLogger.update(masterLogger.getConfig(), masterLogger.getLevel());
			}
		}
	}

	public static String[] getLoggerNames() {
		// Returns null rather than an empty array when nothing is registered, which is why reset
		// checks the count first.
		if (hmapLogger==null || hmapLogger.size() == 0)
			return null;
		String[] names = new String[hmapLogger.size()];
		int i = 0;
		for (Object value : hmapLogger.values()) {
			EllipsLogger curLogger = (EllipsLogger) value;
			names[i++] = curLogger.getName();
		}
		return names;
	}
	public static int getLoggerCount() {
		return hmapLogger.size();
	}
	/**
	 * The logger's config must not be null here. A failed appender release is only printed, and
	 * the logger is still unregistered.
	 */
	public static void removeLogger(EllipsLogger logger) {
		if (logger.getConfig().isFileAppenderSet())
			try {
				releaseFileAppender(logger.getConfig().getFileAppender().getAbsolutePath());
			} catch (IOException ex) {
				System.err.println(ex.getMessage());
			}
		hmapLogger.remove(logger.getName());
		if (masterLogger != null && masterLogger.getName().equals(logger.getName()))
			masterLogger = null;
	}
	public static void reset() {
		if (getLoggerCount() == 0)
			return;
		// Names are copied out first because removeLogger changes the map that would otherwise be
		// iterated.
		String[] loggersToClose = getLoggerNames();
		for (int iLog = 0; iLog < loggersToClose.length; iLog++)
			removeLogger(getLogger(loggersToClose[iLog]));
	}
	@Override
	protected void finalize() throws Throwable {
		try {
			reset();
		} finally {
			super.finalize();
		}
	}
	private static synchronized void addFileAppender(String logFilePath, boolean bCrypted) throws FileNotFoundException, IOException {
		// The first use of a path opens the file with a count of one. Later uses only increment
		// the count, so the crypted flag of the first caller stays in force.
		FileAppender fAppender = hmapFileAppender.get(logFilePath);
		if (fAppender == null) {
			fAppender = new StreamFileAppender(logFilePath);
			fAppender.setCrypted(bCrypted);
			hmapFileAppender.put(logFilePath, fAppender);
		} else
			fAppender.addReference();
	}
	private static synchronized void releaseFileAppender(String logFilePath) throws IOException {
		FileAppender fAppender = hmapFileAppender.get(logFilePath);
		if (fAppender == null)
			return;
		// A count of zero means the appender has closed its stream, so it is dropped and a later
		// addFileAppender opens a new one.
		fAppender.release();
		if (fAppender.getReferences() == 0)
			hmapFileAppender.remove(logFilePath);
	}
	public static synchronized void writeToFileAppender(String logFilePath, String message, Charset charset) throws IOException {
		FileAppender fAppender = hmapFileAppender.get(logFilePath);
		// Messages for a path with no registered appender are silently discarded.
		if (fAppender == null)
			return;
		fAppender.writeTo(message, charset);
	}
	public static int countFileAppenderReferences(String logFilePath) {
		FileAppender fAppender = hmapFileAppender.get(logFilePath);
		if (fAppender == null)
			return 0;
		return fAppender.getReferences();
	}
	/**
	 * Backup the appender file
	 * @param logFilePath
	 * @param backupFilePath
	 * @param backupFileExtension
	 * @param compress
	 * @throws IOException
	 */
	public static void backupFileAppender(String logFilePath, String backupFilePath, String backupFileExtension, boolean compress) throws IOException {
		FileAppender fAppender = hmapFileAppender.get(logFilePath);
		if (fAppender == null)
			return;
		fAppender.backup(backupFilePath, backupFileExtension, compress);
	}
	/**
	 * Backup the appender file, using the base index and compression setting of the config
	 * @param logConf
	 * @param backupFilePath
	 * @param backupFileExtension
	 * @param compress not used, the config's rolling compression is applied
	 * @throws IOException
	 */
	public static void backupFileAppender(LoggerConfig logConf, String backupFilePath, String backupFileExtension, boolean compress) throws IOException {
		FileAppender fAppender = hmapFileAppender.get(logConf.getFileAppender().getAbsolutePath());	
		if (fAppender == null)
			return;
		// The config's base index starts the numbered backup search, and its rolling compression
		// flag chooses between zip and plain copy.
		fAppender.backup(backupFilePath, backupFileExtension, logConf.getBaseSpaceRollingIndex(), logConf.isRollingCompressed());
	}	

}
