/*
 * Static log control: either redirects standard output and error into a log file, or sets up an
 * external logger named after the user, and writes trace messages to whichever is set up. Tracing
 * and logging are separate switches: print writes only after setTrace(true), while isLogginActive
 * tells whether a start method has run since the last stop.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.ralvanex.ca.utils.logging.ArubaSignLogger;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;

/**
 * Per la gestione dei salvataggi di file, usato per i log.
 */
public class SaveOutput {
	private static PrintStream logfile = null;
	private static PrintStream  oldStdout,
                                oldStderr;
	private static boolean saveActive = false;
    private static boolean showMsg = false;
	

	public static void start (String f) throws IOException {
    	// The original streams are saved only on the first start, so a second start does not
    	// record the old log file as the stream to restore.
    	if(logfile == null){
    		oldStdout = System.out;
    		oldStderr = System.err;
    	}
    	if(logfile != null){
    		logfile.close();
    	}

    	logfile = new PrintStream(new BufferedOutputStream(new FileOutputStream(f)));
    	logfile.println("Log activated at "+new Date()); //$NON-NLS-1$
    	System.setOut(logfile);
    	System.setErr(logfile);
    	saveActive = true;
	}

	public static void startUserLog (String f, String user) throws IOException {

		ArubaSignLogger.initLogger(f, "FileProtector_" + user, false);

		try {

			EllipsLoggerFactory.setMasterLogger("FileProtector_" + user);

		}
		catch (InterruptedException e) {

			ArubaSignLogger.get().info("Non è stato possibile configurare il master logger"); 
		}
		
		// Marks logging active although no file redirect exists, so print goes to the external
		// logger.
		saveActive = true;

	}	

	public static boolean isTraceOn () {
		return showMsg;
	}

	public static void setTrace (boolean activeTrace) {
		showMsg = activeTrace;
	}

	public static boolean isLogginActive () {
		return saveActive;
	}

	/**
	 * Restores the streams saved by start and closes the log file, if one is open.
	 */
	public static void stop () throws IOException {
		System.setOut(oldStdout);
		System.setErr(oldStderr);
    	if(logfile != null){
    		logfile.println("Log de-activated at "+new Date()); //$NON-NLS-1$
    		logfile.close();
    		logfile = null;
    	}
    	saveActive = false;
	}
	
	public static void print (String msg) {
		if(showMsg == false) {
			return;
		}
		try {
			// The external logger takes priority; without it, a message goes to standard output
			// only while a log file is redirected, so it ends up in that file.
			if(ArubaSignLogger.isInitialized()) {    
	        	ArubaSignLogger.get().info(msg);
	        }
			else {
				if(logfile != null) {
	    			System.out.println(msg);
	    			System.out.flush();
	    		}
	        }    	    	
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void println (String msg) {
		print(msg);
	}
}
