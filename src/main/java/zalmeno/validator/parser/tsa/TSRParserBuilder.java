/*
 * Offers a TSRParser only for inputs whose content type, as read by DerParserUtils.retrieveDerID,
 * equals one fixed OID; order 2 places it early in the builder list. retrieveDerID is asked to
 * reset the input's filters afterwards, before the input reaches the next builder.
 */
package zalmeno.validator.parser.tsa;

import zalmeno.validator.parser.SignatureParserBuilder;
import zalmeno.validator.parser.annotations.ParserBuilderOrder;
import zalmeno.validator.parser.utils.DerParserUtils;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import org.slf4j.Logger;

/**
 * The Class TSRParserBuilder.
 */
@ParserBuilderOrder(order = 2)
public class TSRParserBuilder extends SignatureParserBuilder {

	/** The Constant logger. */
	private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * zalmeno.validator.parser.SignatureParserBuilder#build(it.sellatec.ellips.capi.
	 * datahandlers.inputs.InputHandler)
	 */
	@Override
	public TSRParser build(InputHandler input) {
		try {
			String object_id = DerParserUtils.retrieveDerID(input, true);

			// A null ID, which retrieveDerID gives for any unreadable input, also declines the
			// input.
			if (object_id == null || !object_id.equals("1.2.840.113549.1.9.16.1.4")) {
				return null;
			}

			return new TSRParser(this);
		} catch (CapiException ex) {
			logger.error(ex.getMessage(), ex);
			return null;
		}
	}
}
