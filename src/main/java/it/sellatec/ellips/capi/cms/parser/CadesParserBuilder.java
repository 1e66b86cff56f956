/*
 * Chooses CadesParser only when the input's outer DER object identifier is PKCS#7 signedData. A
 * null or different OID gives null. A CapiException while reading the input is logged and also
 * gives null, meaning this builder offers no parser.
 */
package it.sellatec.ellips.capi.cms.parser;

import zalmeno.validator.parser.SignatureParser;
import zalmeno.validator.parser.SignatureParserBuilder;
import zalmeno.validator.parser.annotations.ParserBuilderOrder;
import zalmeno.validator.parser.utils.DerParserUtils;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import org.slf4j.Logger;

@ParserBuilderOrder(order = 3)
public class CadesParserBuilder extends SignatureParserBuilder {
	
	private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	@Override
	public SignatureParser build(InputHandler input) {
		try {
			String object_id = DerParserUtils.retrieveDerID(input, false);
			// OID PKCS#7 signedData
			if(object_id!=null && object_id.equals("1.2.840.113549.1.7.2")) {
				return new CadesParser(this);
			}
		} catch(CapiException ex) {
			logger.error(ex.getMessage(), ex);
		}
		return null;
	}

}
