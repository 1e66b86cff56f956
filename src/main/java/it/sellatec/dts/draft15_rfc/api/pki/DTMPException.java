/*
 * Checked exception signalling PDU errors: bad length, bad flag or null data.
 */
package it.sellatec.dts.draft15_rfc.api.pki;

public class DTMPException extends Exception {

  public DTMPException( final String value ) {
    super( value );
  }

}
