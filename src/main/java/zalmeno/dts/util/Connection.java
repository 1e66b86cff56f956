package zalmeno.dts.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Implementa la gestione basilare della connessione
 */
public class Connection {

    /**
     * porta di default del server
     */
    public static final int DEFAULT_PORT = 23;

    /**
     * costruttore.
     * Apre la connessione sulla porta di default del server
     * @param host hostname del server
     * @throws IOException 
     */
    public Connection(String host) throws IOException {
        this(host, DEFAULT_PORT);
    }

    /**
     * costruttore.
     * Apre la connessione sulla porta specificata
     * @param host hostname del server
     * @param port porta
     * @throws IOException 
     */
    public Connection(String host, int port) throws IOException {
        this(new Socket(host, port));
    }

    /**
     * costruttore.
     * Inizializza gli stream
     * @param sock socket
     * @throws IOException 
     */
    public Connection(Socket sock) throws IOException {
        this.sock = sock;
        inStream = sock.getInputStream();
        outStream = sock.getOutputStream();
    }

    /**
     * legge un byte dallo stream
     * @return byte
     * @throws IOException 
     */
    public byte read() throws IOException {
        int c;
        c = inStream.read();
        if ( c == -1 )
            throw new IOException("EOF reached.");
        if ( c >= 0 && c<=255 )
            return (byte)c;
        throw new IOException("Expected byte value; read "+ c);
    }

    /**
     * scrive un array di byte sullo stream
     * @param msg array di byte
     * @throws IOException 
     */
    public void write(byte[] msg) throws IOException {
        write(msg, false);
    }
    
	public void write(byte[] msg, boolean flush) throws IOException {
		outStream.write(msg);
		if(flush)
			outStream.flush();
	}

    /**
     * chiude gli stream e la connessione
     * @throws IOException 
     */
    public void close() throws IOException {
        inStream.close();
        outStream.close();
        sock.close();
    }

  

    private Socket sock = null;

    private InputStream inStream = null;

    private OutputStream outStream = null;

}
