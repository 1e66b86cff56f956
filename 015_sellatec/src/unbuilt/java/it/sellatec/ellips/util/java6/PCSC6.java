package it.sellatec.ellips.util.java6;

import java.util.List;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

/**
 *
 * Questa classe comprende una serie di metodi che usano javax.smartcardio
 * allo scopo di ottenere informazioni utili su lettore/lettori/smartcard/
 * inseriti / identificativi della smartcard ricevuti / metodi per la comunicazione
 * con la carta etc.
 * 
 */
public class PCSC6
{
    
        
    TerminalFactory tf = TerminalFactory.getDefault();
    List terms = null;
    String[] pcscReaders = null;
    
    int slotWithCardPresent = 0;    
    Card card = null;
    CardChannel channel = null;
    CardTerminal cardTerminal = null;
    public boolean exclusive = true;
    
    String osName = null;
    String javaVer = null;
    
    public PCSC6()
    {
        osName = System.getProperty("os.name");
        javaVer = System.getProperty("java.version");
    }
    
    
    public String[] getPcscReaders()
    {
        try
        {
            terms = tf.terminals().list();
            
            if(terms==null || terms.isEmpty() || terms.size()==0) 
            {
                pcscReaders = null;
                trace("No reader found.");
                return null;
            }
            
            pcscReaders = new String[terms.size()];
            
            trace("Found " + terms.size() + " readers.");
            
            for(int i=0; i<terms.size(); i++)
            {
                CardTerminal ct = (CardTerminal) terms.get(i);
                pcscReaders[i] = ct.getName().trim();
                trace("Found reader: " + pcscReaders[i] + "" + i);
            }
            
            return pcscReaders;
        }
        catch(Exception e)
        {
            trace(e);
            return null;
        }
    }
    
    public int getLastSlotWithCardPresent()
    {
        return this.slotWithCardPresent;
    }
    
    /**
     * Torna true se la carta in lettura non è piu presente nel lettore.
     */
    public boolean waitCardRemoveFromReader()
    {
        boolean result = true;
        
        // per MAC / JAVA >= 1.7
        // se non c'è nessuna lettura effettuata, è probabile che il token è stato rimosso.
        if(this.cardTerminal == null) return true;
        
        try
        {
            if(osName.toLowerCase().startsWith("mac os") && javaVer.compareTo("1.7")>=0)
            {
                trace("mac os and java version " + javaVer);
                Thread.sleep(1000);
                // si prova a leggere l'atr della carta.
                // il blocco delle transmit funziona comunque, quindi
                // c'è la possibilita solo che la carta sia nellla coda
                // della transmit e quindi risulterebbe come se "fosse presente"
                // anche quando invece è stata tolta fisicamente.
                byte[] atr = getATR(cardTerminal.connect("*"));
                if(atr !=null && atr.length > 0) result = false;
                else result = true;
            }
            else
            {
                if(cardTerminal.isCardPresent())
                    result = cardTerminal.waitForCardAbsent(500);
                else result = true;
            }
        }
        catch (Exception e)
        {
            trace(e);
        }
        
        return result;
    }
    
    
    public byte[] getATR()
    {
        return waitCardIntoReader(-1, -1);
    }
    
