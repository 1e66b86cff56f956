/*
 * Wraps javax.smartcardio for reading a card's ATR and exchanging APDUs. The constructor lists the
 * readers and throws CardException when there are none. The ATR lookups connect with any protocol,
 * and the first reader that gives a non-empty ATR becomes the remembered card, terminal and slot.
 * connect then opens the basic channel (exclusively by default), sendAPDU transmits raw command
 * bytes on it, and disconnect ends exclusivity and releases the card without a reset. On Mac OS
 * with Java 1.7 or later, presence polling is replaced by a sleep followed by a direct connect.
 * Most failures are logged and returned as null or true instead of being thrown.
 */
package it.sellatec.ellips.util.java6;

import it.sellatec.ellips.capi.core.Trace;

import java.util.List;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

import org.slf4j.Logger;

public class PCSC6 {	
	private static final Logger logger = Trace.getLogger("Token");
	
	TerminalFactory tf = null;

	List terms = null;

	String[] pcscReaders = null;

	/**
	 * Index in terms of the last reader that returned an ATR; stays 0 until one does.
	 */
	int slotWithCardPresent = 0;

	Card card = null;

	CardChannel channel = null;

	CardTerminal cardTerminal = null;
	
	/**
	 * Both connect and disconnect read this flag, so changing it between the two calls makes
	 * beginExclusive and endExclusive mismatch.
	 */
	public boolean exclusive = true;
	
	String osName = null;

	String javaVer = null;

	public PCSC6() throws Exception {
		try {
			tf = TerminalFactory.getDefault();
			terms = tf.terminals().list();
			// No readers throws a CardException with an empty message; the catch below logs it and
			// rethrows it.
			if (terms==null || terms.isEmpty() || terms.size() == 0) {
				pcscReaders=null;
				trace("No reader found.");
				throw new CardException("");
			}
			pcscReaders = new String[terms.size()];
			trace("Found " + terms.size() + " readers.");
			for (int k = 0; k < terms.size(); k++) {
				CardTerminal ct = (CardTerminal) terms.get(k);
				pcscReaders[k] = ct.getName().trim();
				trace("Found reader: " + pcscReaders[k] + " - n. " + k);
			}
			osName=System.getProperty("os.name");
			javaVer=System.getProperty("java.version");
		} catch (Exception e) {
			trace(e);
			throw e;
		}
	}

	public String[] getPcscReaders() {
		return pcscReaders;
	}

	public int getLastSlotWithCardPresent() {
		return slotWithCardPresent;
	}

	/**
	 * Returns true when the card is gone or its state cannot be checked, and false while a card is
	 * still detected; with no terminal selected yet it returns true.
	 */
	public boolean waitCardRemoveFromReader() {
		if (cardTerminal==null)
			return true;
		try {
			boolean ret=true;
			// on Mac OS with Java 1.7+ the card is probed by connecting instead of waiting for absence
			if (osName.toLowerCase().startsWith("mac os") && javaVer.compareTo("1.7")>=0) {
				trace("mac os and java version " + javaVer);
				Thread.sleep(1000);
				Card c = cardTerminal.connect("*");
				byte[] atr = getATR(c);
				if (atr!=null && atr.length>0)
					return false;				
				return true;
			}
			if (cardTerminal.isCardPresent())
				ret=cardTerminal.waitForCardAbsent(500);
			return ret;
		} catch (Exception e) {
			trace(e);
			return true;
		}
	}
	
	/**
	 * Index -1 scans every reader, and timeout -1 checks presence without waiting.
	 */
	public byte[] getATR() { return waitCardIntoReader(-1, -1); }

	public byte[] waitCardIntoReader(int readerIdx, long timeout) {
		try {
			// A negative index other than -1 gets past this guard, but terms.get then throws, and
			// getATR catches that and returns null.
			if (terms==null || terms.isEmpty() || terms.size() == 0 || readerIdx>=terms.size()) {
				trace("No reader found.");
				return null;
			}
			
			// return atr of first reader with card
			if (readerIdx==-1) {
				// The timeout applies to each reader in turn; for example, three empty readers
				// with 2000 ms can block for about 6 s.
				for(int k=0; k<terms.size(); k++) {
					byte[] atr=getATR(k, timeout);
					if (atr!=null && atr.length>0)
						return atr;
				}
				return null;
			}
			
			byte[] atr=getATR(readerIdx, timeout);
			return atr;
		} catch (Exception e) {
			trace(e);
			return null;
		}
	}

