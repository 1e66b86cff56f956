/*
 * Creates an ASiC parser for input that is a zip archive and returns null for any other input.
 */
package it.sellatec.ellips.capi.asic.parser;

import zalmeno.validator.parser.SignatureParser;
import zalmeno.validator.parser.SignatureParserBuilder;
import zalmeno.validator.parser.annotations.ParserBuilderOrder;
import zalmeno.validator.parser.utils.ZipParserUtils;

import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import org.slf4j.Logger;

@ParserBuilderOrder(order = 7)
public class ASiCParserBuilder extends SignatureParserBuilder {

    private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    @Override
    public SignatureParser build(InputHandler input) {
        // Only the zip format is tested here, so the archive's entries are not inspected before
        // the parser is created.
        if (ZipParserUtils.isZip(input)) {
            // The new parser receives this builder as its argument.
            return new ASiCParser(this);
        }

        // Null tells the caller that this builder does not handle the input.
        return null;
    }

}