    /**
     * Attende fino a timeout ms che una smartcard sia presente nel lettore n. indicato.
     * @param terminalNumber numero del lettore, -1 per tutti i lettori
     * @param timeout attesa in ms, negativo per non attendere
     * @return l'ATR della carta o null
     */
    public byte[] waitCardIntoReader(int terminalNumber, long timeout)
    {
        byte[] atr = null;
        
        try
        {
            terms = tf.terminals().list();
            
            if(terms==null || terms.isEmpty() || terms.size()==0 || terminalNumber >= terms.size()) 
            {
                trace("No reader found.");
                return null;
            }
            
            if(terminalNumber==-1)
            {
                for(int i=0; i<terms.size(); i++)
                {
                    atr = getATR(i,timeout);
                    if(atr!=null && atr.length >0) return atr;
                }
                return null;
            }
            else
            {
                atr = getATR(terminalNumber,timeout);
            }
        }
        catch(Exception e)
        {
            trace(e);
        }
            
        return atr;
    }
    
    
    /**
     * Torna l'ATR della carta inserita nel lettore o null se non ce una carta inserita.
     * @param terminalNumber numero del lettore
     * @param timeout attesa in ms, negativo per non attendere
     * @return l'ATR della carta o null
     */
    private byte[] getATR(int terminalNumber, long timeout)
    {
        byte[] atr = null;
        
        try
        {
            trace("getting ATR of card in reader n. " + terminalNumber + " ...");
            Card c;

            CardTerminal ct = (CardTerminal) terms.get(terminalNumber);

            // se MAcOs si ignora il metodo waitForCardPresent del CardTerminal, in quanto  
            // il metodo torna subito true (quindi di fatto ignorando la chiamata)
            // NB il metodo isCardPresent del CardTerminal poi torna corttamente
            if(osName.toLowerCase().startsWith("mac os") && javaVer.compareTo("1.7")>=0)
            {
                trace("mac os and java version " + javaVer);
                if(timeout>0) Thread.sleep(timeout);
            }
            else
            {
                boolean isCardPresent = false;
            
                if(timeout>=0)
                    // lo waitForCardPresent blocca il metodo fino a quando
                    // o si aggancia la lettura della carta oppure scade il timeout.
                    // Il timeout è utile per il controllo in polling. Se poi si vuole effetuare
                    // il controllo su una lettura gia andata a buon fine o vedendo se l'utente
                    // ha tolto la carta, allora meglio mettere tiemout = 0 e non si blocca il metodo.
                    // Ricordo comunque che anche mettendo timeout a 0, la lettura inizialmente fallisce
                    // e poi si sblocca in automatico (quindi blocca per > 0 sec il metodo).
                    isCardPresent =ct.waitForCardPresent(timeout);
                else
                    isCardPresent =ct.isCardPresent();
                    
                if(!isCardPresent)
                {
                    trace("card not present in reader " + ct.getName().trim());
                    return null;
                }
            }
            
            // se non si lancia l'errore di cui alla chiamata sopra, probabilmente
            // siamo su win, quindi basta che il metodo isCardPresent sopra dia true
            // per connetterci.
            c = ct.connect("*");

            atr = getATR(c);
            if(atr !=null && atr.length > 0)
            {
                trace("" + byteArrayToHexString(atr));
                trace("reader n. " + terminalNumber);
                trace("reader name: " + ct.getName().trim());

                this.slotWithCardPresent = terminalNumber;
                this.card = c;
                this.cardTerminal = ct;
            }
            else
            {
                trace("no atr from card in reader " + ct.getName().trim());
            }
        }
        catch(Exception e)
        {
            trace(e);
            atr = null;
        }
            
        return atr;    
    }
    
    private byte[] getATR(Card c) throws Exception
    {
        if(c==null) 
        {
            trace("Card is null");
            return null;
        }
        
        ATR atr = c.getATR();
        
        if(atr == null) 
        {
            trace("");
            return null;
        }
        
        byte[] atr_bytes = atr.getBytes();
        
        if(atr_bytes != null && atr_bytes.length>0)
        {
            trace("atr successfully detected"); 
        }
        else
        {
            trace("no atr bytes");
        }
        
        return atr_bytes;
    }
    

    /**
     * Connessione con la smartcard.
     * Prima di chiamare il metodo è necessario che sia stata letta la carta
     * tramite getATR() o waitCardIntoReader(int, long).
     * @throws java.lang.Exception
     */
    public void connect() throws Exception
    {
        if(card == null) throw new Exception("No card inserted.");
        
        trace("APDU communication - exclusive is " + exclusive);
        channel = card.getBasicChannel();
        
        if(exclusive)
        {
            card.beginExclusive();
            trace("APDU communication is exclusive ");
        }
    }
	
    public byte[] sendAPDU(byte[] apdu) throws Exception
    {
        ResponseAPDU r = channel.transmit(new CommandAPDU(apdu));
        return r.getBytes();
    }

    public void disconnect()
    {
        if(card == null) return;
        
        try
        {
            if(exclusive)
            {
                card.endExclusive();
            }

            card.disconnect(false);
        }
        catch (CardException e)
        {
            trace(e);
        }
    }
    
    
    public static byte[] hexStringToByteArray(String s)
    {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++)
        {
            int index = i * 2;
            int v = Integer.parseInt(s.substring(index, index + 2), 16);
            b[i] = (byte) v;
        }
        return b;
    }    
                
    public static String byteArrayToHexString(byte[] b)
    {            
        StringBuffer sb;
        sb = new StringBuffer(b.length * 2);
        for (int i = 0; i < b.length; i++)
        {
                int v = b[i] & 0xff;
                if (v < 16)
                {
                    sb.append('0');
                }
                sb.append(Integer.toHexString(v));
        } 

        return sb.toString().toUpperCase();
    }
    
    private void trace(String debugMsg)
    {
        System.out.println("" + debugMsg);
        System.out.flush();
    }
    
    private void trace(Exception e)
    {
        System.out.print(e);
        System.out.flush();
    }
	
}
