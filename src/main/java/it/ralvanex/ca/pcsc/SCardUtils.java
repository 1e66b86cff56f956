/*
 * Reads the answer-to-reset bytes of cards in the PC/SC readers listed by the default
 * javax.smartcardio TerminalFactory and returns them as lowercase hex in ATR objects tagged with
 * the reader name. The all-readers variant connects to each terminal in turn. When a CardException
 * escapes its loop, from list() or from a disconnect, it resets the internal PC/SC context and
 * terminal cache by reflection through clearTerminalsList and calls itself again, bounded by the
 * static recursion counter. The single-reader variant filters by name and never retries. Each
 * opened card is disconnected in a finally block without reset.
 */
package it.ralvanex.ca.pcsc;

import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.util.ATR;
import it.sellatec.vol.utils.Constants;
import it.ralvanex.ca.utils.Hex;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

import org.slf4j.Logger;

/**
 * Classe di utilit&agrave; per le smartcard
 */
public class SCardUtils {

  /**
   * Retry budget shared by every call of retrieveATR(). Traced with list() failing each time: 1
   * becomes 0 and a retry runs, 0 becomes -1 and a second retry runs, then -1 fails the >= 0 test.
   * So at most three attempts are made before an empty list returns, and each failing level's
   * finally puts the counter back to 1.
   */
  private static int recursion = 1;

  private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

  /**
   * Crea la lista degli ATR trovati cercando nei lettori
   * 
   */
  public static List<ATR> retrieveATR() {
    logger.info("SCardUtils16.retrieveATR() start");

    List<ATR> atrList = new LinkedList<ATR>();

    try {
      TerminalFactory factory = TerminalFactory.getDefault();

      List<CardTerminal> lstTerminalList = factory.terminals().list();
      logger.info("Numero di terminali trovati: {}", lstTerminalList.size());
      for (CardTerminal objTerm : lstTerminalList) {
        logger.info("  Terminal [{}]:", objTerm.getName());
        Card card = null;
        try {
          card = objTerm.connect("*");
          logger.info("    connected", objTerm.getName());

          // *****************************************************
          // Controlla l'ATR della carta
          // *****************************************************
          String strTemp = Hex.getHex(card.getATR().getBytes());
          logger.info("    returns ATR = {}", strTemp);

          atrList.add(new ATR(objTerm.getName(), strTemp.toLowerCase()));
        } catch (CardNotPresentException ex0) {
          logger.error("    no card is present");
        } catch (CardException ex1) {
          logger.error("    not connected", ex1);
        } catch (Exception ex) {
          logger.error(ex.getMessage(), ex);
        } finally {
          // A CardException from this disconnect is not caught by the handlers above, so it
          // reaches the outer catch and triggers the cache reset and retry.
          if (card != null)
            card.disconnect(false);
        }
      }
    } catch (CardException ex) {
      logger.error(ex.getMessage(), ex);
      try {

        // ************************************************
        // svuota la cache dei terminali e riprova
        // ************************************************
        clearTerminalsList();
        // Reached only if clearTerminalsList returned normally; if it throws, nothing is retried.
        // On a retry, the recursive result replaces atrList, dropping entries gathered before the
        // failure.
        if (recursion-- >= 0)
          atrList = retrieveATR();
      } catch (Exception ex1) {
        logger.error(ex1.getMessage(), ex1);
      } finally {
        recursion = 1;
      }
    }

    logger.info("SCardUtils16.retrieveATR() end");
    return atrList;
  }


  /**
   * Cancella la lista (cache) dei terminali presenti nel sistema.
   * <p>
   * Necessario per rileggere lo stato attuale.
   * 
   * @throws Exception
   *           errore nell'interfaccia reflection
   */
  public static void clearTerminalsList() throws Exception {
    logger.debug("clear the terminals in cache");
    logger.info("clearTerminalsList() start");
    // Reads contextId with the Class object as target, which works only for a static field; a zero
    // handle means no context is held, and the method then does nothing. A missing class, field or
    // method surfaces as a reflection exception to the caller.
    Class pcscterminal = Class.forName("sun.security.smartcardio.PCSCTerminals");
    Field contextId = pcscterminal.getDeclaredField("contextId");
    contextId.setAccessible(true);
    if (contextId.getLong(pcscterminal) != 0L) {
      Class pcsc = Class.forName("sun.security.smartcardio.PCSC");
      Method SCardEstablishContext = pcsc.getDeclaredMethod("SCardEstablishContext", new Class[]{Integer.TYPE});
      SCardEstablishContext.setAccessible(true);

      Field SCARD_SCOPE_USER = pcsc.getDeclaredField("SCARD_SCOPE_USER");
      SCARD_SCOPE_USER.setAccessible(true);

      long newId = ((Long) SCardEstablishContext.invoke(pcsc, new Object[]{Integer.valueOf(SCARD_SCOPE_USER.getInt(pcsc))})).longValue();
      contextId.setLong(pcscterminal, newId);

      // Empties the map in PCSCTerminals' terminals field through Map.clear, so the next list()
      // builds terminal objects anew against the new context.
      TerminalFactory factory = TerminalFactory.getDefault();
      CardTerminals terminals = factory.terminals();
      Field fieldTerminals = pcscterminal.getDeclaredField("terminals");
      fieldTerminals.setAccessible(true);
      Class classMap = Class.forName("java.util.Map");
      Method clearMap = classMap.getDeclaredMethod("clear", new Class[]{});
      clearMap.invoke(fieldTerminals.get(terminals), new Object[]{});
    }
    logger.info("clearTerminalsList() end");
  }


  /**
   * Restituisce l'ATR della carta presente nel lettore indicato
   * 
   * @param lettore
   *          (parte del) nome del lettore da cercare
   */
  public static ATR retrieveATR(String lettore) {
    ATR objAtr = new ATR("", "");
    try {
      TerminalFactory factory = TerminalFactory.getDefault();

      List<CardTerminal> lstTerminalList = factory.terminals().list();
      logger.info("Numero di terminali trovati: {}", lstTerminalList.size());

      for (CardTerminal objTerm : lstTerminalList) {
        logger.info("Lettura terminale [{}]", objTerm.getName());

        Card card = null;
        try {
          // Case-insensitive substring match on the trimmed argument, e.g. " generic " matches
          // "Generic Reader 0"; a blank argument matches every reader, and a null one throws here
          // and is logged per reader.
          if (objTerm.getName().toUpperCase().contains(lettore.trim().toUpperCase())) {
            card = objTerm.connect("*");
            logger.info("Terminale [{}] connesso", objTerm.getName());

            // *****************************************************
            // Controlla l'ATR della carta
            // *****************************************************
            String strTemp = Hex.getHex(card.getATR().getBytes());
            logger.info("Trovato ATR = {}", strTemp);

            // Overwrites earlier matches, so with several matching readers holding cards the last
            // in list order wins; with none, the empty ATR("", "") is returned.
            objAtr = new ATR(objTerm.getName(), strTemp.toLowerCase());
          }
        } catch (CardNotPresentException ex0) {
          logger.error("Nessuna carta presente");
        } catch (CardException ex1) {
          logger.error("Terminale [" + objTerm.getName() + "] non connesso", ex1);
        } catch (Exception ex) {
          logger.error(ex.getMessage(), ex);
        } finally {
          if (card != null)
            card.disconnect(false);
        }
      }
    } catch (CardException ex) {
      logger.error(ex.getMessage(), ex);
    }

    return objAtr;
  }
}
