/*
 * Ties a known ATR string and its matching strategy to a CardFamily. The family object is
 * transient, so its name is kept too, and rebuild uses that name to re-attach the family from a
 * CardStore after a restore.
 */
package it.ralvanex.ca.pkcs11.card;

import java.io.IOException;

/**
 * Base ATR item.
 * <p>
 * Describes the known characteristics.
 * 
 */
public class Atr {
  private AtrType type = AtrType.COMPLETE; // The ATR matching strategy
  private String value; // The known ATR value
  private String cardFamilyName; // the target family
  private transient CardFamily cardFamily=null; // an element for the family
  
  public Atr(AtrType type, String value, CardFamily cardFamily){
	  this.type=type;
	  this.value=value;
	  this.cardFamily=cardFamily;
	  this.cardFamilyName=cardFamily.getName();
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public AtrType getType() {
    return type;
  }

  public void setType(AtrType type) {
    this.type = type;
  }

  public CardFamily getCardFamily() {
    return cardFamily;
  }

  public void setCardFamily(CardFamily cardFamily) {
    this.cardFamily = cardFamily;
    this.cardFamilyName=cardFamily.getName();
  }
  
  void rebuild(CardStore store) throws IOException {
    // Keeps a family already set; otherwise takes the first store family with the saved name, and
    // throws IOException if none matches or no name was saved.
    if (cardFamily == null){
      for(CardFamily l: store.getCardFamilies()){
        if (cardFamilyName != null && cardFamilyName.equals(l.getName())){
          cardFamily=l;
          break;
        }
      }
    }
    if (cardFamily==null){
      throw new IOException("No family found for this ATR --> " + cardFamilyName);
    }
  }

  /**
   * Takes an Atr rather than Object, so it is an overload that Object-typed references and
   * collections never call. Families compare by name; a null argument, or a null family, type or
   * value on it, throws NullPointerException.
   */
  public boolean equals(Atr atr){
    if(atr.getCardFamily().equals(this.cardFamily)==false) return false;
    if(atr.getType().equals(this.type)==false) return false;
    if(atr.getValue().equals(this.value)==false) return false;
    return true;
  }
  
}
