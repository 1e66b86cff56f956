package it.sellatec.ellips.capi.logging;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 * This class is the base of the appenders that write the log messages into a log file.
 * One appender is shared, through a reference counter, by every logger that writes to the same file
 */
public abstract class FileAppender {

	/** The absolute path of the log file written by this appender */
	protected String appenderPath;
	/** The number of loggers that use this appender */
	protected int nReferences;
	/** If true the log data must be encrypted in the log file */
	protected boolean bCrypted;

	/**
	 * @param logFilePath The path of the log file written by this appender
	 */
	public FileAppender(String logFilePath) {
		appenderPath = logFilePath;
		nReferences = 0;
		bCrypted = false;
	}

	public abstract void release() throws IOException;

	public abstract void addReference();

	public abstract int getReferences();

	protected abstract void lock() throws IOException;

	protected abstract void unlock() throws IOException;

	public abstract boolean isLocked();

	public abstract void backup(String backupFilePath, String backupFileExtension, int baseIndex, boolean compress) throws IOException;

	/** Writes the raw bytes at the end of the log file */
	abstract void writeData(byte[] data) throws IOException;

	/**
	 * Backup of the log file without an index: an existing backup file is kept
	 */
	public void backup(String backupFilePath, String backupFileExtension, boolean compress) throws IOException {
		backup(backupFilePath, backupFileExtension, -1, compress);
	}

	public void setCrypted(boolean bCrypted) {
		this.bCrypted = bCrypted;
	}

	/**
	 * Writes a message into the log file
	 * @param message The message to write
	 * @param charset The encoding of the message, the platform one if null
	 * @throws IOException If the message cannot be written
	 */
	public synchronized void writeTo(String message, Charset charset) throws IOException {
		if (message == null)
			return;
		// no key nor cipher is defined for the log files: an encrypted appender refuses to write plain text
		if (bCrypted)
			throw new IOException("Encrypted log file not supported for " + appenderPath);
		writeData(message.getBytes(charset != null ? charset : Charset.defaultCharset()));
	}
}
