/*
 * Finds smart cards in PC/SC readers and ties each one to a PKCS#11 slot, and separately watches
 * the readers for changes. retrieveCardList reads each reader's ATR and matches it against the
 * card store to pick a card family: first by exact value, then by regex, then by one historical
 * byte. It then opens that family's PKCS#11 module and keeps the slots whose description matches
 * the reader and whose serial is new. After that it scans the AK family's module for slots
 * described as "HID", finalizing each module once its scan ends. Adding a listener while no
 * monitor is running starts a daemon thread that polls readers every second and notifies listeners
 * when the set of readers holding a card changes. All monitor and listener state is static and
 * shared.
 */
package it.ralvanex.ca.pkcs11.card;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.KeyHandler;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.util.ATR;
import it.sellatec.ellips.util.java6.PCSC6;
import it.sellatec.pkcs11.PKCS11Exception;
import it.sellatec.pkcs11.PKCS11Slot;
import it.sellatec.pkcs11.PKCS11TokenInfo;
import it.sellatec.pkcs11.nat.NativePKCS11;
import it.sellatec.pkcs11.nat.NativePKCS11Slot;
import com.sun.jna.Platform;
import it.sellatec.vol.utils.Constants;
import it.ralvanex.ca.pcsc.SCardUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

import org.slf4j.Logger;

public class CardService {
    private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
    /**
     * Shared family with no libraries of its own until the constructor adds two of them, the
     * embedded one before the installed one.
     */
    public static final CardFamily akFamily = new CardFamily("AK", "12345", "12345678", CNSStrategy.LABEL, DSStrategy.LABEL);
    private CardStore cardStore = null;
    /**
     * Last seen terminals holding a card. isTerminalsChanged replaces it, and listeners receive it
     * in their events.
     */
    private static List<CardTerminal> cardTerminals = new ArrayList();
    private static TerminalFactory TERMINAL_FACTORY = null;
    private static final List<KeyHandler> KEYS = new ArrayList();
    /**
     * These flags are volatile because the monitor thread reads them while other threads write
     * them. The monitor loop runs only while stop is false and cardMonitor still refers to that
     * thread.
     */
    private static volatile boolean stop = false;
    private static volatile Thread cardMonitor = null;
    private static volatile boolean running = false;
    private static final List<ReaderListener> LISTENERS = new ArrayList();
    private static CardService INSTANCE = null;

