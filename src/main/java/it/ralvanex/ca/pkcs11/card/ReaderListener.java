package it.ralvanex.ca.pkcs11.card;

/**
 * Receives the reader changes of {@link CardService#addListener(ReaderListener)}.
 */
public interface ReaderListener {

	void readerEvent(ReaderEvent event);
}
