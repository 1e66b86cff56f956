package it.ralvanex.ca.pkcs11.card;

/**
 * The parameters handed to the file system creation of an {@link FSStrategy}; each strategy has
 * its own class.
 */
public interface FSStrategyParameters {
}