	private byte[] getATR(int readerIdx, long timeout) {
		try {			
			trace("getting ATR of card in reader n. " + readerIdx + " ...");
			CardTerminal ct = (CardTerminal) terms.get(readerIdx);
			// on Mac OS with Java 1.7+ card presence is not polled, only the timeout is waited
			if (osName.toLowerCase().startsWith("mac os") && javaVer.compareTo("1.7")>=0) {
				trace("mac os and java version " + javaVer);
				if (timeout>0)
					Thread.sleep(timeout);
			} else {
				boolean present = false;
				// A timeout of 0 makes waitForCardPresent wait with no limit; a negative timeout
				// only checks presence once.
				if (timeout>=0)
					present=ct.waitForCardPresent(timeout);
				else
					present=ct.isCardPresent();
				if (!present) {
					trace("card not present in reader " + ct.getName().trim());
					return null;
				}
			}
			Card crd =  ct.connect("*"); 
			byte[] atr = getATR(crd);

			if (atr!=null && atr.length>0) {
				trace("atr: " + byteArrayToHexString(atr));
				trace("reader n. " + readerIdx);
				trace("reader name: " + ct.getName().trim());
				// The card, terminal and slot change only on a non-empty ATR, so a failed probe
				// keeps the previous selection.
				slotWithCardPresent = readerIdx;
				card = crd;
				cardTerminal=ct;
			} else {
				trace("no atr from card in reader " + ct.getName().trim());
			}
			return atr;
		} catch (Exception e) {
			trace(e);
			return null;
		}
	}

	private byte[] getATR(Card c) throws Exception  {
		if (c == null) {
			trace("Card is null");
			return null;
		}
		ATR cardAtr = c.getATR();
		if (cardAtr==null) {
			trace("ATR is null");
			return null;
		}
		byte[] atr = cardAtr.getBytes();
		if (atr!=null && atr.length>0)
			trace("atr successfully detected");
		else
			trace("no atr bytes");
		return atr;
	}

	/**
	 * Needs a card selected by an earlier successful ATR lookup; sendAPDU uses the channel set
	 * here, so it must not be called before connect.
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

	public byte[] sendAPDU(byte[] command) throws Exception {
		// The returned bytes include the SW1 and SW2 status words after any response data.
		ResponseAPDU response = channel.transmit(new CommandAPDU(command));
		return response.getBytes();
	}

	public void disconnect() {
		if (card == null)
			return;
		try {
			if (exclusive)
				card.endExclusive();
			// false releases the card without resetting it.
			card.disconnect(false);
		} catch (CardException e) {
			trace(e);
		}
	}

	/**
	 * Reads two hex digits per byte, so an odd final character is ignored; for example "3B8" gives
	 * one byte, 0x3B. Non-hex input throws NumberFormatException.
	 */
	public static byte[] hexStringToByteArray(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			int index = i * 2;
			int v = Integer.parseInt(s.substring(index, index + 2), 16);
			b[i] = (byte) v;
		}
		return b;
	}

	public static String byteArrayToHexString(byte[] b) {
		StringBuffer sb = new StringBuffer(b.length * 2);
		for (int i = 0; i < b.length; i++) {
			// Masking stops negative bytes from producing sign-extended hex; 0x0A gives "a", which
			// is padded to "0a" and then upper-cased to "0A".
			int v = b[i] & 0xff;
			if (v < 16)
				sb.append('0');
			sb.append(Integer.toHexString(v));
		}
		return sb.toString().toUpperCase();
	}

	private void trace(String s) { logger.debug("[PCSC6] {}", s); }
	
	private void trace(Exception e) { logger.debug(e.getMessage(), e); }
}
