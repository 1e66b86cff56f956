package it.sellatec.dts.draft15_rfc.api.pki;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Trace;
import it.sellatec.ellips.capi.core.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.slf4j.Logger;

/**
 * Frame layout: a 4-byte big-endian length that counts the flag byte plus the data, then one flag
 * byte, then the data. For 10 data bytes the length field is 00 00 00 0B and the frame is 15 bytes
 * long.
 */
public class DTMProtocol {

  private static Logger logger = Trace.getLogger( "Client" );

  private byte flag;
  private byte[] data;

  /**
   * Crea la estructura
   */
  public DTMProtocol() {
  }

  /**
   * Crea la estructura con los datos y la flag. Los datos en formato Derecho
   * (DER)
   * 
   * @param value Datos, no puede ser null.
   * 
   * @exception DTMPException Si los datos son null.
   */
  public DTMProtocol( 
      final byte[] value, 
      final byte flag ) throws DTMPException {
    
    this.flag = flag;
    
    if (value == null) {
      throw new DTMPException( "Expected a value" );
    }
    
    // Copied so that later changes to the caller's array do not alter this PDU.
    data = new byte[value.length];
    System.arraycopy( value, 0, data, 0, value.length );
  }

  
  /**
   * Lee un PDU.
   * 
   * @param conn Conexion. No puede ser null.
   * 
   * @exception IOException En caso de error de I/O.
   * @exception DTMPException En caso de error del protocolo.
   * @exception CapiException En caso de error de la libreria CAPI.
   */
  public void read( final Connection conn ) throws IOException, DTMPException, CapiException {
    // Only the length >= 1 rule applies here. There are no bounds and no flag check.
    readPDU( false, conn, 0, 0, 0 );
  }

  /**
   * Lee un PDU de una trama.
   * 
   * @param conn Conexion. No puede ser null.
   * @param minlen Tamanio minimo del PDU.
   * @param maxlen Tamanio maximo del PDU.
   * @param shutcode Flag para indicar server shutdown.
   * 
   * @exception IOException En caso de error de I/O.
   * @exception DTMPException En caso de error del protocolo.
   * @exception CapiException En caso de error de la libreria CAPI.
   */
  public void readPDUZero(
      final Connection conn, 
      final int minlen, 
      final int maxlen, 
      final int shutcode ) throws IOException, DTMPException, CapiException {

    // minlen and maxlen bound the raw length field, which includes the flag byte. The flag must be
    // 0 or the low byte of shutcode.
    readPDU( true, conn, minlen, maxlen, shutcode );

  }

  /**
   * Devuelve los datos del PDU.
   * 
   * @return Los datos en formato Derecho (DER).
   */
  public byte[] getData() {
    // Needs data set by a read or by the value constructor. After the empty constructor, data is
    // null.
    final byte[] data2 = new byte[data.length];
    System.arraycopy( data, 0, data2, 0, data.length );
    return data2;
  }

  public void setFlag( final byte value ) {
    flag = value;
  }

  public byte getFlag() {
    return flag;
  }
  
  /**
   * Setea los datos del PDU.
   * 
   * @param value Los datos en formato Derecho (DER).
   */
  public void setData( final byte[] value ) {    
    data = new byte[ value.length ];
    System.arraycopy( value, 0, data, 0, value.length );
  }

  /**
   * Devuelve el PDU como trama.
   * 
   * @return PDU.
   */
  public byte[] toByteArray() {
    if (data == null) {
      return null;
    }
    // +1 for the flag byte. For data.length 3 this gives 00 00 00 04, and the frame is 8 bytes.
    final byte[] len = intToByteArray( data.length+1 );
    final byte[] pdu = new byte[5+data.length];
    System.arraycopy( len, 0, pdu, 0, 4 );
    pdu[4] = flag;
    System.arraycopy( data, 0, pdu, 5, data.length );
    return pdu;
  }

  @Override
  public String toString() {
    // Decoded with the platform default charset, so the length prefix and the binary data appear
    // as raw characters.
    return new String( toByteArray() );
  }

  /**
   * Convierte las primeras cuatro posiciones desde un array de byte, a un
   * entero. El primer byte tiene que ser el mas significativo.
   */
  private int byteArrayToInt( final byte[] buf ) {
    if (buf.length != 4) {
      throw new RuntimeException( "strange byte array" );
    }
    int value = 0;
    for (int i = 0; i < buf.length; i++) {
      // The byte is masked with 0xff before shifting so negative bytes do not sign-extend. Bytes
      // 00 00 01 02 give 258. A first byte of 0x80 or more gives a negative int.
      value |= ((int) buf[i] & 0xff) << (3 - i) * 8;
    }
    return value;
  }

  /**
   * Convierte un entero a un array de bytes. El primer byte es el mas
   * significativo.
   */
  private byte[] intToByteArray( int value ) {
    final byte[] byteArr = new byte[4];
    for (int i = byteArr.length - 1; i >= 0; i--) {
      byteArr[i] = (byte) (value & 0xff);
      // The loop fills from the last index, so the most significant byte ends up first. 258
      // becomes 00 00 01 02.
      value >>>= 8; // pasa al siguiente byte
    }
    return byteArr;
  }

  private void readPDU( 
      final boolean iszero,
      final Connection conn, 
      final int minlen, 
      final int maxlen, 
      final int shutcode ) throws IOException, DTMPException, CapiException {

    // leo la longitud
    final byte[] len = new byte[4];
    for (int i = 0; i < len.length; i++) {
      len[i] = conn.read();
    }
    int toRead = byteArrayToInt( len );

    logger.debug( "toRead= " + toRead );

    if (iszero) {
      // The bounds apply to the length before it is decremented for the flag.
      if (toRead < minlen) {
        throw new DTMPException( "PKI length:" + toRead + " less than " + minlen );
      }
      if (toRead > maxlen) {
        throw new DTMPException( "PKI length:" + toRead + " greater than " + maxlen );
      }
    }
    // The length must at least cover the flag byte. This also rejects negative values from a high
    // first byte.
    if (toRead < 1) {
      throw new DTMPException( "PKI length invalid:" + toRead );
    }
    // leo la flag
    flag = conn.read();
    toRead--;

    logger.debug( "flag=" + flag + " toRead= " + toRead );

    // shutcode is compared by its low byte, because flag is a signed byte. For example, shutcode
    // 0xFF matches flag -1.
    if ( iszero && flag != 0x00 && flag != (byte) shutcode) {
      throw new DTMPException( "PKI flag invalid:" + flag );
    }
    // leo los datos
    final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    // Blocks until every byte arrives. An early end of stream surfaces as an IOException from
    // Connection.read.
    for (int i = 0; i < toRead; i++) {
      buffer.write( conn.read() );
    }
    data = buffer.toByteArray();

    if (logger.isDebugEnabled()) {
      String fn = "./readpdudata.der";
      logger.debug( "saving to file " + fn );
      Util.saveToFile( data, fn );

      fn = "./alldata.der";
      logger.debug( "saving to file " + fn );
      // alldata.der holds the whole frame as received, rebuilt from len, flag and data.
      final byte[] all = new byte[ data.length + 4 + 1 ];
      System.arraycopy( len, 0, all, 0, 4 );
      all[4] = flag;
      System.arraycopy( data, 0, all, 5, data.length );
      Util.saveToFile( all, fn );
    }

  }

}
