/*
 * Tracks temporary files made through createTempFile in one shared, insertion-ordered set of
 * absolute paths, and deletes them when the JVM shuts down or when runHooks is called. removeFile
 * takes a path out of the set. runHooks swaps the set for an empty one and deletes the old paths,
 * newest first. An optional single-thread scheduler started by enableTmpFileMonitoring runs every
 * ten minutes, drops paths whose files no longer exist and logs what is left. Every access to the
 * set holds the class lock, which is also the lock the static synchronized methods take.
 */
package it.sellatec.ellips.util;

import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public class TmpFileUtils {
	private static final Logger logger = EllipsLoggerFactory.getLogger("CAPI");
	/**
	 * runHooks replaces this set, so it cannot be final; read or change it only while holding the
	 * TmpFileUtils.class lock.
	 */
	private static LinkedHashSet<String> files = new LinkedHashSet<String>(); 
	private static ScheduledExecutorService scheduler = null;

	static {
		// Registered once, at class initialization, so leftover files are deleted at JVM exit even
		// if monitoring was never enabled.
		Runtime.getRuntime().addShutdownHook(
			new Thread(new Runnable() {
				public void run() {
					runHooks();
					if (scheduler != null)
						scheduler.shutdown();
				}
			})
		);
	}

	public synchronized static void enableTmpFileMonitoring() {
		// Repeated calls keep the running scheduler instead of starting a second one.
		if (scheduler==null) {
			// This creates a ScheduledExecutorService with a pool of one thread.
			scheduler = Executors.newSingleThreadScheduledExecutor();
			// Runs every 10 minutes - call this method with the following arguments:
			// 1. The task to execute
			// 2. The time to delay first execution
			// 3. The delay between the termination of one execution and the commencement of the next
			// 4. The time unit of the initialDelay and delay parameters
			scheduler.scheduleWithFixedDelay(
				new Runnable() {
					public void run() { 
						// Holds the same class lock as createTempFile, so new paths cannot be
						// added during iteration; iter.remove is the only removal allowed inside
						// the loop. Catching Throwable matters because an exception that escapes a
						// scheduleWithFixedDelay task cancels all later runs.
						try { synchronized (TmpFileUtils.class) {
							Iterator<String> iter = files.iterator();
							while (iter.hasNext()) {
								String fileName = iter.next();
								java.io.File file = new File(fileName);
								if (!file.exists()) {
									iter.remove();
									logger.debug("Eliminato il file Temporaneo non pi\u00f9 presente su file system --> {}", fileName);
								} else {
									if (logger.isDebugEnabled())
										logger.debug("Rimasto File Temporaneo --> {}", fileName);
								}
							}
							if (files.size()>0) {
								logger.info("Rimasti File Temporanei !!! --> {}",files.size());
							} else {
								logger.debug("Nessun File Temporaneo da cancellare");
							}
						} } catch (Throwable th) { logger.error("Errore Scheduler File Temporanei !!!", th); }
					} 
				},
				0,
				10,
				TimeUnit.MINUTES);
		}		
	}
	
	/**
	 * The deleteTmpFiles flag is only honoured when a scheduler is running; otherwise the call
	 * does nothing.
	 */
	public synchronized static void disableTmpFileMonitoring(boolean deleteTmpFiles) {
		if (scheduler!=null) {
			scheduler.shutdown();
			scheduler = null;
			if (deleteTmpFiles)
				runHooks();
		}
	}
	
	public static File createTempFile(String prefix, String suffix) throws IOException {
		return createTempFile(prefix,suffix,null);
	}

	public static File createTempFile(String prefix, String suffix, java.io.File directory) throws IOException {
		if (directory == null) {
			// A null directory means the system temporary directory.
			directory = new java.io.File(System.getProperty("java.io.tmpdir"));
		}
		
		java.io.File file = java.io.File.createTempFile(prefix, suffix, directory);
		// The absolute path is the key, so removeFile matches the file however its path was
		// written.
		synchronized (TmpFileUtils.class) { files.add(file.getAbsolutePath()); }
		File objRet = new File(file.getAbsolutePath());
        return objRet;
	}
	
	static void removeFile(java.io.File file) { synchronized (TmpFileUtils.class) { files.remove(file.getAbsolutePath()); } }

	static void runHooks() {
		Set<String> theFiles;
		synchronized(TmpFileUtils.class) {
			// The set is swapped rather than cleared so deletion runs outside the lock; files
			// registered after this point go into the new set and are not deleted by this run.
			theFiles = files;
			files = new LinkedHashSet<String>();
		}

		ArrayList<String> toBeDeleted = new ArrayList<String>(theFiles);
		// Reversed so the most recently created paths are deleted first.
		Collections.reverse(toBeDeleted);
		for (String filename: toBeDeleted) {
			new java.io.File(filename).delete();
			logger.debug("runHooks deleted --> {}", filename);
		}
		logger.debug("runHooks ended");
	}	
	
}
