/*
 * Returns a XadesParser only when XmlParserUtils recognises the input as XML, and null otherwise;
 * the annotation gives this builder order 5.
 */
package it.sellatec.ellips.capi.xml.parser;

import zalmeno.validator.parser.SignatureParser;
import zalmeno.validator.parser.SignatureParserBuilder;
import zalmeno.validator.parser.annotations.ParserBuilderOrder;
import zalmeno.validator.parser.utils.XmlParserUtils;

import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;

@ParserBuilderOrder(order = 5)
public class XadesParserBuilder extends SignatureParserBuilder {

	@Override
	public SignatureParser build(InputHandler input) {
		if(XmlParserUtils.isXML(input))
			return new XadesParser(this);
		else
			return null;
	}

}
