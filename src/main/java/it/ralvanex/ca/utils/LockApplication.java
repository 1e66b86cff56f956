package it.ralvanex.ca.utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

/**
 * Single instance of an application: a lock held on a file until the process ends
 */
public class LockApplication {

	/**
	 * Takes the lock on the file, creating it if needed. The lock is released, and the file deleted,
	 * when the process ends.
	 * @param lockFile the path of the lock file
	 * @return true if the lock was taken, false if another instance holds it or the file cannot be used
	 */
	public static boolean lockInstance(final String lockFile) {
		try {
			final File file = new File(lockFile);
			final RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");
			FileLock lock;
			try {
				lock = randomAccessFile.getChannel().tryLock();
			} catch (OverlappingFileLockException ex) {
				lock = null;
			} catch (IOException ex) {
				randomAccessFile.close();
				throw ex;
			}
			if (lock == null) {
				randomAccessFile.close();
				return false;
			}
			final FileLock fileLock = lock;
			Runtime.getRuntime().addShutdownHook(new Thread() {
				@Override
				public void run() {
					try {
						fileLock.release();
						randomAccessFile.close();
						file.delete();
					} catch (IOException ex) {
						System.err.println("Unable to remove lock file: " + lockFile);
					}
				}
			});
			return true;
		} catch (IOException ex) {
			System.err.println("Unable to create and/or lock file: " + lockFile);
			return false;
		}
	}
}
