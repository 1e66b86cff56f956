/*
 * Decides whether an input is a TimeStampedData envelope by reading its DER content-type
 * identifier, returning a new TSDParser on a match and null otherwise.
 */
package it.sellatec.ellips.capi.cms.parser;

import zalmeno.validator.parser.SignatureParserBuilder;
import zalmeno.validator.parser.annotations.ParserBuilderOrder;
import zalmeno.validator.parser.utils.DerParserUtils;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import org.slf4j.Logger;

@ParserBuilderOrder(order = 1)
public class TSDParserBuilder extends SignatureParserBuilder {

	private static final Logger logger = EllipsLoggerFactory
			.getLogger(Constants.CAPI_LOGGER_NAME);

	@Override
	public TSDParser build(final InputHandler input) {
		try {
			// A null identifier and a CapiException while reading both lead to null, so this
			// builder declines the input instead of failing.
			final String object_id = DerParserUtils.retrieveDerID(input, true);
			// OID del content type TimeStampedData
			if (object_id == null
					|| !object_id.equals("1.2.840.113549.1.9.16.1.31")) {
				return null;
			} else {
				return new TSDParser(this);
			}
		} catch (final CapiException ex) {
			logger.error(ex.getMessage(), ex);
			return null;
		}
	}
}
