/*
 * Checked IOException subtype that carries a message and an underlying cause.
 */
package it.sellatec.vol.exception;

import java.io.IOException;

public class ParsingException extends IOException{

	public ParsingException(String message, Throwable cause) {
		super(message, cause);
	}

}
