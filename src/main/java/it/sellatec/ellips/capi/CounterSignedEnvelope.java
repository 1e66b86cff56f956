/*
 * Specializes SignedEnvelope for countersignatures. Only the no-argument constructor builds an
 * instance, calling super(1) and setting the inherited isCounterSignedEnv flag; every filename,
 * stream, application or keystore constructor throws ENV_NOT_ALLOWED.
 */
package it.sellatec.ellips.capi;

/**
 * Represents a countersignature on an existing signature.
 *
 */
public class CounterSignedEnvelope
  extends SignedEnvelope {

  /*************************************************************************/
  /*************************** CONSTRUCTORS ********************************/
  /*************************************************************************/
  CounterSignedEnvelope() throws CapiException {
    super(1);
    // The flag is set after super(1) returns, so superclass constructor code still sees its
    // earlier value.
    isCounterSignedEnv = true;
  }

  /**
   * With no explicit super call, the superclass no-argument constructor runs implicitly before
   * this throw.
   */
  CounterSignedEnvelope(String inputFilename) throws CapiException {
    throw new CapiException("Not allowed for CounterSignatures", ENV_NOT_ALLOWED);
  }

  CounterSignedEnvelope(String inputFilename, byte[] p7Stream) throws
      CapiException {
    throw new CapiException("Not allowed for CounterSignatures", ENV_NOT_ALLOWED);
  }

  CounterSignedEnvelope(int appIdentifier) throws CapiException {
    throw new CapiException("Not allowed for CounterSignatures", ENV_NOT_ALLOWED);
  }

  CounterSignedEnvelope(String keystoreName, String pwd) throws CapiException {
    throw new CapiException("Not allowed for CounterSignatures", ENV_NOT_ALLOWED);
  }

  CounterSignedEnvelope(String keystoreName, String pwd, byte[] appTk) throws CapiException
  {
    throw new CapiException("Not allowed for CounterSignatures", ENV_NOT_ALLOWED);
  }

}
