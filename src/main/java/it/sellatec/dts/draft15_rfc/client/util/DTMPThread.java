package it.sellatec.dts.draft15_rfc.client.util;

import it.sellatec.dts.draft15_rfc.api.pki.Connection;
import it.sellatec.dts.draft15_rfc.api.pki.DTMPException;
import it.sellatec.dts.draft15_rfc.api.pki.DTMProtocol;
import it.sellatec.ellips.capi.core.CapiException;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;

/**
 * A thread that executes a DTMP transaction, thus allowing asynchronous execution
 * with respect to the main program execution.
 */
public class DTMPThread extends Thread {

    /* debug flag */
    private boolean dbg = false;

    /*-----------------------*
    |  Instance attributes   |
    *-----------------------*/

    /** The address of the server where we connect to */
    private String serverAddr;

    /** The port of the server where we connect to */
    private int serverPort;

    /** The data to be processed by the server */
    private byte[] dataIn = null;

    /** The data returned by the server */
    private byte[] dataOut = null;

    /** The flag resulting from the DTMP protocol */
    private byte flag;

    /** The possible IOException occurred during this operation */
    private IOException ioExc = null;

    /** The possible DTMPException occurred during this operation */
    private DTMPException dtmpExc = null;

    /** The possible CapiException occurred during this operation */
    private CapiException capiExc = null;

    /**
     * Constructs a new DTMPThread class.
     *
     * @param serverAddr    the address of the server where we connect to
     * @param serverPort    the port of the server where we connect to
     * @param data          the data to be processed by the server
     * @param dbg           true when debug activated
     */
    public DTMPThread(String serverAddr, int serverPort, byte data[]) {
        this(serverAddr, serverPort, data, false);
    }

    public DTMPThread(String serverAddr, int serverPort, byte data[], boolean dbg) {
        this.serverAddr = serverAddr;
        this.serverPort = serverPort;
        setData(data);
        // A thread still blocked on the server does not keep the JVM alive. This must be set here,
        // before start(), because setDaemon rejects a running thread.
        setDaemon(true);
        this.dbg = dbg;
    }

    /**
     * Sets the data.
     *
     * @param data      the data to be processed by the server.
     */
    public void setData(byte[] data) {
        // The reference is stored as is and read once when run() begins, so setting it later does
        // not change a request already being sent.
        dataIn = data;
    }

    /**
     * Main execution body of the thread.
     */
    public void run() {
        // Transaction failures are stored in fields rather than thrown; only an IOException from
        // closing the connection arrives here.
        try {
            dtmpOperation(dataIn);
        } catch (IOException e) {
            // errors raised while closing the connection are ignored
        }
    }

    /**
     * Executes the DTMP operation.
     *
     * @param data      the data to be processed by the server
     * @throws IOException if a communication problem occurs
     */
    private void dtmpOperation(byte data[]) throws IOException {
        // Stays null if the Connection constructor fails, so finally closes only a connection that
        // was actually opened.
        Connection connection = null;
        try {
            // create the connection where to write the operation request
            connection = new Connection(serverAddr, serverPort);

            // create the DTMP object to send to the server
            DTMProtocol message = new DTMProtocol(data, (byte) 0);

            // write request
            connection.write(message.toByteArray(), true);

            // read response message
            message.read(connection);

            // get the flag
            flag = message.getFlag();

            // get returned data
            dataOut = message.getData();

            // check the result: flag 6 marks an error message
            if (flag == 6) {
                // we received an error message
                throw new DTMPException(new String(dataOut));
            }

        } catch (ConnectException ce) {
            // server connect refused
            ioExc = new IOException("Connection refused: "+serverAddr+":"+serverPort);
        } catch (SocketException se) {
            // server connect refused
            ioExc = new IOException("Connection refused: "+serverAddr+":"+serverPort);
        } catch (IOException ioe) {
            // Each failure is kept for getData to rethrow on the caller's thread. Only one catch
            // runs, so at most one of the three fields is set.
            ioExc = ioe;
        } catch (DTMPException de) {
            dtmpExc = de;
        } catch (CapiException ce) {
            capiExc = ce;
        } finally {
            // An IOException from close leaves this method and is dropped in run().
            if (connection != null)
                connection.close();
        }
    }

    /**
     * Returns the data resulting from the DTMP operation.
     *
     * @return      the data produced by the server
     *
     * @throws IOException    if a communication problem occurs
     * @throws DTMPException  if a server DTMP error is received
     * @throws CapiException  if a server CAPI error is received
     */
    public byte[] getData() throws DTMPException, IOException, CapiException {
        // check eventual exceptions
        if (ioExc != null)
            throw ioExc;
        // Call only after join(): these are plain fields, and before run() ends dataOut may still
        // be null. Failures are rethrown in the order IO, DTMP, CAPI.
        if (dtmpExc != null)
            throw dtmpExc;
        if (capiExc != null)
            throw capiExc;

        // return the data
        return dataOut;
    }
}
