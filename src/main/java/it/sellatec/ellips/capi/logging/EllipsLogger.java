/*
 * Carries each SLF4J call from a level method to one output line, either directly or after
 * expanding placeholders in logFormat. log checks the level, builds the line from the message
 * pattern in format, then writes it to the file appender, after a possible size-based roll, and/or
 * to standard error. The level and config can be replaced at any time through update, which the
 * factory uses to pass down the master logger's setup. Caller location is looked up from the stack
 * at most once per line, and only when the pattern asks for it.
 */
package it.sellatec.ellips.capi.logging;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MarkerIgnoringBase;
import org.slf4j.helpers.MessageFormatter;

/**
 * This class is the logger of the Ellips Logging API. The instances are created and managed by the {@link EllipsLoggerFactory}
 * The messages are filtered by the {@link LoggerLevel}, formatted with the message pattern (%d, %t, %p, %c, %C, %M, %F, %L, %m, %n)
 * and written to the file appender and/or the console given by the {@link LoggerConfig}
 */
public class EllipsLogger extends MarkerIgnoringBase {

	private static final long serialVersionUID = 1L;

	/** The pattern used when no pattern is given */
	public static final String DEFAULT_PATTERN = "%d [%t] [%p] %c - %m%n";

	private final String messagePattern;
	private LoggerLevel level;
	/**
	 * Replaced by update while other threads may be logging, so log reads it once into a local
	 * variable.
	 */
	private LoggerConfig config;
	/** True if the logger takes its setup from the master logger (or has none of its own) */
	private boolean bDefaultConfig;

	/**
	 * @param name The logger name
	 * @param pattern The message pattern, the default one if null
	 * @param level The log level, INFO if null
	 * @param config The appenders configuration. If null the logger writes to the console (standard error)
	 */
	public EllipsLogger(String name, String pattern, LoggerLevel level, LoggerConfig config) {
		this.name = name;
		this.messagePattern = (pattern == null || pattern.isEmpty()) ? DEFAULT_PATTERN : pattern;
		EllipsLogger master = EllipsLoggerFactory.getMasterLogger();
		// Computed before a null config is replaced below, so it is true when no config was passed
		// or when the very same instance as the master's config was passed; the master may still
		// be null while the first logger is being built.
		bDefaultConfig = (config == null) || (master != null && master.getConfig() == config);
		this.level = (level != null) ? level : LoggerLevel.INFO;
		// Without a config the logger writes only to the console.
		if (config == null) {
			config = new LoggerConfig();
			config.setConsoleAppender(true);
		}
		this.config = config;
	}

	public String getMessagePattern() {
		return messagePattern;
	}

	public LoggerLevel getLevel() {
		return level;
	}

	public LoggerConfig getConfig() {
		return config;
	}

	public boolean isDefaultConfig() {
		return bDefaultConfig;
	}

	/**
	 * Changes the setup of the logger: called by the factory to propagate the master logger setup
	 */
	public synchronized void update(LoggerConfig config, LoggerLevel level) {
		// A null argument keeps the current value, so the level or the config can be changed
		// alone.
		if (config != null)
			this.config = config;
		if (level != null)
			this.level = level;
	}

	private boolean isEnabled(LoggerLevel msgLevel) {
		// A message passes when its level is declared at or after the threshold in LoggerLevel;
		// the NONE threshold blocks every level.
		return level != LoggerLevel.NONE && msgLevel.ordinal() >= level.ordinal();
	}

	private void log(LoggerLevel msgLevel, String msg, Throwable t) {
		if (!isEnabled(msgLevel))
			return;
		// One snapshot keeps the file and console decisions of this call on the same config even
		// if update runs concurrently.
		LoggerConfig conf = config;
		String line = format(msgLevel, msg, t);
		if (conf.isFileAppenderSet()) {
			String path = conf.getFileAppender().getAbsolutePath();
			try {
				// An unknown charset name makes Charset.forName throw a RuntimeException, which
				// the catch below reports without stopping the console output.
				Charset charset = (conf.getCharset() != null) ? Charset.forName(conf.getCharset()) : Charset.defaultCharset();
				// Rolling happens before the write, so the new line starts the fresh file.
				rollBySpace(conf);
				EllipsLoggerFactory.writeToFileAppender(path, line, charset);
			} catch (IOException | RuntimeException ex) {
				System.err.println(ex.getMessage());
			}
		}
		// the console output goes to the error stream, apart from what the tools print
		if (conf.isConsoleAppenderSet())
			System.err.print(line);
	}

	/** Moves the log file content into a numbered backup when the file exceeds the space rolling size */
	private void rollBySpace(LoggerConfig conf) throws IOException {
		if (!conf.isSpaceRollingEnabled())
			return;
		File logFile = conf.getFileAppender();
		// The rolling size is in megabytes and the long literals keep the product from overflowing
		// int: 10 gives 10485760 bytes, and a file that size or larger is rolled.
		if (logFile.length() < conf.getSpaceRolling() * 1024L * 1024L)
			return;
		String path = logFile.getAbsolutePath();
		int dot = path.lastIndexOf('.');
		// The extension is stripped only when the last dot follows the last separator:
		// /var/log/app.log gives base /var/log/app and extension .log, while /var/my.dir/app keeps
		// the whole path and falls back to .log.
		String base = (dot > path.lastIndexOf(File.separatorChar)) ? path.substring(0, dot) : path;
		String ext = conf.isRollingCompressed() ? conf.getZipExt() : (base.length() < path.length() ? path.substring(base.length()) : ".log");
		EllipsLoggerFactory.backupFileAppender(conf, base, ext, conf.isRollingCompressed());
	}

