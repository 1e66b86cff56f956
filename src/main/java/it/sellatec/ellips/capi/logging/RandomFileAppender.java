package it.sellatec.ellips.capi.logging;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * This class is designated as an alternative class to the @StreamFileAppender class and it uses a RandomAccessFile to support the append writes into the target file
 */
public class RandomFileAppender extends FileAppender {
	
	/** This is an helper reference to a file writer class. The reference is an {@link RandomAccessFile} to support the concurrent access to the file */
	protected RandomAccessFile logFileWriter;
	/** This is the reference to the file lock instance that is used to protect the file access when multiple file appenders try to open the same file at the same time */
	protected FileLock lockAppender;
	
	/**
	 * This class constructor will create a FileAppender instance and its related log file (if it does not yet exist)
	 * @param logFilePath Create a log file appender for the logger destination. The log file path is clearly represented in the parameter logFilePath, better if a absolute path is given
	 * @throws FileNotFoundException 
	 * @throws IOException 
	 */
	public RandomFileAppender(String logFilePath) throws FileNotFoundException, IOException {
		super(logFilePath);
		
		// The length is read before opening, and the pointer is moved to the end. Writes therefore
		// append after any existing content; "rw" creates the file if it is missing.
		long fileLength = new File(logFilePath).length();
		
		logFileWriter = new RandomAccessFile(logFilePath, "rw");
		logFileWriter.seek(fileLength);
		
		lockAppender = null;
		
		//this is a new appender so it has the first reference counted by default
		nReferences = 1;
	}
	
	/**
	 * This method is called when a {@link EllipsLogger} instance is finalized and it will dispose the resources used internally by the appender for that logger
	 * If it is the last {@link EllipsLogger} instance that uses an appender for a log file, then the method will also close the file writer and its log file
	 * @throws IOException 
	 */
	@Override
	public synchronized void release() throws IOException {
		// The guard keeps extra release calls from taking the count below zero. At zero, the lock
		// and file are closed and the path is cleared.
		if (nReferences > 0)
			nReferences--;
		
		if (nReferences == 0)	{
			unlock();	//release the file lock
			logFileWriter.close(); //This will release the file instance lock
			appenderPath = "";//dispose the log file absolute path
		}
	}
	
	@Override
	synchronized void writeData(byte[] data) throws IOException	{
		// Another appender may have truncated the file, for example through a backup. Without this
		// seek, the next write would land past the end and leave a gap before the data.
		if (logFileWriter.getFilePointer() > logFileWriter.length())
			logFileWriter.seek(logFileWriter.length());	//make sure that the write position is monitored if the file size is reduced by other appenders
		logFileWriter.write(data);
	}
	
	@Override
	public synchronized void addReference()	{
		nReferences++;
	}
	
	/**
	 * This method is called to access to the reference counter
	 * @return The number of loggers that use the file appender for the same log file
	 */
	@Override
	public int getReferences()	{
		return nReferences;
	}
	
	/**
	 * This method acquire an operating system lock for the file that is designed as the file destination for this appender
	 * The method throws an {@link IOException} if the file cannot be locked, for some reasons
	 * In particular, IOException is thrown when the resource is not available
	 * @throws IOException 
	 */
	@Override
	protected synchronized void lock() throws IOException	{
		if (isLocked())
			return;	//the appender is already locked
		
		// tryLock returns null when another process holds the lock; that case is turned into an
		// IOException so backup stops.
		lockAppender = logFileWriter.getChannel().tryLock();
		if (lockAppender == null)	{
			System.err.println("Appender resource file not available for " + appenderPath);
			throw new IOException("Appender resource file not available for " + appenderPath);
		}
	}
	
	/**
	 * This method is called to release the FileLock on the file that is used to store the log file related to this appender
	 * @throws IOException 
	 */
	@Override
	protected synchronized void unlock() throws IOException	{
		if (!isLocked())
			return;	//the appender has already been unlocked
		
		try {
			lockAppender.release();
		} catch (IOException ex) {
			System.err.println(ex.getMessage());
			throw new IOException("Appender resource cannot be released! " + ex.getMessage(), ex);
		}
	}
	
	/**
	 * This method is called to get the information about the lock status for this appender
	 * @return True if the file that is used to store the log file was already locked for this appender. False in the other cases
	 */
	@Override
	public synchronized boolean isLocked()	{
		// A lock that was released, or whose channel was closed, is invalid and counts as
		// unlocked.
		if ((lockAppender == null) || (!lockAppender.isValid()))
			return false;
		
		return true;
	}
	
