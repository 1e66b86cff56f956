package it.sellatec.ellips.capi.pkcs7;

import it.sellatec.ellips.capi.core.CapiException;

/**
 * This class represents a signed document obtained from a counter-signature request.
 */
public class CounterSignedEnvelope extends SignedEnvelope  {
	
	/**
	 * Constructor
	 * @throws CapiException on internal errors.
	 */
	CounterSignedEnvelope() throws CapiException {
		super(1);
		isCounterSignedEnv = true;
	}


}