	private String format(LoggerLevel msgLevel, String msg, Throwable t) {
		StringBuilder sb = new StringBuilder();
		StackTraceElement caller = null;
		String p = messagePattern;
		int i = 0;
		while (i < p.length()) {
			char c = p.charAt(i++);
			// A '%' at the very end of the pattern is copied as is.
			if (c != '%' || i >= p.length()) {
				sb.append(c);
				continue;
			}
			// format modifiers: %-5p, %20c
			boolean left = false;
			int width = 0;
			if (p.charAt(i) == '-') {
				left = true;
				i++;
			}
			while (i < p.length() && Character.isDigit(p.charAt(i)))
				width = width * 10 + (p.charAt(i++) - '0');
			// Precision digits such as the 30 in %.30c are skipped and have no effect.
			if (i < p.length() && p.charAt(i) == '.') {
				i++;
				while (i < p.length() && Character.isDigit(p.charAt(i)))
					i++;
			}
			// A spec cut off at the end of the pattern, such as a trailing %-5, stops the
			// expansion; any throwable is still appended.
			if (i >= p.length())
				break;
			char conv = p.charAt(i++);
			String arg = null;
			// An optional {arg} follows the conversion, as in %d{ABSOLUTE} or %c{2}; without a
			// closing brace arg stays null and the brace is copied later as plain text.
			if (i < p.length() && p.charAt(i) == '{') {
				int end = p.indexOf('}', i);
				if (end > 0) {
					arg = p.substring(i + 1, end);
					i = end + 1;
				}
			}
			// The stack walk is costly, so it runs only for the location conversions C, M, F, L
			// and l, and only once per line.
			if (caller == null && "CMFLl".indexOf(conv) >= 0)
				caller = findCaller();
			String value;
			switch (conv) {
			case 'd':
				value = formatDate(arg);
				break;
			case 't':
				value = Thread.currentThread().getName();
				break;
			case 'p':
				value = msgLevel.name();
				break;
			case 'c':
				value = lastComponents(name, arg);
				break;
			case 'C':
				value = caller != null ? lastComponents(caller.getClassName(), arg) : "?";
				break;
			case 'M':
				value = caller != null ? caller.getMethodName() : "?";
				break;
			case 'F':
				value = caller != null && caller.getFileName() != null ? caller.getFileName() : "?";
				break;
			case 'L':
				value = caller != null ? String.valueOf(caller.getLineNumber()) : "?";
				break;
			case 'l':
				value = caller != null ? caller.toString() : "?";
				break;
			case 'm':
				value = String.valueOf(msg);
				break;
			case 'n':
				value = System.lineSeparator();
				break;
			case '%':
				value = "%";
				break;
			default:
				// An unknown conversion is written back with its '%'.
				value = "%" + conv;
			}
			// Width only pads and never truncates: %-5p with INFO gives "INFO " and %5p gives "
			// INFO".
			if (value.length() < width) {
				StringBuilder pad = new StringBuilder();
				for (int k = value.length(); k < width; k++)
					pad.append(' ');
				value = left ? value + pad : pad + value;
			}
			sb.append(value);
		}
		// The stack trace follows the expanded pattern, so it appears after any %n.
		if (t != null) {
			StringWriter sw = new StringWriter();
			t.printStackTrace(new PrintWriter(sw));
			sb.append(sw);
		}
		return sb.toString();
	}

	private static String formatDate(String arg) {
		String fmt;
		// ISO8601, ABSOLUTE and DATE are named shortcuts; any other argument is used directly as a
		// SimpleDateFormat pattern, and a new formatter is built on each call.
		if (arg == null || arg.equals("ISO8601"))
			fmt = "yyyy-MM-dd HH:mm:ss,SSS";
		else if (arg.equals("ABSOLUTE"))
			fmt = "HH:mm:ss,SSS";
		else if (arg.equals("DATE"))
			fmt = "dd MMM yyyy HH:mm:ss,SSS";
		else
			fmt = arg;
		return new SimpleDateFormat(fmt).format(new Date());
	}

	/** %c{n} and %C{n}: only the last n components of the dotted name */
	private static String lastComponents(String fullName, String arg) {
		if (fullName == null || arg == null)
			return fullName;
		int n;
		try {
			n = Integer.parseInt(arg.trim());
		} catch (NumberFormatException ex) {
			return fullName;
		}
		// Walks back one dot per component: for a.b.c.D with n 2, pos goes 7, then 5, then 3,
		// giving c.D; when n exceeds the number of dots, lastIndexOf returns -1 and the full name
		// is kept.
		int pos = fullName.length();
		for (int k = 0; k < n && pos > 0; k++)
			pos = fullName.lastIndexOf('.', pos - 1);
		return pos <= 0 ? fullName : fullName.substring(pos + 1);
	}

