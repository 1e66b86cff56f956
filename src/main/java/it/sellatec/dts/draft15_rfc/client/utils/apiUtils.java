/*
 * Reads a stream one byte at a time until it ends, gathers the bytes in a Vector, then copies them
 * into an array of exactly that size.
 */
package it.sellatec.dts.draft15_rfc.client.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Api level utilities class.
 *
 */
public class apiUtils {

  /**
   * An empty stream gives a zero-length array, and the stream is not closed here.
   */
  public static byte[] readStream(InputStream in) throws IOException {
    Vector content = new Vector();
    int i;
    while ((i=in.read())!=-1) {
      content.addElement(new Byte((byte)i));
    }
    byte val[] = new byte[content.size()];
    for (int k=0; k<content.size(); k++) {
      val[k] = ((Byte)content.elementAt(k)).byteValue();
    }
    return val;
  }
}
