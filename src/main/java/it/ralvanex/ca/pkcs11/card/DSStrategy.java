package it.ralvanex.ca.pkcs11.card;

/**
 * Enum class for the labels given to the digital signature (DS) keys of a card family.
 */
public enum DSStrategy {

  NONE, LABEL, LABEL2, PORTAL;

}
