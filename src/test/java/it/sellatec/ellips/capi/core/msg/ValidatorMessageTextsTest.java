/*
 * Checks that MessageFactory returns a message enum's text in the language it was built with,
 * fills arguments into the text, and reads from a named dictionary when one is given.
 * ValidatorMessage also exposes a message code equal to the first part of the enum name.
 */
package it.sellatec.ellips.capi.core.msg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import it.sellatec.ellips.capi.tsa.TSAMessageEnum;

/**
 * Validator, time-stamp and report messages take their text from the dictionary of the chosen
 * language, with their arguments filled in.
 */
class ValidatorMessageTextsTest {

	@Test
	void textsComeFromTheDictionaryOfTheLanguage() throws Exception {
		// The date is passed as a string argument and appears verbatim at the end of the Italian
		// text.
		ValidatorMessage revoked = new ValidatorMessage(new MessageFactory(LanguagesCode.IT), MessageLevel.ERROR,
				ValidatorMessageEnum.EC0007_CERT_REVOKED, "01/02/2024");
		assertEquals("Il certificato è revocato dal 01/02/2024", revoked.getMessage());
		assertEquals("EC0007", revoked.getMessageCode());

		assertEquals("Der Zeitstempel ist gültig", new MessageFactory(LanguagesCode.DE)
				.getMessage(ValidatorMessageEnum.IS0006_MARK_VALID));
		assertEquals("The time-stamp server cannot be reached, check your network settings",
				new MessageFactory(LanguagesCode.EN).getMessage(TSAMessageEnum.NETWORK_ERROR));
		assertEquals("Limite d'uso del certificato: 5000", new MessageFactory(LanguagesCode.IT)
				.getMessage(ValidatorMessageEnum.IC0004_CERT_LIMIT_VALUE, "5000"));
		assertEquals("Pagina", new MessageFactory(LanguagesCode.IT, "reportDictionary")
				.getMessage(ReportMessageEnum.R0009_PAGE));
	}
}
