package it.sellatec.vol.exception;

/**
 * General VOL exception. This is thrown in all cases the caller should know but
 * there is no specialized exception.
 * 
 */
public class VolException extends Exception {

	private static final long serialVersionUID = -7612919743425478923L;

	public VolException() {
	}

	public VolException(String message) {
		super(message);
	}

	public VolException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Utils.calculateDigest wraps every failure through this constructor, so the message is the
	 * cause's toString().
	 */
	public VolException(Throwable cause) {
		super(cause);
	}

}
