package it.sellatec.ellips.capi.core.msg;

/**
 * Languages MessageFactory has dictionaries for.
 */
public enum LanguagesCode {
	IT,
	EN,
	DE
}
