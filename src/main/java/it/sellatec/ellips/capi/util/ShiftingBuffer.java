package it.sellatec.ellips.capi.util;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Fixed-capacity FIFO that keeps the most recent bufferSize elements, oldest first.
 */
public class ShiftingBuffer<T> {
    private final Queue<T> internalBuffer;
    
    private final int bufferSize;
    
    private int actualSize;
    
    /**
    * <p>Getter for the field <code>bufferSize</code>.</p>
    *
    * @return a int.
    */
    public int getBufferSize() {
        return bufferSize;
    }

    /**
     * <p>Getter for the field <code>actualSize</code>.</p>
     *
     * @return a int.
     */
    public int getActualSize() {
        return actualSize;
    }

    /**
     * <p>Constructor for ShiftingBuffer.</p>
     *
     * @param size a int.
     */
    public ShiftingBuffer(final int size) {
        this.bufferSize = size;
        this.actualSize = 0;
        this.internalBuffer = new LinkedList<T>();
    }
    
    /**
     * <p>update.</p>
     *
     * @param newElem the element appended, dropping the oldest one when full
     */
    public void update(T newElem) {
        // When the buffer is full, the oldest element is dropped before adding. With size 4,
        // writing a,b,c,d,e leaves b,c,d,e.
        if (this.actualSize == this.bufferSize) {
            this.internalBuffer.poll();
            this.actualSize--;
        }
        
        // LinkedList.offer always succeeds, so actualSize keeps in step with the queue.
        if (this.internalBuffer.offer(newElem)) {
            this.actualSize++;
        }
    }
    
    /**
     *
     * <pre>
     * Reset the buffer to its initial state.
     *
     *
     */
    public void reset() {
        this.actualSize = 0;
        this.internalBuffer.clear();
    }
    
    /**
     * 
     * A view from the first element of the buffer to the last.
     * 
     * @return
     *   A copy of the buffer contents. 
     */
    public List<T> getValue() {
        // Builds a new list on each call, so changing it leaves the buffer untouched. The cast
        // holds because only T values are ever offered.
        final Object[] arr = this.internalBuffer.toArray();
        final List<T> res = new ArrayList<T>();
        for (final Object o : arr) {
            res.add((T)o);
        }
        return res;
    }
}
