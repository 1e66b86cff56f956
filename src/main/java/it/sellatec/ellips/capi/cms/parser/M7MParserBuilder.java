/*
 * Returns an M7MParser when M7MParserUtils.isM7M recognizes the input, and null otherwise, meaning
 * this builder offers no parser for it.
 */
package it.sellatec.ellips.capi.cms.parser;

import zalmeno.validator.parser.SignatureParserBuilder;
import zalmeno.validator.parser.annotations.ParserBuilderOrder;
import zalmeno.validator.parser.utils.M7MParserUtils;

import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;

@ParserBuilderOrder(order = 6)
public class M7MParserBuilder extends SignatureParserBuilder {
	
	@Override
	public M7MParser build(InputHandler input) {
		if(M7MParserUtils.isM7M(input)) {
			return new M7MParser(this);
		}
		return null;
	}

}
