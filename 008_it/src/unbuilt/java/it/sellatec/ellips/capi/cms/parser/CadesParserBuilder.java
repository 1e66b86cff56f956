package it.sellatec.ellips.capi.cms.parser;

import zalmeno.validator.parser.SignatureParser;
import zalmeno.validator.parser.SignatureParserBuilder;
import zalmeno.validator.parser.utils.DerParserUtils;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Trace;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;

import org.slf4j.Logger;

/**
 * {@linkplain SignatureParser} builder used for detection PKCS#CADES signatures
 * 
 */
public class CadesParserBuilder extends SignatureParserBuilder {

  private static final Logger logger = Trace.getLogger("General");

  /*
   * Returns a CadesParser when the input is a PKCS#7 SignedData (OID
   * 1.2.840.113549.1.7.2), null otherwise.
   */
  public SignatureParser build(InputHandler input) {
    // A CapiException while reading is logged, and the input is reported as not matching (null)
    // rather than failing.
    try {
      String object_id = DerParserUtils.retriveDerID(input);
      if (object_id == null) {
        return null;
      }

      // Only SignedData is accepted; any other OID returns null.
      if ((!object_id.equals("1.2.840.113549.1.7.2"))) {
        return null;
      }

      return new CadesParser(this);

    } catch (CapiException ex) {
      logger.error(ex.getMessage(), ex);
    }
    return null;
  }

}
