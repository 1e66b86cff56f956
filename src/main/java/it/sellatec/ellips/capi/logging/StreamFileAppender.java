/*
 * Appends bytes to one log file through a stream opened in append mode. Backups are coordinated
 * through an exclusive lock on a companion .lck file in the system temp directory. A reference
 * count starting at one tracks the loggers sharing the instance, and the last release closes both
 * streams and deletes the lock file. backup takes the lock and copies or zips the current log into
 * a new backup file. It then truncates the log to zero so writing continues in an empty file.
 */
package it.sellatec.ellips.capi.logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StreamFileAppender extends FileAppender {

    protected FileOutputStream logOutPutStream;
	protected FileOutputStream lockFile;
	protected FileLock lockAppender;

    public StreamFileAppender(String logFilePath) throws FileNotFoundException, IOException {
        super(logFilePath);
        File file = new File(logFilePath);
        logOutPutStream = new FileOutputStream(file, true);
        String tempPath = System.getProperty("java.io.tmpdir");
        // The lock file name uses only the log file's name, so logs with the same name in
        // different directories share one lock file.
        File lockFileName = new File(tempPath + File.separator + file.getName() + ".lck");
        lockFileName.deleteOnExit();
        lockFile = new FileOutputStream(lockFileName, true);
        lockAppender = null;
        nReferences = 1;
    }

	@Override
	public synchronized void release() throws IOException {
		// The count never drops below zero.
		if (nReferences > 0)
			nReferences--;
		if (nReferences == 0) {
			unlock();
			logOutPutStream.close();
			lockFile.close();
			new File(System.getProperty("java.io.tmpdir") + File.separator + new File(appenderPath).getName() + ".lck").delete();
			appenderPath = "";
		}
	}

    @Override
    synchronized void writeData(byte[] data) throws IOException {
        logOutPutStream.write(data);
    }

    @Override
    public synchronized void addReference() {
        nReferences ++;
    }

    @Override
    public int getReferences() {
        return nReferences;
    }

	@Override
	protected synchronized void lock() throws IOException {
		if (isLocked())
			return;
		// tryLock returns null without waiting when another process holds the lock, and that
		// becomes an IOException; an overlapping lock in this JVM throws instead.
		lockAppender = lockFile.getChannel().tryLock();
		if (lockAppender == null)
		{
	    	System.err.println("Appender resource file not available for " + appenderPath);
			throw new IOException("Appender resource file not available for " + appenderPath);
		}
	}

	@Override
	protected synchronized void unlock() throws IOException {
		if (!isLocked())
			return;
		try {
			lockAppender.release();
        } catch (IOException ex) {
	    	System.err.println(ex.getMessage());
			throw new IOException("Appender resource cannot be released! "+ ex.getMessage(), ex);
        }
	}

	@Override
	public synchronized boolean isLocked() {
		if (lockAppender != null) {
			// Released locks, and locks whose channel was closed, read as unlocked, so
			// lockAppender need not be reset.
			if (lockAppender.isValid())
				return true;
		}
		return false;
	}

	@Override
	public synchronized void backup(String backupFilePath, String backupFileExtension, int baseIndex, boolean compress) throws IOException {
		// If the lock is already held, the call returns without making a backup.
		if (isLocked())
			return;
		boolean fileCreated = false;
		File backupFile = null;
		try {
			lock();
			// check the size > 0
			File fappender = new File(appenderPath);
			// An empty log yields no backup file and is not truncated.
			if (fappender.length() > 0)
			{
				if (baseIndex >= 0)
				{
					// increase the index until a backup file can be newly created
					backupFile = new File(backupFilePath + "-" + baseIndex + backupFileExtension);
					while (!backupFile.createNewFile()) {
						baseIndex++;
						backupFile = new File(backupFilePath + "-" + baseIndex + backupFileExtension);
					}
					baseIndex++;
				}
				else
				{
					// A negative index means one unnumbered backup; if that file exists, the
					// method returns and the log is left as is.
					backupFile = new File(backupFilePath + backupFileExtension);
					if (backupFile.exists()) {
						return;
					}
					if (!backupFile.createNewFile()) {
						throw new IOException("Unable to create backup file: " + backupFilePath + backupFileExtension);
			        }
				}
				fileCreated = true;
				if (compress)
				{
					if (!zipFile(backupFile))
						throw new IOException("Unable to compress the backup: " + backupFile.getPath());
				}
				else
					copyFile(backupFile);
				// Truncation runs only after the copy succeeded, so a failure leaves the log
				// content in place.
				logOutPutStream.getChannel().truncate(0);
			}
		} catch (Throwable t) {
	    	// A created backup file is deleted on failure, so its name can be reused, and non-IO
	    	// errors are wrapped in an IOException.
	    	if (fileCreated)
	    		backupFile.delete();
			if (t instanceof IOException)
				throw (IOException) t;

			throw new IOException("Unable to backup file: " + t.getMessage(), t);
		} finally {
			// Runs on every exit, including the early returns.
			if (isLocked())
				unlock();
		}
	}
	
	private boolean zipFile(File fileZipPath) throws IOException {
		if (fileZipPath == null)
			return false;
		if (logOutPutStream == null)
			return false;
		// Reads the log by path rather than through the write stream; the archive holds one entry
		// named after the log file.
		InputStream input = new FileInputStream(appenderPath);
		String entryName = new File(appenderPath).getName();
		FileOutputStream fos = null;
		ZipOutputStream zos = null;
		try {
			
			fos = new FileOutputStream(fileZipPath);
			zos = new ZipOutputStream(fos);
        	zos.putNextEntry(new ZipEntry(entryName));
            copy(input, zos);
        	zos.closeEntry();
		} catch (FileNotFoundException ex) {
	    	System.err.println(ex.getMessage());
			throw new IOException("Unable to compress the backup: " + ex.getMessage(), ex);
		} catch (IOException ex) {
	    	System.err.println(ex.getMessage());
			throw new IOException("Unable to compress the backup " + ex.getMessage(), ex);
		} finally {
			try {
				input.close();
				if (zos != null)
					zos.close();
		    	if (fos != null)
		    		fos.close();
	        } catch (IOException ex) {
		    	System.err.println(ex.getMessage());
		    	// A close failure becomes a false result, which backup turns into its own
		    	// IOException.
		    	return false;
	        }
		}
    	return true;
	}
	
	private boolean copyFile(File backupFilePath) throws IOException {
		if (backupFilePath == null)
			return false;
		if (logOutPutStream == null)
			return false;
		InputStream input = new FileInputStream(appenderPath);
		FileOutputStream fos = null;
		try {
			
			fos = new FileOutputStream(backupFilePath);
            copy(input, fos);
        	}
        catch (FileNotFoundException ex) {
    	    System.err.println(ex.getMessage());
    		throw new IOException("Unable copy into backup: " + ex.getMessage(), ex);
        } catch (IOException ex) {
    	    System.err.println(ex.getMessage());
    		throw new IOException("Unable copy into backup: " + ex.getMessage(), ex);
		} finally {
			try {
				input.close();
		    	if (fos != null)
		    		fos.close();
	        } catch (IOException ex) {
		    	System.err.println(ex.getMessage());
		    	return false;
	        }
		}
    	return true;
	}

	private long copy(InputStream from, OutputStream to) throws IOException {
	    // Copies in 64000-byte chunks until end of stream and returns the byte count, which
	    // callers do not use.
	    byte[] buf = new byte[64000];
	    long total = 0;
	    while (true) {
	      int r = from.read(buf);
	      if (r == -1) {
	        break;
	      }
	      to.write(buf, 0, r);
	      total += r;
	    }
	    return total;
	  }
}
