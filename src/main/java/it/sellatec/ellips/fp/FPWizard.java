/*
 * An interface for a step-by-step wizard. The integer constants name the steps and serve as the
 * codes for setStatus and next. The methods drive the progress bar, the operation label, the next,
 * cancel and done controls, and visibility, and expose the wizard's Swing Timer. Interface fields
 * are implicitly public, static and final, and the ten codes run from 0 to 9 without repeats.
 */
package it.sellatec.ellips.fp;

import javax.swing.Timer;

public interface FPWizard {

	static final int CHECK_INPUT_FILE	=	0;
	static final int LIST_SIGNERS		=	1;
	static final int SAVE_ENV			=	2;
	static final int CHECK_SAVE_ENV		=	3;
	static final int VERIFY_DATA		=	4;
	static final int SAVE_DATA			=	5;
	static final int CHECK_SAVE_DATA	=	6;
	static final int PREPARE_FILENAME	=	7;
	static final int SAVE_TEMP			=	8;
	static final int CIPH_ENV			=	9;
	
	public void resetProgressBar();
	public void incrementProgressBar();
	public void resetOperation();
	public void setOperation(String op);
	public void enableNextOperation();
	public void disableNextOperation();
	public void enableCancelOperation();	
	public void enableDoneOperation();
	public void setStatus(int code);
	public void next(int code);
	public void setVisible(boolean visible);
	
	public Timer getTimer();
}
