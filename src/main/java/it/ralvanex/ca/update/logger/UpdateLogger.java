/*
 * Holds one process-wide slf4j Logger that is created lazily the first time get() is called.
 * initLogger() builds a file logger in the configured log directory when that directory exists,
 * and otherwise falls back to the default slf4j logger for this class. The two-argument initLogger
 * does the actual setup: it records the file path, configures a rolling file appender, chooses
 * DEBUG or INFO and registers the result as the master logger. release() clears the field so that
 * the next get() builds a new logger.
 */
package it.ralvanex.ca.update.logger;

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

public class UpdateLogger
{
    /**
     * Set true only when the file logger is created; the default slf4j fallback leaves it false.
     */
    private static boolean initialized = false;
    private static Logger logger = null;
    /**
     * Recorded before any setup is attempted, so it holds the requested path even when creation
     * fails.
     */
    private static String loggerFilePath = "";

    public static Logger get() {
        if (logger == null) {
            initLogger();
        }
        return logger;
    }

    public static void initLogger() {
        if (logger != null) {
            return;
        }

        try {

            File ff = new File(UpdateConf.getLogDirPath());
            String filePattern = "";
            if (ff.exists() && ff.isDirectory()) {
                // For example, with a log directory "logs", prefix "X" and a caller named "App",
                // the file is logs/XUpdater.log and the logger is named "AppUpdater".
                filePattern = UpdateConf.getLogDirPath() + File.separator + UpdateConf.getLogNamePrefix() + "Updater.log";
                initLogger(filePattern, UpdateConf.getUpdateCallerName() + "Updater");
            }

            if(logger != null)
            {
                logger.info(" ");
                logger.info("[ArubaUpdater] aperto file di log per " + UpdateConf.getUpdateCallerName() + ": " + filePattern);
             }else
            {
                // Reached when the log directory is missing or the file logger could not be
                // created.
                logger = LoggerFactory.getLogger(UpdateLogger.class);
                logger.info("[ArubaUpdater] instanziato logger di default.");

            }

        } catch (Exception ex) {
            System.err.println(ex.getMessage());
        }
    }


    public static void initLogger(String filePattern, String masterLoggerName) throws IOException {
        loggerFilePath = filePattern;
        try {

            LoggerConfig loggerConfig = new LoggerConfig();
            loggerConfig.setFileAppender(new File(filePattern));

            loggerConfig.setSpaceRolling(100);

            // getParentFile() returns null for a bare file name; the resulting exception is caught
            // below and leaves initialized false.
            File file = new File(filePattern).getParentFile();
            if(file.exists() && file.isDirectory())//se il path esiste lo inizializzo
            {
                // DEBUG is used only when this system property is exactly "true"; any other value,
                // or no value, gives INFO.
                String p = System.getProperty("zalmeno.logger.debug");
                boolean debug = (p!=null && p.equals("true"));
                if(debug)
                    logger = EllipsLoggerFactory.createLogger(masterLoggerName, null, LoggerLevel.DEBUG, loggerConfig);
                else
                    logger = EllipsLoggerFactory.createLogger(masterLoggerName, null, LoggerLevel.INFO, loggerConfig);

                initialized = true;
                EllipsLoggerFactory.setMasterLogger(logger.getName());
            }

        } catch (Exception ex) {
            initialized = false;
            System.err.println(ex.getMessage());
        }

    }

    public static String getLoggerFilePath() {
        return loggerFilePath;
    }

    /**
     * Removes the logger from the factory and clears the field, so a later get() runs initLogger
     * again.
     */
    public static void release() throws CapiException{
        EllipsLoggerFactory.removeLogger((EllipsLogger) logger);
        logger = null;
        initialized = false;
    }

    public static boolean isInitialized() {
        return initialized;
    }


}
