/*
 * Presents bytes min up to, but not including, max of another RandomAccess as a readable source
 * whose own position starts at 0. The relative position is kept in a field, and each read first
 * seeks the underlying source to min plus that position, so reads land inside the window even if
 * the source was moved in between. Reads, readFully and available are cut short at max.
 */
package it.sellatec.ellips.capi.pdf;

import java.io.IOException;

import org.apache.pdfbox.io.RandomAccess;
import org.apache.pdfbox.io.RandomAccessRead;

public class RangeRandomAccess implements RandomAccessRead  {

  private RandomAccess input;

  private long position;

  private long min;

  private long max;

  /**
   *
   * @param randomAccess the original source
   * @param min the first part to range must be taken from source
   * @param max the last part to range must be taken from source
   */
  public RangeRandomAccess(RandomAccess randomAccess, int min, int max) {
    input = randomAccess;
    position = 0L;
    this.min = min;
    this.max = max;
  }

  void restorePosition() throws IOException {
    input.seek(min+position);
  }

  public int available() throws IOException {
    restorePosition();
    // After restorePosition the source sits at min plus position, so with min 0, max 100 and
    // position 30 this gives 70.
    long available = Math.min(max, input.length()) - input.getPosition();
    return available > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) available;
  }

  @Override
  public int read() throws IOException {
    restorePosition();
    if (isEOF()) {
      return -1;
    }
    int b = input.read();
    position += 1;
    return b;
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    restorePosition();
    if (isEOF()) {
      return -1;
    }
    int new_len = len;
    // Clamps the request at max: with min 10, max 50, position 35 and len 8, only 5 bytes are
    // asked for.
    if(min+position + len > max)
        new_len = (int)(max - (min+position));
    int n = input.read(b, off, new_len);
    position += n;
    return n;
  }

  public int read(byte[] b) throws IOException {
    restorePosition();
    if (isEOF()) {
      return -1;
    }
    long len = b.length;
    if(min+position + b.length > max)
        len = max - (min+position);
    int n = input.read(b, 0, (int)len);
    position += n;
    return n;
  }

  public long getPosition() throws IOException {
    return position;
  }

  @Override
  public void seek(long newposition) throws IOException {
    if (position < 0) {
      throw new IOException("Invalid position " + position);
    }
    // A target at or past the window's length only moves the relative position to the end, which
    // makes isEOF true; the next read reseeks the source anyway.
    if(newposition < (max-min)) {
        input.seek(min+newposition);
        position = newposition;
    }
    else {
        position = max - min;
    }
  }

  @Override
  public long length() throws IOException {
    return (max-min);
  }

  public boolean isClosed() {
    return input.isClosed();
  }

  public int peek() throws IOException {
    int result = read();
    if (result != -1)
    {
        rewind(1);
    }
    return result;
  }

  @Override
  public void rewind(int bytes) throws IOException {
    seek(getPosition() - bytes);
  }

  @Override
  public byte[] readFully(int length) throws IOException {
    restorePosition();
    long len = length;
    if(min+position + length > max)
        len = max - (min+position);
    // The position advances by the clamped length before the bytes are read.
    position += len;
    return input.readFully((int)len);
  }

  @Override
  public boolean isEOF() throws IOException {
    return ((min+position)>=max) || input.isEOF();
  }

  @Override
  public void close() throws IOException {
    input.close();
  }
}
