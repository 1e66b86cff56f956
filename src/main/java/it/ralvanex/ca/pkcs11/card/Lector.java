/*
 * Deprecated holder that ties a Card to a description and an ATR string. Its fields are
 * package-private, so other classes in this package can set them directly.
 */
package it.ralvanex.ca.pkcs11.card;

@Deprecated
public class Lector {
	Card smartcard;
	String description;
	String atr;
	
	public Card getSmartcard() {
		return smartcard;
	}
	public void setSmartcard(Card smartcard) {
		this.smartcard = smartcard;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getAtr() {
		return atr;
	}
	public void setAtr(String atr) {
		this.atr = atr;
	}
}
