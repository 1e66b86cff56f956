/*
 * Builder that creates a PadesParser only when PadesParserUtils.isPDF accepts the input and
 * returns null otherwise. Its place among parser builders is given as order 4.
 */
package it.sellatec.ellips.capi.pdf.parser;

import zalmeno.validator.parser.SignatureParserBuilder;
import zalmeno.validator.parser.annotations.ParserBuilderOrder;
import zalmeno.validator.parser.utils.PadesParserUtils;

import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;

@ParserBuilderOrder(order = 4)
public class PadesParserBuilder extends SignatureParserBuilder {

    @Override
    public PadesParser build(InputHandler input) {
        if (PadesParserUtils.isPDF(input)) {
            return new PadesParser(this);
        }
        return null;
    }

}
