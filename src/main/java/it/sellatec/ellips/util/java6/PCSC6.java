/*
 * Finds the PC/SC smart-card readers through javax.smartcardio when constructed, reads card ATRs
 * from them, and opens an APDU channel to the card it found. The private getATR(int, long) is the
 * hub: waitCardIntoReader, getAllATR and getATR() all go through it. On success it stores the
 * card, its terminal and the reader index in fields that connect, disconnect and
 * waitCardRemoveFromReader use later. The call order is: read an ATR, then connect, then sendAPDU,
 * then disconnect. On Mac OS with a Java version string of at least "1.7", presence checks give
 * way to a sleep followed by a direct connect.
 */
package it.sellatec.ellips.util.java6;

import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.util.ATR;
import it.sellatec.vol.utils.Constants;

import java.util.ArrayList;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

import org.slf4j.Logger;

public class PCSC6 {

	private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	TerminalFactory tf = null;
	List terms = null;

	String pcscReaders[] = null;

	int slotWithCardPresent = 0;

	Card card = null;
	CardChannel channel = null;
	CardTerminal cardTerminal = null;
	public boolean exclusive = true;
	
	String osName = null;
	String javaVer = null;

	public PCSC6() throws Exception {
		try {
			tf = TerminalFactory.getDefault();
			terms = tf.terminals().list();
			// A factory that lists zero readers makes the constructor throw, so every live
			// instance has at least one reader and non-null osName and javaVer.
			if (terms == null || terms.isEmpty() || terms.size() == 0) {
				pcscReaders = null;
				trace("No reader found.");
				throw new CardException("");
			}

			pcscReaders = new String[terms.size()];
			trace("Found " + terms.size()+ " readers.");

			for (int k=0; k < terms.size(); k++) {
				CardTerminal ct = (CardTerminal) terms.get(k);
				pcscReaders[k] = ct.getName().trim();
				trace("Found reader: " + pcscReaders[k] + " - n. " + k);
			}

			osName = System.getProperty("os.name");
			javaVer = System.getProperty("java.version");
		}
		catch (Exception e) {
			trace(e);
			throw e;
		}
	}

	/**
	 * Returns null only when there are no readers, and otherwise a list that may be empty. Each
	 * reader that yields an ATR replaces the stored card, so after the loop the stored card
	 * belongs to the last reader that answered.
	 */
	public List<String> getAllATR() {
		if (terms == null || terms.isEmpty()) {
			trace("No reader found.");
			return null;
		}

		List<String> atrList = new ArrayList<String>();
		for (int k=0; k < terms.size(); k++) {
			byte atr[] = this.getATR(k, -1);
			if (atr != null && atr.length > 0) {
				atrList.add(ATR.toHexString(atr).toLowerCase());
			}
		}
	
		return atrList;
	}


	public String[] getPcscReaders() {
		return pcscReaders;
	}

	public int getLastSlotWithCardPresent() { 
		return slotWithCardPresent;
	}


	public boolean waitCardRemoveFromReader() {
		if (cardTerminal == null)
			return true;
			
		try {
			boolean ret = true;
			
			// The check compares strings lexicographically: "1.8.0" and "11.0.2" are at least
			// "1.7", but "1.10" is not, because '1' sorts before '7'.
			if (osName.toLowerCase().startsWith("mac os") && javaVer.compareTo("1.7") >= 0) {
				trace("mac os and java version " + javaVer);
				Thread.sleep(1000);
				// If no card is present this connect throws, and the catch below then reports
				// removal as true.
				Card crd = cardTerminal.connect("*");
				byte [] atr = getATR(crd);
				// A temporary card is disconnected unless it is the same object as the stored
				// card.
				if (crd != card)
					disconnectQuietly(crd);
				if (atr != null && atr.length > 0)
					return false;
				else
					return true;
			}
			else if (cardTerminal.isCardPresent()) {
				// Waits at most 500 ms and returns false if the card is still there.
				ret = cardTerminal.waitForCardAbsent(500);
			}
			
			return ret;
		}
		catch (Exception e) {
			trace(e);
		}
		
		// Any exception counts as the card having been removed.
		return true;
	}

	public byte[] getATR() {
		return this.waitCardIntoReader(-1, -1);
	}

	/**
	 * With readerIdx -1 the readers are scanned in order and the first ATR wins. The timeout
	 * applies to each reader, so two empty readers with timeout 500 can take about 1000 ms. An
	 * index below -1 fails inside getATR and yields null.
	 */
	public byte[] waitCardIntoReader(int readerIdx, long timeout) {
		try {
			if (terms == null || terms.isEmpty() || terms.size() == 0 || readerIdx >= terms.size()) {
				trace("No reader found.");
				return null;
			}
			if (readerIdx == -1) {
				for (int k=0; k < terms.size(); k++) {
					byte atr[] = this.getATR(k, timeout);
					if (atr != null && atr.length > 0) {
						return atr;
					}
				}
				return null;
			}
			else {
				byte atr[] = this.getATR(readerIdx, timeout);
				return atr;
			}
		}
		catch (Exception e) {
			trace(e);
		}
		
		return null;
	}

