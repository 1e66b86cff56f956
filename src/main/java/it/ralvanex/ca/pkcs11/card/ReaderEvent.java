package it.ralvanex.ca.pkcs11.card;

import java.util.List;

import javax.smartcardio.CardTerminal;

/**
 * A change of the card readers, sent by {@link CardService} to its {@link ReaderListener}s.
 */
public class ReaderEvent {

	public enum ReaderEventType {
		onChange
	}

	private ReaderEventType type;

	private List<CardTerminal> cardTerminals;

	public ReaderEventType getType() {
		return type;
	}

	public void setType(ReaderEventType type) {
		this.type = type;
	}

	public List<CardTerminal> getCardTerminals() {
		return cardTerminals;
	}

	public void setCardTerminals(List<CardTerminal> cardTerminals) {
		this.cardTerminals = cardTerminals;
	}
}
