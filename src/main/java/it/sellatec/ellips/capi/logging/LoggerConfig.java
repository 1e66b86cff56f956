/*
 * Holds the settings a logger is built from: an optional log file with its encryption flag,
 * console output, time, space and daily rolling, backup naming, charset, and package lists for
 * debug and stack-trace filtering. Pattern and package-list setters ignore null or empty input so
 * earlier values stay. Rolling counts as enabled only for positive limits.
 */
package it.sellatec.ellips.capi.logging;

import java.io.File;
import java.util.LinkedList;

public class LoggerConfig {

	protected File fileAppender;
	protected boolean bFileAppenderCrypted;
	protected boolean bConsoleAppenderEnabled;
	/**
	 * Interval in milliseconds; zero or less disables time rolling.
	 */
	protected long timeRolling;// millisecond
	protected String timeRollingPattern;
	/**
	 * Limit in megabytes; zero or less disables space rolling.
	 */
	protected long spaceRolling;// Mbyte
	protected String zipExt;
	protected String charset;
	protected boolean dailyRollingEnable;
	protected String dailyRollingPattern;
	protected LinkedList<String> debugPackages = null;
	protected LinkedList<String> ignoredInStackTrace = null;
	/**
	 * First index tried when naming numbered backups; the setter keeps it at zero or above.
	 */
	protected int baseSpaceRollingIndex = 0;
	protected boolean rollingCompressed;
	
	public LoggerConfig() {
		// Defaults: no file, no console output, both rolling limits off, UTF-8 charset and
		// compressed backups.
		fileAppender = null;
		bFileAppenderCrypted = false;
		bConsoleAppenderEnabled = false;
		timeRolling = 0;
		spaceRolling = 0;
		timeRollingPattern = "yyyy-MM-dd_HHmmss";
		dailyRollingPattern = "yyyy-MM-dd";
		zipExt = ".zip";
		charset = "UTF-8";
		rollingCompressed = true;
	}
	public void setFileAppender(File appender) {
		// Passing null turns file output off, because isFileAppenderSet only tests for null; the
		// factory does this when the file cannot be opened.
		fileAppender = appender;
	}
	public void setFileAppender(File appender, boolean bFileAppenderCrypted) {
		fileAppender = appender;
		this.bFileAppenderCrypted = bFileAppenderCrypted;
	}
	public boolean isFileAppenderSet() {
		return fileAppender != null;
	}
	public File getFileAppender() {
		return fileAppender;
	}
	public boolean isFileAppenderCrypted() {
		return bFileAppenderCrypted;
	}
	public void setFileAppenderCrypted(boolean bFileAppenderCrypted) {
		this.bFileAppenderCrypted = bFileAppenderCrypted;
	}
	public void setConsoleAppender(boolean bEnabled) {
		bConsoleAppenderEnabled = bEnabled;
	}
	public boolean isConsoleAppenderSet() {
		return bConsoleAppenderEnabled;
	}
	public boolean isTimeRollingEnabled() {
		return timeRolling > 0;
	}
	public long getTimeRolling() {
		return timeRolling;
	}
	public void setTimeRolling(long timeRollingMillisec) {
		timeRolling = timeRollingMillisec;
	}
	public String getTimeRollingPattern() {
		return timeRollingPattern;
	}
	public void setTimeRollingPattern(String timeRollingPattern) {
		if (timeRollingPattern == null || timeRollingPattern.isEmpty())
			return;
		this.timeRollingPattern = timeRollingPattern;
	}
	public boolean isSpaceRollingEnabled() {
		return spaceRolling > 0;
	}	
	public long getSpaceRolling() {
		return spaceRolling;
	}
	public void setSpaceRolling(long spaceRollingMegaByte) {
		spaceRolling = spaceRollingMegaByte;
	}
	public int getBaseSpaceRollingIndex() {
		return baseSpaceRollingIndex;
	}
	public void setBaseSpaceRollingIndex(int baseSpaceRollingIndex) {
		// Negative values are clamped, for example -3 becomes 0.
		this.baseSpaceRollingIndex = Math.max(baseSpaceRollingIndex, 0);
	}
	public String getZipExt() {
		return zipExt;
	}
	public void setZipExt(String zipExt) {
		this.zipExt = zipExt;
	}
	public String getCharset() {
		return charset;
	}
	public void setCharset(String charset) {
		this.charset = charset;
	}
	public boolean isDailyRollingEnable() {
		return dailyRollingEnable;
	}
	public void setDailyRollingEnable(boolean dailyRollingEnable) {
		this.dailyRollingEnable = dailyRollingEnable;
	}	
	public LinkedList<String> getDebugPackages() {
		return debugPackages;
	}
	public void setDebugPackages(String packages) {
		// Null or empty input keeps the previous list, which stays null if never set; any other
		// input replaces the whole list.
		if (packages == null || packages.isEmpty())
			return;
		debugPackages = new LinkedList<String>();
		// Entries are separated by semicolons: "a.b;c.d" gives two entries. split drops trailing
		// empty strings but keeps inner ones, so "a;;b" yields an empty middle entry.
		String[] packPath = packages.split(";");
		for (int i = 0; i < packPath.length; i++) {
			debugPackages.add(packPath[i]);
		}
	}
	public LinkedList<String> getIgnoredInStackTrace() {
		return ignoredInStackTrace;
	}
	public void setIgnoredInStackTrace(String packages) {
		if (packages == null || packages.isEmpty())
			return;
		ignoredInStackTrace = new LinkedList<String>();
		// Parsed like setDebugPackages, into the separate stack-trace list.
		String[] packPath = packages.split(";");
		for (int i = 0; i < packPath.length; i++) {
			ignoredInStackTrace.add(packPath[i]);
		}
	}
	public String getDailyRollingPattern() {
		return dailyRollingPattern;
	}
	public void setDailyRollingPattern(String dailyRollingPattern) {
		if (dailyRollingPattern == null || dailyRollingPattern.isEmpty())
			return;
		this.dailyRollingPattern = dailyRollingPattern;
	}
	public boolean isRollingCompressed() {
		return rollingCompressed;
	}
	public void setRollingCompressed(boolean rollingCompressed) {
		this.rollingCompressed = rollingCompressed;
	}
}
