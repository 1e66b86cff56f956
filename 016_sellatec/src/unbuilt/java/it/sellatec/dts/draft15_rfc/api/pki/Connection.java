package it.sellatec.dts.draft15_rfc.api.pki;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

    /**
        wrap socket

     */


public class Connection
{

    /** Constant for the default port              */
    public static final int 		   DEFAULT_PORT         = 23;

    /** socket used                                */
    private Socket	               sock                 = null;

    /** input stream                               */
    private InputStream            inStream             = null;

    /** output stream                              */
    private OutputStream           outStream            = null;

// *********************************************************************************************
// *                         public
// *********************************************************************************************

    /**
     * Construct a Connection object whith the default port.
     *
     * @param ip host IP
     *
     */

    public Connection(String ip) throws IOException
    {
        this(ip, DEFAULT_PORT);
    }

// *********************************************************************************************

    /**
     * Construct a Connection object.
     *
     * @param ip host IP
     * @param port host port
     *
     */

    public Connection(String ip, int port) throws IOException
    {
        this(new Socket(ip, port));
    }

// *********************************************************************************************

    /**
        Opens a Connection on the specified Socket.

        @param s specified socket
     */

    public Connection(Socket s) throws IOException
    {
        sock	 = s;
        inStream  = s.getInputStream();
        outStream = s.getOutputStream();
    }

// *********************************************************************************************

    /**
     * Read a byte object.
     * @return a byte
     * @throws IOException if EOF or byte value is invalid
     */

    public byte read() throws IOException
    {
        int b = inStream.read();
        if (b==-1) throw new IOException("EOF reached.");
        if ((b<0)||(b>255)) throw new IOException("Expected byte value; read " +b);
        else return (byte)b;
    }

// *********************************************************************************************

    /**
     * Write the bytes of a bytes array.
     * @param	bs	the byte array
     * @throws java.io.IOException
     */

    public void write(byte[] bs) throws IOException
    {
        write(bs, false);
    }

// *********************************************************************************************

    /**
     * Write the bytes of a bytes array.
     * @param	bs	the byte array
     * @param	flush flush stream
     * @throws java.io.IOException
     */

    public void write(byte[] bs, boolean flush) throws IOException
    {
        outStream.write(bs);
        if (flush) outStream.flush();
    }

// *********************************************************************************************

    /**
     * close the streams.
     * @throws java.io.IOException
     */

    public void close() throws IOException
    {
        inStream.close();
        outStream.close();
        sock.close();
    }

}
