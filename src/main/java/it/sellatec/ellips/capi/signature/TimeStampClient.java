/*
 * Declares a client that reads data from a stream and returns time stamp bytes shaped by given
 * options.
 */
package it.sellatec.ellips.capi.signature;

import it.sellatec.ellips.capi.tsa.TSAException;

import java.io.InputStream;

/**
 * Client obtaining time stamps for input data.
 */
public interface TimeStampClient {

	byte[] stamp(InputStream messageImprint, TimeStampOptions timeStampOptions);
	
	/**
	 * Unlike stamp, declares the checked TSAException, so callers must catch or propagate it.
	 */
	byte[] stampEx(InputStream messageImprint, TimeStampOptions timeStampOptions) throws TSAException;
}
