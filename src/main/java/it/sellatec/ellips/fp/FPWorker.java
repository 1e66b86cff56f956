/*
 * run() branches on execType. The value 0 selects doWork, and any other value selects
 * swingFunctions. execute stores the code and then hands this same object to invokeAndWait, so the
 * event thread calls run(), sees the non-zero code and runs the Swing step while the worker thread
 * blocks until it finishes. Subclasses must therefore use non-zero codes for Swing steps, and
 * start the thread while execType is still 0.
 */
package it.sellatec.ellips.fp;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

/**
 * Works on two threads: doWork() runs in the background, while
 * swingFunctions() is run on the Swing event thread via execute().
 */
public abstract class FPWorker extends Thread {
	
	private static final int RUNTIME_EXEC = 0;
	
	/**
	 * execType is not reset after execute, so after any Swing step another call to run() would
	 * take the Swing branch.
	 */
	protected int execType = RUNTIME_EXEC;

	public boolean canceled_by_user=false;
	
	public int certStatus=0;
	
	public String remote_sign_user=null;
	
	public String remote_sign_pwd=null;
	
	public void run() {
		if (this.execType == RUNTIME_EXEC) {
			doWork();
		} else {
			swingFunctions();
		}
	}

	protected abstract void doWork();

	protected abstract void swingFunctions();

	protected void execute(int execType) {
		this.execType = execType;
		try {
			SwingUtilities.invokeAndWait(this);
		} catch (InvocationTargetException e) {
			trace("[execute] Exception executing task " + execType + ": " + e.getMessage());
			if(SaveOutput.isLogginActive()){
				e.printStackTrace();
			}
			// Unwrapping the cause lets runtime exceptions and errors from the Swing step reach
			// the worker thread unchanged; checked causes are wrapped in a RuntimeException.
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new RuntimeException(cause);
		} catch (InterruptedException e) {
			trace("[execute] Exception executing task " + execType + ": " + e.getMessage());
			if(SaveOutput.isLogginActive()){
				e.printStackTrace();
			}
			// The interrupt flag is restored so callers can see it; the Swing step may not have
			// finished when this returns.
			Thread.currentThread().interrupt();
		}
	}
	
	/*********************private methods*********************/
	
	private void trace(String msg) {
		SaveOutput.println("[FPWorker]" + msg);
	}

}
