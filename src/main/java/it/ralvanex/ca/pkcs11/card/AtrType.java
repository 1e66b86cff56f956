package it.ralvanex.ca.pkcs11.card;

/**
 * How a known ATR value is matched: the whole ATR, a regular expression, or the historical bytes.
 */
public enum AtrType {

  COMPLETE, REGEX, HISTORICAL;

}
