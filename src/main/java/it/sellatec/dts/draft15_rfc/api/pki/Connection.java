package it.sellatec.dts.draft15_rfc.api.pki;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Esta clase implementa una conexion cliente TCP para transmitir datos
 * binarios.
 */
public class Connection {

  public static final int DEFAULT_PORT = 23;

  private Socket sock = null;
  private InputStream inStream = null;
  private OutputStream outStream = null;

  public Connection( final String host ) throws IOException {
    this( host, DEFAULT_PORT );
  }

  public Connection( final String host, final int port ) throws IOException {
    this( new Socket( host, port ) );
  }

  /**
   * The streams are taken once here, so this object stays bound to this socket for its whole life.
   */
  public Connection( final Socket sock ) throws IOException {
    this.sock = sock;
    inStream = sock.getInputStream();
    outStream = sock.getOutputStream();
  }

  /**
   * Lee un byte del server.
   * 
   * @return byte leido
   * @throws IOException Cuando hay un error de I/O.
   */
  public byte read() throws IOException {
    final int c = inStream.read();
    // InputStream.read returns -1 at end of stream. It is turned into an IOException so callers
    // never see -1 as a data byte.
    if (c == -1) {
      throw new IOException( "EOF reached." );
    }
    if (c < 0 || c > 255) {
      throw new IOException( "Expected byte value; read " + c );
    }
    // The cast maps 128..255 to negative bytes. Callers needing the unsigned value must mask with
    // 0xff.
    return (byte) c;
  }

  /**
   * Envia el array de bytes sin hacer flush.
   * 
   * @param msg Array de bytes para enviar.
   * @throws IOException Cuando hay un error de I/O.
   */
  public void write( final byte[] msg ) throws IOException {
    write( msg, false );
  }

  /**
   * Envia un array de bytes.
   * 
   * @param msg Array de bytes para enviar.
   * @param flush Si es cierto se hace flush.
   * @throws IOException Cuando hay un error de I/O.
   */
  public void write( final byte[] msg, final boolean flush ) throws IOException {
    // Without flush the bytes may stay buffered and never reach the peer.
    outStream.write( msg );
    if (flush) {
      outStream.flush();
    }
  }

  /**
   * Close connection.
   * @throws IOException Cuando hay un error de I/O.
   */
  public void close() throws IOException {
    inStream.close();
    outStream.close();
    sock.close();
  }

}
