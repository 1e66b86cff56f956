package it.ralvanex.ca.pkcs11.card;

/**
 * Enum class for CNS/PORTAL strategy.
 * 
 */
public enum CNSStrategy {
    
  /**
   * Reordering the constants changes their ordinal() values.
   */
  FORBIDDEN, NONE, LABEL, PORTAL;

}