	/**
	 * This method is invoked to backup the log file of this appender and then empty it
	 * When the method is invoked, the appender will acquire an operating system lock on the log file and, after that, it will write the content of the log file into the backup file
	 * If an index is given, the backup file name gets the first free index starting from it; otherwise, if the backup file already exists, no backup is done
	 * @param backupFilePath The target backup file path
	 * @param backupFileExtension The extension for the backup file
	 * @param baseIndex The first index to try for the backup file name, or a negative value to use no index
	 * @param compress If this param is enabled, then the file is zipped
	 * @throws IOException If the backup cannot be done for some error
	 */
	@Override
	public synchronized void backup(String backupFilePath, String backupFileExtension, int baseIndex, boolean compress) throws IOException {
		File backupFile = null;
		boolean fileCreated;
		
		// Holding the lock means a backup is already running on this appender, so a second call
		// does nothing.
		if (isLocked())
			return;	//some other logger is already performing the backup for that appender
		
		fileCreated = false;
		
		try	{
			//acquire an OS lock and then perform the operation
			this.lock();
			
			File fappender = new File(appenderPath);
			if (fappender.length() > 0)	{	/* If the appender file is empty, then I assume that every log has been backupped */
				
				// Example: path "app", extension ".log" and baseIndex 2, with app-2.log present,
				// creates app-3.log. createNewFile is atomic, so two appenders never claim the
				// same name.
				if (baseIndex >= 0)	{	//backup using the indexes
					backupFile = new File(backupFilePath + "-" + baseIndex + backupFileExtension);
					
					while (!backupFile.createNewFile())	{	//repeat until we create the file with a new index, that is available
						baseIndex = baseIndex + 1;
						backupFile = new File(backupFilePath + "-" + baseIndex + backupFileExtension);
					}
					
					baseIndex = baseIndex + 1;
				}	else	{
					backupFile = new File(backupFilePath + backupFileExtension);
					// Without an index, an existing backup is kept and the log is not truncated;
					// the finally block still unlocks.
					if (backupFile.exists()) {
						return;
					} else	{
						if (!backupFile.createNewFile())
							throw new IOException("Unable to create backup file: " + backupFilePath + backupFileExtension);
					}
				}
				
				// This is set only after the file was created here, so an earlier failure never
				// deletes a file that already existed.
				fileCreated = true;
				
				if (compress)	{
					// Both helpers read through the shared writer and leave its position at the
					// end. The truncate below also moves that position back to zero, so later
					// writes start at the beginning.
					if (!zipFile(backupFile))
						throw new IOException("Unable to compress the backup: " + backupFile.getPath());
				}	else	{
					copyFile(backupFile);
				}
				
				/* reset the appender file: the content will be written in timestamp-order starting from the beginning of the file */
				logFileWriter.getChannel().truncate(0);
			}
		} catch (Throwable t)	{
			/* the file must be deleted because an error has occurred */
			if (fileCreated)
				backupFile.delete();
			// The partial backup is deleted before rethrowing. IOExceptions pass through
			// unchanged, and anything else is wrapped.
			if (t instanceof IOException)
				throw (IOException) t;
			throw new IOException("Unable to backup file: " + t.getMessage(), t);
		}	finally	{
			if (this.isLocked())	//make sure that the appender is unlocked after the backup operation is finished
				this.unlock();
		}
	}
	
	/**
	 * This method create the backup file as a ZIP archive with only one entry associated with the content of the original log file
	 * @param fileZipPath The path to the zip file
	 * @return True if the ZIP file was created. False is some error occurred during the operation
	 * @throws IOException 
	 */
	private boolean zipFile(File fileZipPath) throws IOException	{
		FileOutputStream fos;
		ZipOutputStream zos;
		byte bytes[];
		RandomAccessFile input;
		
		if (fileZipPath == null)
			return false;
		
		if (logFileWriter == null)
			return false;
		
		input = logFileWriter;
		// Reading starts from the beginning of the log through the same handle that writes to it;
		// the lock and the synchronized backup keep other writes out meanwhile.
		input.seek(0L);
		
		String entryName = new File(appenderPath).getName(); //use the file name of the log file as the zip entry name
		
		fos = null;
		zos = null;
		
		try	{
			fos = new FileOutputStream(fileZipPath);
			zos = new ZipOutputStream(fos);
			zos.putNextEntry(new ZipEntry(entryName));
			// The whole log is read into one array, so its size must fit in an int.
			bytes = new byte[(int) input.length()];
			input.readFully(bytes);
			zos.write(bytes, 0, bytes.length);
			zos.closeEntry();
		} catch (FileNotFoundException ex) {
			System.err.println(ex.getMessage());
			throw new IOException("Unable to compress the backup: " + ex.getMessage(), ex);
		} catch (IOException ex) {
			System.err.println(ex.getMessage());
			throw new IOException("Unable to compress the backup " + ex.getMessage(), ex);
		}	finally 	{
			try {
				if (zos != null)
					zos.close();
				
				if (fos != null)
					fos.close();
			} catch (IOException ex) {
				System.err.println(ex.getMessage());
				// A failure while closing is reported as false, not as an exception; backup
				// checks the return value.
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * This method create the backup as a copy of the original log file
	 * @param backupFilePath The path to the backup file
	 * @return True if the  file was created. False is some error occurred during the operation
	 * @throws IOException 
	 */
	private boolean copyFile(File backupFilePath) throws IOException	{
		FileOutputStream fos;
		byte bytes[];
		RandomAccessFile input;
		
		if (backupFilePath == null)
			return false;
		
		if (logFileWriter == null)
			return false;
		
		input = logFileWriter;
		
		input.seek(0L);
		
		fos = null;
		
		try	{
			fos = new FileOutputStream(backupFilePath);
			// The whole log is copied in one read, so its size must fit in an int.
			bytes = new byte[(int) input.length()];
			input.readFully(bytes);
			fos.write(bytes, 0, bytes.length);
		} catch (FileNotFoundException ex) {
			System.err.println(ex.getMessage());
			throw new IOException("Unable copy into backup: " + ex.getMessage(), ex);
		} catch (IOException ex) {
			System.err.println(ex.getMessage());
			throw new IOException("Unable copy into backup " + ex.getMessage(), ex);
		}	finally 	{
			try {
				if (fos != null)
					fos.close();
			} catch (IOException ex) {
				System.err.println(ex.getMessage());
				return false;
			}
		}
		
		return true;
	}
	
}
