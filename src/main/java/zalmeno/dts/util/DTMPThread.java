package zalmeno.dts.util;

import it.sellatec.ellips.capi.core.CapiException;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;

/**
 * thread che non fa nient'altro che assolvere ad un servizio DTMP, attivato da una 
 * DTMProtocol
 */
public class DTMPThread extends Thread {

    private String serverAddr;
    private int serverPort;
    private byte[] dataIn = null;
    private byte[] dataOut = null;
    private byte flag;

    //campi per l'eccezione, presente solo in presenza di errori
    private IOException ioExc = null;
    private DTMPException dtmpExc = null;
    private CapiException capiExc = null;


   /**
     * costruttore
     * @param serverAddr indirizzo del server
     * @param serverPort porta del server
     * @param dataIn ticket TS in formato binario PKCS#7
     */
    public DTMPThread(String serverAddr, int serverPort, byte[] dataIn) {
        this.serverAddr = serverAddr;
        this.serverPort = serverPort;
        setData(dataIn);
        setDaemon(true);
    }

    /**
     * imposta il ticket TS in formato binario PKCS#7
     * @param dataIn 
     */
    public void setData(byte[] dataIn) {
        this.dataIn = dataIn;
    }

    /**
     * usato per ridefinire il comportamento del thread
     */
    public void run() {
        try {
            dtmpOperation(dataIn);
        } catch(IOException e){}
    }

    private void dtmpOperation(byte[] tsReq) throws IOException {
        Connection conn = null;
        try {
            conn = new Connection(serverAddr, serverPort);

            DTMProtocol p = new DTMProtocol(tsReq, (byte)0);
            byte[] out = p.toByteArray();
            conn.write(out,true);

            p.read(conn);

            this.flag = p.getFlag();
            this.dataOut = p.getData();

            // case 6: data contains the error message
            if (flag == 6) {
                throw new DTMPException(new String(dataOut));
            }

        } catch (ConnectException e) {
        	ioExc = new IOException("Connection refused: "+serverAddr+":"+serverPort);

        } catch(SocketException e){
        	ioExc = new IOException("Connection refused: "+serverAddr+":"+serverPort);
        
        }catch (IOException e) {
        	ioExc = e;
        	
        }catch (DTMPException e){
        	dtmpExc = e;

        }catch (CapiException e){
        	capiExc = e;
        
        } finally {
            if (conn !=  null)
                conn.close();
        }
    }


    /**
     * restituisce l'output dell'operazioneDTMP<br>
     * La valorizzazione di questo attributo e` demandata all'implementazione
     * di dtmpOperation(). L'operazione di get bloccante, cioe` si assume che
     * il chiamante invochi questo metodo dopo aver chiamato Thread.join()
     * @throw DTMPException errore restituito dal server DTM
     * @throw IOException errore di comunicazione con il server DTM
     * @throw CapiException altro tipo di errore
     * @return ticket TS in formato binario PKCS#7
     */
    public byte[] getData() throws DTMPException, IOException, CapiException {

    	if (ioExc != null)
    		throw ioExc;
    	else if (dtmpExc != null)
    		throw dtmpExc;
    	else if (capiExc != null)
    		throw capiExc;
    	
        return dataOut;
    }
    
}
