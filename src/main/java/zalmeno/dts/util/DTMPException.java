/*
 * Checked exception that extends Exception and carries only a message string.
 */
package zalmeno.dts.util;

public class DTMPException extends Exception {
	public DTMPException(String value) {
		super(value);
	}
}
