/*
 * Reads the ATR (answer-to-reset) of smart cards through javax.smartcardio, either for every
 * terminal or for the terminal whose name matches a given fragment. Both variants list the
 * terminals of the default TerminalFactory, connect to each with any protocol, hex-encode the ATR
 * in lower case and disconnect without resetting the card. When listing terminals fails, the list
 * variant calls clearTerminalsList to replace the JDK's internal PC/SC context and cached
 * terminals by reflection, then calls itself again. The static counter s_NumberOfTries bounds
 * these retries. Per-terminal errors are only logged, so callers get partial or empty results
 * rather than exceptions.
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

public class SCardUtils {

    /**
     * Retry budget shared by every call of retrieveATR(); it is consumed by the post-decrement
     * test in the recovery path and reset to 1 once that path ends.
     */
    private static int s_NumberOfTries = 1;
    private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    /**
     * Returns one ATR per terminal that holds a readable card, in list order, or an empty list
     * when there is none or listing keeps failing.
     */
    public static List<ATR> retrieveATR(){
    	logger.info("SCardUtils16.retrieveATR() start");

        List<ATR> atrs = new LinkedList<ATR>();
        
        try {
            TerminalFactory tf = TerminalFactory.getDefault();

            List<CardTerminal> terminals = tf.terminals().list();
            logger.info("Numero di terminali trovati: {}", terminals.size());
            Card c;
            for (CardTerminal terminal : terminals) {
            	logger.info("  Terminal [{}]:", terminal.getName());
                // Reset on each pass so the finally block disconnects only a card opened for this
                // terminal.
                c = null;
                try {
                    // "*" accepts any protocol; an empty reader throws CardNotPresentException,
                    // which only logs and moves on to the next terminal.
                    c = terminal.connect("*");
                    logger.info("    connected", terminal.getName() );

                    String str_ATR = Hex.getHex(c.getATR().getBytes());
                    logger.info("    returns ATR = {}", str_ATR);
                    atrs.add(new ATR(terminal.getName(), str_ATR.toLowerCase()));
                } 
                catch (CardNotPresentException e) {
                    logger.error("    no card is present");
                }
                catch (CardException e) {
                    logger.error("    not connected", e );
                }
                catch (Exception e) {
                    logger.error(e.getMessage(), e);   
                }
                finally{
                	// Runs even if reading the ATR failed; false leaves the card without a reset
                	// on disconnect.
                	if(c != null) c.disconnect(false);
                } 
            }            
        }
        catch (CardException e) {
            // Only the terminals().list() call can land here, because every per-terminal exception
            // is caught inside the loop.
            logger.error(e.getMessage(), e);
            try {
                clearTerminalsList();
                // With the counter at 1, the first failure tests 1 >= 0 and retries, the second
                // tests 0 >= 0 and retries, and the third tests -1 >= 0 and stops, so listing is
                // attempted at most three times.
                if (s_NumberOfTries-- >= 0) atrs = retrieveATR();
            } 
            catch (Exception e1) {
                // Also catches reflection failures thrown by clearTerminalsList, leaving atrs as
                // the empty list.
                logger.error(e1.getMessage(), e1);
            }
            finally{
            	// Each nested call restores the counter on its way out, so the next top-level call
            	// again gets the full budget.
            	s_NumberOfTries = 1;
            }            
        }
        
        logger.info("SCardUtils16.retrieveATR() end");
        return atrs;
    }
    
    /**
     * Replaces the static PC/SC context of sun.security.smartcardio.PCSCTerminals and empties its
     * terminal cache so the next list() queries readers afresh; any missing class or member, or
     * refused access, propagates as an exception.
     */
    public static void clearTerminalsList() throws Exception {

    	logger.debug("clear the terminals in cache");
    	
        logger.info("clearTerminalsList() start");
        
        Class<?> classPCSCTerminals = Class.forName("sun.security.smartcardio.PCSCTerminals");
        Field fieldContextId = classPCSCTerminals.getDeclaredField("contextId");
        fieldContextId.setAccessible(true);

        // contextId is static, so the Class object passed as the target is ignored.
        long contextId = fieldContextId.getLong(classPCSCTerminals);

        // A zero context leaves everything unchanged.
        if (contextId != 0) {
        	Class<?> classPCSC = Class.forName("sun.security.smartcardio.PCSC");
            Method methodSCardEstablishContext = classPCSC.getDeclaredMethod("SCardEstablishContext", new Class<?>[] { int.class });
            methodSCardEstablishContext.setAccessible(true);
            Field fieldSCARD_SCOPE_USER = classPCSC.getDeclaredField("SCARD_SCOPE_USER");
            fieldSCARD_SCOPE_USER.setAccessible(true);
            // Opens a new user-scope context through the native SCardEstablishContext and stores
            // the returned handle back into contextId.
            fieldContextId.setLong(classPCSCTerminals, (Long) methodSCardEstablishContext.invoke(classPCSC, new Object[] { fieldSCARD_SCOPE_USER.getInt(classPCSC) }));

            TerminalFactory factory = TerminalFactory.getDefault();
            CardTerminals cardTerminals = factory.terminals();
 
            Field fieldTerminals = classPCSCTerminals.getDeclaredField("terminals");
            fieldTerminals.setAccessible(true);

            Class<?> classMap = Class.forName("java.util.Map");
            Method methodClear = classMap.getDeclaredMethod("clear");
            // Map.clear is invoked reflectively on the terminals field read from the current
            // CardTerminals instance.
            methodClear.invoke(fieldTerminals.get(cardTerminals));
        }

        logger.info("clearTerminalsList() end");
    }
    
    /**
     * Unlike the list variant, this makes no retry and never clears the terminal cache.
     */
    public static ATR retrieveATR(String terminalName) {
    	// Returned unchanged when no terminal matches or no matching card can be read.
    	ATR atr = new ATR("", "");
    	
      try {
          TerminalFactory tf = TerminalFactory.getDefault();

          List<CardTerminal> terminals = tf.terminals().list();
          logger.info("Numero di terminali trovati: {}", terminals.size());
          Card c;
          for (CardTerminal terminal : terminals) {
        	  logger.info("Lettura terminale [{}]", terminal.getName() );
              c = null;
              try {
            	  // Case-insensitive substring match on the trimmed argument: " usb " matches
            	  // "Generic USB Reader 0". If several match, the last readable one wins; a null
            	  // name throws inside this try and is only logged.
            	  if(terminal.getName().toUpperCase().contains(terminalName.trim().toUpperCase())) {
	                  c = terminal.connect("*");
	                  logger.info("Terminale [{}] connesso", terminal.getName() );
	
	                  String str_ATR = Hex.getHex(c.getATR().getBytes());
	                  logger.info("Trovato ATR = {}", str_ATR);
	                  atr = new ATR(terminal.getName(), str_ATR.toLowerCase());
              	}
              } 
              catch (CardNotPresentException e) {
                  logger.error("Nessuna carta presente");
              }
              catch (CardException e) {
            	  logger.error("Terminale [" + terminal.getName() + "] non connesso", e );
              }
              catch (Exception e) {
            	  logger.error(e.getMessage(), e);   
              }
              finally{
              	if(c != null) c.disconnect(false);
              } 
          }            
      }
      catch (CardException e) {
    	  logger.error(e.getMessage(), e);
      }
      
      return atr;    	
    }
}
