/*
 * Pairs a CardFamily with a terminal name as a plain mutable holder that checks neither value.
 */
package it.ralvanex.ca.pkcs11.card;

public class CardFamilyMatch {
	
	private CardFamily family;
  private String terminalName;
  
  public CardFamilyMatch(CardFamily family, String terminalName){
    this.family=family;
    this.terminalName=terminalName;
  }
	
	public CardFamily getFamily() {
		return family;
	}
	public void setFamily(CardFamily family) {
		this.family = family;
	}
  public String getTerminalName() {
    return terminalName;
  }
  public void setTerminalName(String terminalName) {
    this.terminalName = terminalName;
  }
	
}
