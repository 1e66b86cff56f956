/*
 * Static settings shared by the whole process: a caller name, plus the log directory and log file
 * prefix that are derived from it. Until a name is set, all three values come from a placeholder
 * name.
 */
package it.ralvanex.ca.update.conf;

import java.io.File;

public class UpdateConf {
	private static final String CALLER_UNKNOWN = "UpdateCallerUnknown";
	private static String updateCallerName = CALLER_UNKNOWN;
	private static String logDirPath = System.getProperty("user.home") + File.separator + "."	+ CALLER_UNKNOWN + File.separator + "log";
	private static String logNamePrefix = CALLER_UNKNOWN;

	public static String getUpdateCallerName() {
		return updateCallerName;
	}

	public static void setUpdateCallerName(String updateCallerName) {
		UpdateConf.updateCallerName = updateCallerName;
		// Overwrites any earlier log directory and prefix. For example, the name "App" gives
		// <home>/.App/log and the prefix "App", so custom values must be set after this call.
		UpdateConf.logDirPath = System.getProperty("user.home") + File.separator + "." + updateCallerName + File.separator + "log";
		UpdateConf.logNamePrefix = updateCallerName;
	}

	public static String getLogDirPath() {
		return logDirPath;
	}

	public static void setLogDirPath(String logDirPath) {
		UpdateConf.logDirPath = logDirPath;
	}
	
	public static String getLogNamePrefix() {
		return logNamePrefix;
	}

	public static void setLogNamePrefix(String logNamePrefix) {
		UpdateConf.logNamePrefix = logNamePrefix;
	}
}
