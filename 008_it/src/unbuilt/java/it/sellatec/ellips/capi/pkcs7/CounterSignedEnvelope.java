/*
 * Wraps a counter-signature as a SignedEnvelope. Only the no-argument constructor works: it calls
 * the superclass constructor with mode 1 and sets the inherited isCounterSignedEnv flag. Every
 * other constructor throws CapiException 50026, so a counter-signature can't be built from encoded
 * data or a message.
 */
package it.sellatec.ellips.capi.pkcs7;

import it.sellatec.ellips.capi.core.CapiException;

/**
 * Subclass of SignedEnvelope for wrappign counter signed envelopes
 * 
 * 
 */
public class CounterSignedEnvelope extends SignedEnvelope {

	CounterSignedEnvelope() throws CapiException {
		super(1);
		// The flag is set after super returns, so it is still unset while the superclass
		// constructor runs.
		isCounterSignedEnv = true;

	}

	CounterSignedEnvelope(String encoded) throws CapiException {
		throw new CapiException("Not allowed for CounterSignatures", 50026);

	}

	CounterSignedEnvelope(String encoded, byte[] message) throws CapiException {
		throw new CapiException("Not allowed for CounterSignatures", 50026);
	}

	CounterSignedEnvelope(int mode) throws CapiException {
		throw new CapiException("Not allowed for CounterSignatures", 50026);
	}

	CounterSignedEnvelope(String env1, String env2) throws CapiException {
		throw new CapiException("Not allowed for CounterSignatures", 50026);
	}

	CounterSignedEnvelope(String env1, String env2, byte[] message)
			throws CapiException {
		throw new CapiException("Not allowed for CounterSignatures", 50026);
	}

}
