/*
 * Keeps a registry of absolute paths for the temporary files and directories it creates, so they
 * can be deleted together by runHooks. runHooks runs from a JVM shutdown hook, and also from
 * disableTmpFileMonitoring when asked. Every read and write of the two path sets happens under the
 * class lock, and runHooks swaps them for fresh sets under that lock before deleting outside it.
 * An optional single-thread scheduler, started by enableTmpFileMonitoring, drops entries whose
 * paths no longer exist and logs the ones left. The File subclass calls removeFile after a
 * successful delete, so a deleted file leaves the registry.
 */
package it.sellatec.ellips.util;

import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;
import it.ralvanex.ca.utils.FileUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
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

	private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	/**
	 * Insertion order matters because runHooks deletes in reverse creation order; the same
	 * absolute path is stored only once.
	 */
	private static LinkedHashSet<String> files = new LinkedHashSet<String>();
	private static LinkedHashSet<String> directories = new LinkedHashSet<String>();
	private static ScheduledExecutorService scheduler = null;
	
	static {
		// Registered once, when the class loads, so cleanup runs at normal JVM exit even if
		// monitoring was never enabled.
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
			public void run() {
				runHooks();
				if (scheduler != null)
					scheduler.shutdown();
			}
		}));
	}
	
	public TmpFileUtils() {
		
	}

	/**
	 * A second call while a scheduler exists does nothing, so only one monitor task ever runs.
	 */
	public synchronized static void enableTmpFileMonitoring() {
		if (scheduler == null) {
			scheduler = Executors.newSingleThreadScheduledExecutor();
			// The first run starts at once (initial delay 0), and each later run starts ten
			// minutes after the previous one ends. Catching Throwable keeps one failure from
			// cancelling later runs.
			scheduler.scheduleWithFixedDelay(new Runnable() {
				public void run() {
					try {
						synchronized (TmpFileUtils.class) {
						for (Iterator<String> iterator = files.iterator(); iterator.hasNext();) {
							String fileName = iterator.next();
							File file = new File(fileName);
							if (!file.exists()) {
								iterator.remove();
							}
							else {
								if (logger.isDebugEnabled()) logger.debug("Rimasto File Temporaneo --> {}", fileName);
							}
						}
						for (Iterator<String> iterator = directories.iterator(); iterator.hasNext();) {
							String directory = iterator.next();
							File file = new File(directory);
							if (!file.exists()) {
								iterator.remove();
							}
							else {
								if (logger.isDebugEnabled()) logger.debug("Rimasta Directory Temporanea --> {}", directory);
							}
						}
						if (files.size() > 0)
							logger.info("Rimasti File Temporanei !!! --> {}", files.size());
						else {
							if (logger.isDebugEnabled()) logger.debug("Nessun File Temporaneo da cancellare");
						}
						}
					} catch (Throwable th) {
						logger.error("Errore Scheduler File Temporanei !!!", th);
					}
				}
			}, 0, 10, TimeUnit.MINUTES);
		}
	}
	
	public synchronized static void disableTmpFileMonitoring(boolean deleteTmpFiles) {
		if (scheduler != null) {
			scheduler.shutdown();
			scheduler = null;
			// deleteTmpFiles is honoured only when monitoring was on; if the scheduler is already
			// null, nothing is deleted.
			if (deleteTmpFiles)
				runHooks();
		}
	}
	

	public static File createTempFile(String prefix, String suffix) throws IOException {
		return createTempFile(prefix, suffix, null);
	}
	
	public static File createTempFile(String prefix, String suffix, java.io.File directory) throws IOException {
		if (directory == null) {
			directory = new java.io.File(System.getProperty("java.io.tmpdir"));
		}
		// The path is registered only after creation succeeds, so a failed createTempFile leaves
		// the registry unchanged.
		final java.io.File file = java.io.File.createTempFile(prefix, suffix, directory);
		synchronized (TmpFileUtils.class) { files.add(file.getAbsolutePath()); }
		return new File(file.getAbsolutePath());
	}
	
	public static File createTempDirectory(String prefix, java.io.File directory) throws IOException {
		if (directory == null) {
			directory = new java.io.File(System.getProperty("java.io.tmpdir"));
		}
		final Path tmpDir = Files.createTempDirectory(directory.toPath(), prefix);
		synchronized (TmpFileUtils.class) { directories.add(tmpDir.toString()); }
		return new File(tmpDir.toString());
	}
	
	static void removeFile(java.io.File file) {
		synchronized (TmpFileUtils.class) { files.remove(file.getAbsolutePath()); }
	}

	static void runHooks() {
		Set<String> theFiles;
		Set<String> theDirectories;

		synchronized(TmpFileUtils.class) {
			// Paths created while deletion is running go into the fresh sets, so the loops below
			// never iterate a set that other threads are changing.
			theFiles = files;
			files = new LinkedHashSet<String>();
			theDirectories = directories;
			directories = new LinkedHashSet<String>();
		}

		if (theFiles != null) {
			ArrayList<String> toBeDeleted = new ArrayList<String>(theFiles);
			Collections.reverse(toBeDeleted);
			for (String filename : toBeDeleted) {
				try {
					// Files.delete throws instead of returning false, so each failure, such as a
					// path already gone, is logged and the loop goes on.
					Files.delete(new java.io.File(filename).toPath());
				} catch (IOException ex) {
					logger.debug("runHooks not deleted --> {}", filename);
					logger.debug("cause --> {}", ex.getMessage());
				}
			}
		}
		if (theDirectories != null) {
			ArrayList<String> toBeDeleted = new ArrayList<String>(theDirectories);
			Collections.reverse(toBeDeleted);
			for (String filename : toBeDeleted) {
				if (!FileUtils.emptyDir(new java.io.File(filename), true)) {
					logger.debug("runHooks not deleted --> {}", filename);
				}
			}
		}
		logger.debug("runHooks ended");
	}

}