	private byte[] getATR(int readerIdx, long timeout) {
		try {
			trace("getting ATR of card in reader n. " + readerIdx + " ...");
			CardTerminal ct = (CardTerminal) terms.get(readerIdx);

			// On this branch presence is not checked, and a missing card makes connect throw,
			// which is caught and returns null.
			if (osName.toLowerCase().startsWith("mac os") && javaVer.compareTo("1.7") >= 0) {
				trace("mac os and java version " + javaVer);
				if (timeout > 0)
					Thread.sleep(timeout);
			}
			else {
				boolean present = false;
				// A negative timeout checks presence once without waiting. A timeout of 0 makes
				// waitForCardPresent wait with no limit.
				if (timeout >= 0)
					present = ct.waitForCardPresent(timeout);
				else
					present = ct.isCardPresent();
				if (!present) {
					trace("card not present in reader " + ct.getName().trim());
					return null;
				}
			}

			Card crd = ct.connect("*");
			byte [] atr = getATR(crd);
			if (atr != null && atr.length > 0) {
				trace("atr: " + byteArrayToHexString(atr));
				trace("reader n. " + readerIdx);
				trace("reader name: " + ct.getName().trim());
				slotWithCardPresent = readerIdx;
				// Disconnects the previously stored card before replacing it, unless the same Card
				// object was returned again.
				if (card != null && card != crd)
					disconnectQuietly(card);
				card = crd;
				cardTerminal = ct;

			}
			else {
				trace("no atr from card in reader " + ct.getName().trim());
				if (crd != card)
					disconnectQuietly(crd);
			}
			
			return atr;
		}
		catch (Exception e) {
			trace(e);
		}
		
		return null;
	}

	/**
	 * Returns null for a null card or ATR. An empty array passes through, and callers treat it as
	 * no ATR.
	 */
	private byte [] getATR(Card theCard) throws Exception {
		if (theCard == null) {
			trace ( "Card is null");
			return null;
		}
		javax.smartcardio.ATR cardAtr = theCard.getATR();
		if (cardAtr == null) {
			trace("ATR is null");
			return null;
		}
		final byte[] atr = cardAtr.getBytes();
		if (atr != null && atr.length > 0)
			trace("atr successfully detected");
		else
			trace("no atr bytes");
		return atr;
	}

	private void disconnectQuietly(Card c) {
		try {
			// Passing false disconnects without resetting the card.
			c.disconnect(false);
		}
		catch (Exception e) {
			trace(e);
		}
	}

	/**
	 * Needs a card stored by a successful ATR read. The exclusive flag must not change before
	 * disconnect, because endExclusive there is guarded by the same flag.
	 */
	public void connect() throws Exception {
		if (card == null)
			throw new Exception("No card inserted.");
		trace("APDU communication - exclusive is " + exclusive);			
		channel = card.getBasicChannel();
		if (exclusive) {
			card.beginExclusive();
			trace("APDU communication is exclusive ");			
		}
	}

	/**
	 * channel is set only by connect, so connect must run first. The returned bytes include the
	 * trailing status words SW1 SW2.
	 */
	public byte[] sendAPDU(byte[] apdu) throws Exception {
		ResponseAPDU response = channel.transmit(new CommandAPDU(apdu));
		return response.getBytes();
	}

	public void disconnect() {
		if (card == null) return;
		try {
			if (exclusive) {
				try {
					// An IllegalStateException, for example when exclusive access was never begun,
					// is logged, and the disconnect still goes ahead.
					card.endExclusive();
				}
				catch (IllegalStateException e) {
					trace(e);
				}
			}
			card.disconnect(false);
		}
		catch (CardException e) {
			trace(e);
		}
	}

	/**
	 * Reads two characters per byte: "0A1f" gives {10, 31}, and "FF" becomes -1 after the byte
	 * cast. A trailing odd character is ignored, and a non-hex pair throws NumberFormatException.
	 */
	public static byte[] hexStringToByteArray(String s) {
		byte b[] = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			int index = i * 2;
			int v = Integer.parseInt(s.substring(index, index + 2),16);
			b[i] = (byte) v;
		}
		return b;
	}

	public static String byteArrayToHexString(byte[] b) {
		StringBuffer sb = new StringBuffer(b.length * 2);
		for (int i = 0; i < b.length; i++) {
			// Masking stops sign extension: byte -1 becomes 255, so {0x0A, -1} gives "0AFF".
			int v = b[i] & 0xff;
			if (v < 16) {
				sb.append('0');
			}
			sb.append(Integer.toHexString(v));
		}
	
		return sb.toString().toUpperCase();
	}

	private void trace(final String s) {
		logger.debug("[PCSC6] {}", s);
	}

	private void trace(final Exception e) {
		logger.debug(e.getMessage(), e);
	}

}
