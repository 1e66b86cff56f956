package it.sellatec.dts.draft15_rfc.api.pki;

import it.sellatec.ellips.capi.CapiException;
import it.sellatec.ellips.capi.Trace;
import it.sellatec.ellips.capi.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class DTMProtocol
{

   /** generic data of the TSServer                                                               */
    private byte[]       data;

   /** PDU's flag                                                                                 */
    private byte         flag;

// *********************************************************************************************

   /** enable debugging                                                                           */
    private static boolean debugFlag = false;

// *********************************************************************************************
// *                         public
// *********************************************************************************************

    /**
     * Construct & empty DTMProtocol object.
     */

    public DTMProtocol()
    {
    }

// *********************************************************************************************

    /**
     * Construct a DTMProtocol object with a copy of the given input data.
     *
     * @param payload the pdu payload.
     * @param flag the pdu flag
     * @see <a href="#toByteArray"/>toByteArray
     * @see <a href="#toString"/>toString
     * @exception DTMPException if the payload is null.
     */

        public DTMProtocol(byte[] payload, byte flag) throws DTMPException
        {
            this.flag = flag;
            if( payload==null ) throw new DTMPException("Expected a value");
            data= new byte[payload.length];
            System.arraycopy(payload,0,data,0,payload.length);
        }

// *********************************************************************************************

    /**
     * Read a PDU from the connection without checking length and flag.
     * Discard the PDU header and set data & flag attributes of the object.
     *
     * @param c the PKI connection.
     * @see <a href="#readPDUZero"/>readPDUZero
     * @exception DTMPException
     */


    public void read( Connection c ) throws IOException, DTMPException, CapiException
    {
        readPDU(false,c,0,0,0);
    }

// *********************************************************************************************

    /**
     * Read a PKI PDU from the connection, checks the length and the flag.
     * Discard the PDU header and set data & flag attributes of the object.
     *
     * @param c the PKI connection.
     * @param minLen minimum length allowed.
     * @param maxLen maximum length allowed.
     * @param flag the PDU flag allowed besides 0.
     * @see <a href="#read"/>read
     * @exception DTMPException
     */

    public void readPDUZero( Connection c, int minLen, int maxLen, int flag ) throws IOException, DTMPException, CapiException
    {
        readPDU(true,c,minLen,maxLen,flag);
    }

// *********************************************************************************************

    /**
     * Get the data input string.
     * @return byte array containing  the DER encoding
     */


    public byte[] getData()
    {
        return data;
    }

// *********************************************************************************************

    /**
     * Set the flag input string.
     * @param b  the requested flag
     */

    public void setFlag( byte b )
    {
        flag=b;
    }

// *********************************************************************************************

    /**
     * Get the flag input string.
     * @return the flag.
     */

    public byte getFlag()
    {
        return flag;
    }

// *********************************************************************************************

    /**
     * Set the data to a copy of the given bytes.
     * @param b  the new data
     */

    public void setData( byte[] b )
    {
        data= new byte[b.length];
        System.arraycopy(b,0,data,0,b.length);
    }

// *********************************************************************************************

   /**
     * Encode the data field as a DTMP PDU: 4-byte length, flag, payload.
     *
     * @return a DTMP PDU (byte array)
     */

    public byte[] toByteArray()
    {
        if( data==null ) return null;

   // LOGICAL LENGTH OF THE PAYLOAD

        byte[] len = intToByteArray(data.length+1);

        byte[] _data = new byte[data.length+5];
        System.arraycopy( len, 0, _data, 0, 4);
        _data[4]=flag;
        System.arraycopy( data, 0, _data, 5, data.length);
        return _data;
    }

// *********************************************************************************************

   /**
     * Generate the String from the byte array.
     *
     * @return a DTMP PDU (string)
     */

    public String toString()
    {
        return new String(toByteArray());
    }

// *********************************************************************************************
// *                         private
// *********************************************************************************************

    /** convert a byte array to the corresponding int */

    private int byteArrayToInt( byte[] a )
    {
        if( a.length!=4 ) throw new RuntimeException("strange byte array");

        int result=0;
        for( int i=0; i<a.length; i++ ) { result|=((a[i] & 0xff) << 8*(4-(i+1)) ); }
        return result;
    }

// *********************************************************************************************

    /** convert int to byte array */

    private byte[] intToByteArray( int v )
    {
        byte[] result = new byte[4];
        for( int i=result.length-1; i>=0; i-- ) { result[i]=(byte)(v & 0xff); v>>>= 8; }
        return result;
    }

// *********************************************************************************************

    /**
     * Read a PDU from the connection.
     * Discard the PDU header and set data & flag attributes of the object.
     * @param check if true, flag and and length will be checked.
     * @param c the PKI connection.
     * @param minLen minimum length allowed.
     * @param maxLen maximum length allowed.
     * @param _flag the PDU flag allowed besides 0.
     * @see <a href="#read"/>read
     * @see <a href="#readPDUZero"/>readPDUZero
     * @exception DTMPException
     */


    private void readPDU( boolean check, Connection c, int minLen, int maxLen, int _flag ) throws IOException, DTMPException, CapiException
    {

   // GET THE LENGTH

      int toRead=0;
      byte[] b=new byte[4];
      for( int i=0; i<b.length; i++ ) b[i]=c.read();
      toRead = byteArrayToInt(b);
      if(debugFlag) print("toRead= "+toRead);

      if (toRead<1) throw new DTMPException("PKI length:" +toRead +" invalid");

   // CHECK THE LENGTH RANGE

      if (check)
      {
        if (toRead<minLen) throw new DTMPException("PKI length:" +toRead +" less than " +minLen);
        if (toRead>maxLen) throw new DTMPException("PKI length:" +toRead +" greater than " +maxLen);
      }

    // GET THE FLAG

      flag=(byte)c.read();
      toRead--;
      if(debugFlag) print("flag="+flag+" toRead= "+toRead);

    // CHECK IF FLAG IS VALID

      if (check && flag!=0 && flag!=(byte)_flag) throw new DTMPException("PKI flag invalid:" +flag);

        ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.min(toRead, 8192));
        for( int i=0; i<toRead; i++ ) buf.write(c.read());
        data=buf.toByteArray();

        if(debugFlag)
        {
         // SAVE DATA TO FILE (FOR DEBUG)
            String filename = "./readpdudata.der";
            print("saving to file " +filename);
            Util.saveToFile(data, filename);


            filename = "./alldata.der";
            print("saving to file " +filename);

            byte[] alldata = new byte[data.length+4+1];
            System.arraycopy(b, 0, alldata, 0, 4);
            alldata[4] = flag;
            System.arraycopy(data, 0, alldata, 5, data.length);
            Util.saveToFile(alldata, filename);
      }

    }

// *********************************************************************************************

    /** enable debugging                                                                          */

    public static void setDebug(boolean debug)
    {
      debugFlag = debug;
    }

// *********************************************************************************************
// *                     private
// *********************************************************************************************

    /** print utility				                                                              */

    private void print(String str)
    {
      Trace.print("DTMProtocol: "+str);
    }

// *********************************************************************************************

}
