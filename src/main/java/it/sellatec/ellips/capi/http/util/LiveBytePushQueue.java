/*
 * Fixed-capacity byte buffer that appends bytes in order until it is full. count marks how many
 * leading slots are valid, and clear resets only count, so getDataCopy still returns the old
 * bytes.
 */
package it.sellatec.ellips.capi.http.util;

import java.util.Arrays;

public class LiveBytePushQueue {

  private byte[] data = null;
  private int maxSize = 0;
  private int count = 0;

  public int getCount() {
    return count;
  }

  public LiveBytePushQueue(int size) {
    this.maxSize = size;
    count = 0;
    data = new byte[this.maxSize];
  }

  public Byte getByte(int index) {
    if (index >= count) {
      return null;
    }

    return data[index];
  }

  public byte[] getDataCopy() {
    return Arrays.copyOf(data, data.length);
  }

  public byte[] getValidData() {
    return Arrays.copyOfRange(data, 0, count);
  }

  /**
   * Returns false without storing anything once full, e.g. with capacity 2 the third offer is
   * rejected.
   */
  public boolean offer(byte b) {

    if (count >= this.maxSize) {
      return false;
    }
    data[count] = b;
    count++;
    return true;
  }

  public boolean isEmpty() {
    return count == 0;
  }

  public boolean isFull() {
    return count == maxSize;
  }

  public void clear() {
    count = 0;
  }
}