	/** The first stack frame outside the logger classes */
	private static StackTraceElement findCaller() {
		// Frames of this class and of org.slf4j are skipped, so the first remaining frame is the
		// code that called the logger; with none left, the location fields print "?".
		StackTraceElement[] stack = new Throwable().getStackTrace();
		for (StackTraceElement el : stack) {
			String cls = el.getClassName();
			if (!cls.equals(EllipsLogger.class.getName()) && !cls.startsWith("org.slf4j."))
				return el;
		}
		return null;
	}

	private void logFormat(LoggerLevel msgLevel, String format, Object... args) {
		if (!isEnabled(msgLevel))
			return;
		// The level is checked first so disabled calls skip formatting; arrayFormat fills the {}
		// placeholders and returns a trailing Throwable argument separately, so its stack trace is
		// printed.
		FormattingTuple ft = MessageFormatter.arrayFormat(format, args);
		log(msgLevel, ft.getMessage(), ft.getThrowable());
	}

	@Override
	public boolean isTraceEnabled() {
		return isEnabled(LoggerLevel.TRACE);
	}

	/**
	 * Each level repeats one scheme: plain messages go straight to log, format variants go through
	 * logFormat, and isXxxEnabled applies the same check as log.
	 */
	@Override
	public void trace(String msg) {
		log(LoggerLevel.TRACE, msg, null);
	}

	@Override
	public void trace(String format, Object arg) {
		logFormat(LoggerLevel.TRACE, format, arg);
	}

	@Override
	public void trace(String format, Object arg1, Object arg2) {
		logFormat(LoggerLevel.TRACE, format, arg1, arg2);
	}

	@Override
	public void trace(String format, Object... arguments) {
		logFormat(LoggerLevel.TRACE, format, arguments);
	}

	@Override
	public void trace(String msg, Throwable t) {
		log(LoggerLevel.TRACE, msg, t);
	}

	@Override
	public boolean isDebugEnabled() {
		return isEnabled(LoggerLevel.DEBUG);
	}

	@Override
	public void debug(String msg) {
		log(LoggerLevel.DEBUG, msg, null);
	}

	@Override
	public void debug(String format, Object arg) {
		logFormat(LoggerLevel.DEBUG, format, arg);
	}

	@Override
	public void debug(String format, Object arg1, Object arg2) {
		logFormat(LoggerLevel.DEBUG, format, arg1, arg2);
	}

	@Override
	public void debug(String format, Object... arguments) {
		logFormat(LoggerLevel.DEBUG, format, arguments);
	}

	@Override
	public void debug(String msg, Throwable t) {
		log(LoggerLevel.DEBUG, msg, t);
	}

	@Override
	public boolean isInfoEnabled() {
		return isEnabled(LoggerLevel.INFO);
	}

	@Override
	public void info(String msg) {
		log(LoggerLevel.INFO, msg, null);
	}

	@Override
	public void info(String format, Object arg) {
		logFormat(LoggerLevel.INFO, format, arg);
	}

	@Override
	public void info(String format, Object arg1, Object arg2) {
		logFormat(LoggerLevel.INFO, format, arg1, arg2);
	}

	@Override
	public void info(String format, Object... arguments) {
		logFormat(LoggerLevel.INFO, format, arguments);
	}

	@Override
	public void info(String msg, Throwable t) {
		log(LoggerLevel.INFO, msg, t);
	}

	@Override
	public boolean isWarnEnabled() {
		return isEnabled(LoggerLevel.WARN);
	}

	@Override
	public void warn(String msg) {
		log(LoggerLevel.WARN, msg, null);
	}

	@Override
	public void warn(String format, Object arg) {
		logFormat(LoggerLevel.WARN, format, arg);
	}

	@Override
	public void warn(String format, Object arg1, Object arg2) {
		logFormat(LoggerLevel.WARN, format, arg1, arg2);
	}

	@Override
	public void warn(String format, Object... arguments) {
		logFormat(LoggerLevel.WARN, format, arguments);
	}

	@Override
	public void warn(String msg, Throwable t) {
		log(LoggerLevel.WARN, msg, t);
	}

	@Override
	public boolean isErrorEnabled() {
		return isEnabled(LoggerLevel.ERROR);
	}

	@Override
	public void error(String msg) {
		log(LoggerLevel.ERROR, msg, null);
	}

	@Override
	public void error(String format, Object arg) {
		logFormat(LoggerLevel.ERROR, format, arg);
	}

	@Override
	public void error(String format, Object arg1, Object arg2) {
		logFormat(LoggerLevel.ERROR, format, arg1, arg2);
	}

	@Override
	public void error(String format, Object... arguments) {
		logFormat(LoggerLevel.ERROR, format, arguments);
	}

	/**
	 * The throwable is printed in full after the error line.
	 */
	@Override
	public void error(String msg, Throwable t) {
		log(LoggerLevel.ERROR, msg, t);
	}
}
