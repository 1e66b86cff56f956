package it.ralvanex.ca.pkcs11.card;

/**
 * Enum class for the way the signature file system of a card family is created.
 */
public enum FSStrategy {

  NONE, ATHENA;

}