    public static CardService getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CardService(null);
        }

        return INSTANCE;
    }

    /**
     * The file is used only when no instance exists yet. Later calls return the existing instance
     * whatever file they pass.
     */
    public static CardService getInstance(File jsonStoreFile) {
        if (INSTANCE == null) {
            INSTANCE = new CardService(jsonStoreFile);
        }

        return INSTANCE;
    }

    /**
     * If the store fails to open, the error is logged, cardStore stays null and the AK libraries
     * are not added. retrieveCardList then throws IOException.
     */
    private CardService(File jsonStoreFile) {
        try {
            this.cardStore = CardStore.getInstance(jsonStoreFile);
            akFamily.addLib(CardLibrary.bit4IdUniversalEmbedded);
            akFamily.addLib(CardLibrary.bit4IdUniversal);
        } catch (IOException ex) {
            logger.error("Impossibile inizializzare lo store delle carte {}", ex.getMessage(), ex);
        }

    }

    public CardStore getCardStore() {
        return this.cardStore;
    }

    /**
     * Returns the family of the first store entry that matches, trying exact, regex and
     * historical-byte entries in that order, or null if none matches. The reader name is
     * lowercased here, which is why fromCardFamilyMatch compares it ignoring case.
     */
    public CardFamilyMatch getFromAtr(ATR objAtr) {
        String atrToMatch = objAtr.getMessage().toLowerCase();
        String strTerminalName = objAtr.getTerminalName().toLowerCase();
        logger.debug("Search matching for ATR " + atrToMatch);

        for (Atr atr : this.cardStore.getCompleteAtr()) {
            if (atr.getType() == AtrType.COMPLETE && atr.getValue().equalsIgnoreCase(atrToMatch)) {
                return new CardFamilyMatch(atr.getCardFamily(), strTerminalName);
            }
        }

        Pattern p;
        Matcher m;
        for (Atr atr : this.cardStore.getRegexAtr()) {
            // Each pattern is lowercased to fit the lowercased ATR and compiled on every attempt.
            // matches() requires the whole ATR string to match, not just a part of it.
            p = Pattern.compile(atr.getValue().toLowerCase());
            m = p.matcher(atrToMatch);
            if (m.matches()) {
                return new CardFamilyMatch(atr.getCardFamily(), strTerminalName);
            }
        }

        // Parsed again from the original hex so that smartcardio can split out the historical
        // bytes.
        javax.smartcardio.ATR objAtrSCIO = new javax.smartcardio.ATR(PCSC6.hexStringToByteArray(objAtr.getMessage()));
        byte[] historicalBytes = objAtrSCIO.getHistoricalBytes();
        if (historicalBytes != null && historicalBytes.length >= 4) {
            // fall back to matching the fourth historical byte
            byte historicalByte = historicalBytes[3];
            for (Atr atr : this.cardStore.getHistoricalAtr()) {
                // The stored value is parsed as a decimal byte in the range -128..127, so "49"
                // matches a historical byte of 0x31. A non-numeric value throws
                // NumberFormatException, which propagates out of this method.
                if ((new Byte(atr.getValue())).byteValue() == historicalByte) {
                    return new CardFamilyMatch(atr.getCardFamily(), strTerminalName);
                }
            }
        }

        return null;
    }

    /**
     * Throws IOException when no card store was loaded. Per ATR only the first card found is kept,
     * and cards of earlier ATRs are passed on so the same serial is not added twice; AK cards are
     * appended without that serial check.
     */
    public List<Card> retrieveCardList() throws IOException, CapiException {
        List<Card> lstCards = new ArrayList();
        if (this.cardStore == null) {
            throw new IOException("No Card Database Found");
        } else {
            List<ATR> lstATR = SCardUtils.retrieveATR();
            int cardsPresent = lstATR.size();
            logger.debug("Individuati ATRs " + cardsPresent);
            Iterator atrIterator = lstATR.iterator();

            while(atrIterator.hasNext()) {
                ATR atr = (ATR)atrIterator.next();
                CardFamilyMatch matchFamily = this.getFromAtr(atr);
                if (matchFamily != null) {
                    // A null result means the module had no slots and an empty one means every
                    // slot was filtered out; either way this reader adds no card.
                    List<Card> matchCards = fromCardFamilyMatch(matchFamily, lstCards);
                    if (matchCards != null && matchCards.size() > 0) {
                        // Only the first card is kept, even though a non-macOS scan can return
                        // several from one module.
                        lstCards.add(matchCards.get(0));
                    }
                }
            }

            // initModule returns null when the library cannot be linked or reports
            // CRYPTOKI_ALREADY_INITIALIZED, and the AK scan is then skipped.
            NativePKCS11 pkcs11Ak = initModule(akFamily);
            if (pkcs11Ak != null) {
                try {
                    PKCS11Slot[] slots = pkcs11Ak.getSlotList(true);
                    if (slots != null) {
                        PKCS11Slot[] slotArray = slots;
                        int slotCount = slots.length;

                        for(int slotIndex = 0; slotIndex < slotCount; ++slotIndex) {
                            PKCS11Slot slot = slotArray[slotIndex];
                            // Only slots whose description starts with "HID" become AK cards.
                            if (slot.getInfo().description().startsWith("HID")) {
                                Card card = new Card();
                                card.setCardFamily(akFamily);
                                card.setSerial(slot.getTokenInfo().serialNumber());
                                card.setSlot(slot);
                                card.setpData(PData.getInstance(card));
                                lstCards.add(card);
                            }
                        }
                    }
                } finally {
                    // Runs even if reading slot or token info throws, so the module is always
                    // released; the exception still reaches the caller.
                    pkcs11Ak.libFinalizePublic();
                }
            }

            return lstCards;
        }
    }

    /**
     * Opens the family's module, lists the slots that hold a token, and builds a Card for each
     * slot that passes the filters. Returns null when the slot list is empty or cannot be read,
     * and the cards gathered so far on any other Throwable. The module is finalized on every exit
     * once it has been obtained.
     */
    static List<Card> fromCardFamilyMatch(CardFamilyMatch familyMatch, List<Card> lstCard) {
        logger.debug("start listing all card supported by family");
        logger.info("Module " + familyMatch.getFamily().getName());
        if (logger.isDebugEnabled()) {
            logger.debug("Referenced libraries: ");
            Iterator libIterator = familyMatch.getFamily().getLib().iterator();

            while(libIterator.hasNext()) {
                CardLibrary lib = (CardLibrary)libIterator.next();
                logger.debug(String.format("%s\n windows:%s\n osx:%s\n linux:%s", lib.getDriveName(), lib.getWindowsDrive(), lib.getOsxDrive(), lib.getLinuxDrive()));
            }
        }

        logger.info("Terminal name: " + familyMatch.getTerminalName());
        List<Card> objReturn = new ArrayList();
        NativePKCS11 nativePKCS11 = null;

        try {
            // A null module raises CapiException, which the Throwable handler below logs before
            // returning an empty list.
            nativePKCS11 = familyMatch.getFamily().getPKCS11(true);
            if (nativePKCS11 == null) {
                throw new CapiException("pkcs11 null", CapiException.P11_LIBRARY);
            } else {
                String pkcs11ManId = nativePKCS11.getInfo().manufacturerID();
                logger.info("Drive manufacturer: " + pkcs11ManId);
                PKCS11Slot[] arrSlot = null;

                try {
                    arrSlot = nativePKCS11.getSlotList(true);
                    // An empty slot list is thrown as an exception so it takes the same path as a
                    // failed listing and returns null, not an empty list.
                    if (arrSlot == null || arrSlot.length == 0) {
                        throw new PKCS11Exception("No card found");
                    }
                } catch (PKCS11Exception ex) {
                    logger.error(ex.getMessage() + " code: " + ex.getCode());
                    logger.debug("no card associated to this module was found into the slots");
                    return null;
                }

                logger.info("Number of cards found into the pkcs11 module slots: " + arrSlot.length);

                for(int iSlot = 0; iSlot < arrSlot.length; ++iSlot) {
                    PKCS11Slot curPKCS11Slot = arrSlot[iSlot];
                    PKCS11TokenInfo pkcs11TokenInfo = null;
                    String cardManID = "";
                    String cardSerial = "";
                    String cardSlotName = "";
                    if (curPKCS11Slot instanceof NativePKCS11Slot) {
                        logger.info("Slot native ID......: " + ((NativePKCS11Slot)curPKCS11Slot).getNativeID());
                    }

                    try {
                        try {
                            pkcs11TokenInfo = curPKCS11Slot.getTokenInfo();
                            cardManID = pkcs11TokenInfo.manufacturer().trim();
                            cardSerial = pkcs11TokenInfo.serialNumber().trim();
                            cardSlotName = curPKCS11Slot.getInfo().description().trim();
                            logger.info("Card manufacturer...: [{}]", cardManID);
                            logger.info("Card serial.........: [{}]", cardSerial);
                            logger.info("Card slot name......: [{}]", cardSlotName);
                            // A token whose manufacturer string contains this vendor marker is
                            // skipped unless the module's manufacturer ID contains it too, so such
                            // tokens are listed only through their own module.
                            if (cardManID.toUpperCase().contains("ATHENA") && !pkcs11ManId.toUpperCase().contains("ATHENA")) {
                                logger.info("Smartcard Athena on non-Athena driver!");
                                continue;
                            }

                            // "CUSTOMOVERRIDE" turns off the reader check. Otherwise the slot
                            // description must equal the reader name from the ATR match, ignoring
                            // case, so a card seen in another reader is not claimed by this match.
                            if (!familyMatch.getTerminalName().equals("CUSTOMOVERRIDE") && !familyMatch.getTerminalName().equalsIgnoreCase(cardSlotName)) {
                                logger.debug("Carta skippata in quanto il lettore non corrisponde a quello rilevato in fase di match atr");
                                continue;
                            }

                            // Checks against cards from earlier ATRs only, not against cards
                            // already added to objReturn. The loop keeps going after a hit and
                            // just sets the flag.
                            Iterator cardIterator = lstCard.iterator();
                            boolean alreadyFound = false;

                            while(cardIterator.hasNext()) {
                                Card card = (Card)cardIterator.next();
                                if (card.getSerial().equals(cardSerial)) {
                                    logger.debug("Carta skippata in quanto già rilevata precedentemente");
                                    alreadyFound = true;
                                }
                            }

                            if (alreadyFound) {
                                continue;
                            }
                        } catch (PKCS11Exception ex) {
                            // TOKEN_NOT_RECOGNIZED skips the slot quietly. Any other code is
                            // rethrown, then logged by the handler below, and the loop moves on to
                            // the next slot.
                            if (ex.getCode() == PKCS11Exception.TOKEN_NOT_RECOGNIZED) {
                                logger.info("skip: found a smartcard that matches with another manufacturer driver");
                                continue;
                            }

                            logger.debug(ex.getMessage() + " code: " + ex.getCode());
                            throw ex;
                        }

                        // Only reached by slots that passed every filter above.
                        Card card = new Card();
                        card.setCardFamily(familyMatch.getFamily());
                        card.setSerial(cardSerial);
                        card.setSlot(arrSlot[iSlot]);
                        card.setpData(PData.getInstance(card));
                        objReturn.add(card);
                        logger.info("This card is added to the module card list");
                        // On macOS the first accepted card ends the scan of this module.
                        if (Platform.isMac()) {
                            logger.info("for Mac only: no more cards are considered for this module!");
                            return objReturn;
                        }
                    } catch (Exception ex) {
                        logger.error("skip: " + ex.getMessage(), ex);
                    }
                }

                return objReturn;
            }
        } catch (Throwable e) {
            logger.error(e.getMessage(), e);
            logger.debug("Generic exception! The card list may be incomplete!");
            return objReturn;
        } finally {
            logger.debug("end listing all card supported by family");
            // Also runs on the early null return and on the macOS early return.
            if (nativePKCS11 != null) {
                nativePKCS11.libFinalizePublic();
            }

        }
    }

    /**
     * CRYPTOKI_ALREADY_INITIALIZED is ignored and null is returned. A link failure clears the
     * selected library and also returns null. Other PKCS#11 errors are converted, and anything
     * else is wrapped with code 11000.
     */
    public static NativePKCS11 initModule(CardFamily cardFamily) throws CapiException {
        logger.debug("initModule() start");
        NativePKCS11 nativePKCS11 = null;

        try {
            logger.debug("module need to be initialized");
            nativePKCS11 = cardFamily.getPKCS11(true);
            logger.debug("initialization done");
        } catch (PKCS11Exception ex) {
            if (ex.getCode() != PKCS11Exception.CRYPTOKI_ALREADY_INITIALIZED) {
                logger.error(ex.getMessage() + " code: " + ex.getCode(), ex);
                throw ex.toCapiException();
            }

            logger.debug("module is already intialized and a 'double initialization' exception was generated, but the exception is ignored");
        } catch (UnsatisfiedLinkError ex) {
            cardFamily.setSelected_lib(null);
            logger.error(ex.getMessage());
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw new CapiException(ex.getMessage(), CapiException.P11_LIBRARY);
        } finally {
            logger.debug("initModule() end");
        }

        return nativePKCS11;
    }

    /**
     * Only sets flags; the monitor notices them within about one poll interval.
     */
    @Override
    public void finalize() throws Throwable {
        this.stop();
        super.finalize();
    }

    /**
     * Setting running before any thread starts stops a second addListener from starting another
     * monitor. The short-lived terminalReader thread creates the factory and the monitor thread,
     * then ends, and the monitor polls every 1000 ms.
     */
    private void start() {
        System.out.println("CardMonitor -> start()");
        running = true;
        Thread terminalReader = new Thread(new Runnable() {
            public void run() {
                if (CardService.TERMINAL_FACTORY == null) {
                    CardService.TERMINAL_FACTORY = TerminalFactory.getDefault();
                }

                CardService.KEYS.clear();
                CardService.cardMonitor = new Thread(new Runnable() {
                    public void run() {
                        // error messages already logged, with the time they were last logged
                        Map<String, Long> exceptions = new HashMap();

                        while(true) {
                            // A monitor that is no longer the thread in cardMonitor exits, so an
                            // older loop stops after a newer one is started.
                            if (!CardService.stop && CardService.cardMonitor == Thread.currentThread()) {
                                try {
                                    List<CardTerminal> cardList = null;

                                    // On CardException, clearTerminalsIfNeeded either swallows it,
                                    // leaving cardList null (read as no reader holding a card), or
                                    // rethrows it to the Throwable handler below.
                                    try {
                                        CardTerminals terminals = CardService.TERMINAL_FACTORY.terminals();
                                        cardList = terminals.list(CardTerminals.State.CARD_PRESENT);
                                    } catch (CardException ex) {
                                        CardService.this.clearTerminalsIfNeeded(ex);
                                    }

                                    // Rechecks under the class lock that this thread is still the
                                    // current monitor before it updates cardTerminals and notifies
                                    // listeners.
                                    synchronized(CardService.class) {
                                        if (CardService.cardMonitor == Thread.currentThread() && CardService.this.isTerminalsChanged(cardList)) {
                                            CardService.this.notifyListeners();
                                        }
                                    }
                                } catch (Throwable t) {
                                    CardService.this.manageCardExceptionLog(exceptions, t);
                                } finally {
                                    try {
                                        // Sleeps in finally so each pass waits one second, even
                                        // after an error. An interrupt is logged and polling
                                        // carries on.
                                        Thread.sleep(1000L);
                                    } catch (InterruptedException ex) {
                                        CardService.logger.error(ex.getMessage(), ex);
                                    }

                                }

                                continue;
                            }

                            return;
                        }
                    }
                }, "CardMonitor");
                // Cleared before the start so a stop() made earlier does not end the new monitor
                // at once.
                CardService.stop = false;
                CardService.cardMonitor.setDaemon(true);
                CardService.cardMonitor.start();
            }
        });
        terminalReader.setDaemon(true);
        terminalReader.start();
    }

    /**
     * A null list clears the stored list, and returns true only if that list had entries.
     * Otherwise the lists are compared as sets in both directions: stored [A,B] read as [B,C] has
     * C new, so it returns true and [B,C] is stored. A change of order alone returns false.
     */
    private boolean isTerminalsChanged(List<CardTerminal> readedCardTerminals) {
        if (readedCardTerminals == null) {
            if (!cardTerminals.isEmpty()) {
                cardTerminals = new ArrayList();
                return true;
            } else {
                return false;
            }
        } else if (this.isNewTerminalConnected(readedCardTerminals) || this.isOldTerminalDisconnected(readedCardTerminals)) {
            cardTerminals = readedCardTerminals;
            return true;
        } else {
            return false;
        }
    }

    /**
     * True as soon as a read terminal is not in the stored list.
     */
    private boolean isNewTerminalConnected(List<CardTerminal> readedCardTerminals) {
        Iterator terminalIterator = readedCardTerminals.iterator();

        CardTerminal term;
        do {
            if (!terminalIterator.hasNext()) {
                return false;
            }

            term = (CardTerminal)terminalIterator.next();
        } while(cardTerminals.contains(term));

        return true;
    }

    /**
     * True as soon as a stored terminal is missing from the read list.
     */
    private boolean isOldTerminalDisconnected(List<CardTerminal> readedCardTerminals) {
        Iterator terminalIterator = cardTerminals.iterator();

        CardTerminal term;
        do {
            if (!terminalIterator.hasNext()) {
                return false;
            }

            term = (CardTerminal)terminalIterator.next();
        } while(readedCardTerminals.contains(term));

        return true;
    }

    /**
     * Each listener runs on a new thread of its own, so calls are concurrent and in no set order.
     * The LISTENERS lock is held only while those threads are started.
     */
    private void notifyListeners() {
        ReaderEvent event = new ReaderEvent();
        event.setCardTerminals(cardTerminals);
        event.setType(ReaderEvent.ReaderEventType.onChange);
        synchronized(LISTENERS) {
            Iterator listenerIterator = LISTENERS.iterator();

            while(true) {
                if (!listenerIterator.hasNext()) {
                    break;
                }

                final ReaderListener listener = (ReaderListener)listenerIterator.next();
                (new Thread(new Runnable() {
                    public void run() {
                        listener.readerEvent(event);
                    }
                })).start();
            }
        }

    }

    /**
     * No readers available is swallowed. A stopped service clears the SCardUtils list and gets a
     * new default factory for the next poll. Any other cause, or no cause at all, is rethrown.
     */
    private void clearTerminalsIfNeeded(CardException ex) throws Exception {
        if (ex.getCause() != null) {
            if ("SCARD_E_NO_READERS_AVAILABLE".equals(ex.getCause().getMessage())) {
                return;
            }

            if ("SCARD_E_SERVICE_STOPPED".equals(ex.getCause().getMessage())) {
                SCardUtils.clearTerminalsList();
                TERMINAL_FACTORY = TerminalFactory.getDefault();
                return;
            }
        }

        throw ex;
    }

    /**
     * Logs each distinct message, or the class name when the message is null, at most once per 30
     * s. The same error at 0 s, 10 s and 31 s is logged at 0 and at 31, since 31000 - 0 > 30000.
     * The map belongs to the monitor thread and gains an entry for each distinct key.
     */
    private void manageCardExceptionLog(Map<String, Long> exceptions, Throwable t) {
        String key = t.getMessage() == null ? t.getClass().getName() : t.getMessage();
        if (exceptions.containsKey(key)) {
            if (System.currentTimeMillis() - exceptions.get(key) > 30000L) {
                logger.error(t.getMessage(), t);
                exceptions.put(key, System.currentTimeMillis());
            }
        } else {
            logger.error(t.getMessage(), t);
            exceptions.put(key, System.currentTimeMillis());
        }

    }

    /**
     * Does not interrupt the monitor thread; the loop ends on its next check, within about one
     * second. If no monitor exists yet, only running is cleared.
     */
    private void stop() {
        System.out.println("CardMonitor -> stop()");
        running = false;
        if (cardMonitor != null) {
            stop = true;
        }

    }

    /**
     * Null is ignored. The start check runs under the LISTENERS lock, so concurrent calls start
     * only one monitor. The same listener can be added twice and is then called twice per change.
     */
    public void addListener(ReaderListener listener) {
        if (listener != null) {
            synchronized(LISTENERS) {
                LISTENERS.add(listener);

                if (!running) {
                    this.start();
                }
            }

        }
    }

    /**
     * Removes one occurrence. The monitor keeps polling even when no listeners remain.
     */
    public void removeListener(ReaderListener listener) {
        if (listener != null) {
            synchronized(LISTENERS) {
                LISTENERS.remove(listener);
            }

        }
    }
}
