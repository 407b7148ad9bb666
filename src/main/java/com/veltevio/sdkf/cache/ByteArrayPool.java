package com.veltevio.sdkf.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * ByteArrayPool is a source and repository of <code>byte[]</code> objects.
 *
 * <p>ByteArrayPool maintains two lists of buffers. The first is a list sorted from least
 * recently used buffer to most recently used buffer. The second is a list sorted from smallest
 * buffer to largest. These two lists are updated whenever a buffer is taken from or added to
 * the pool. Whenever the pool exceeds its maximum size, buffers are removed based on the LRU
 * list.</p>
 */
public class ByteArrayPool {


    /**
     * A Comparator that sorts byte arrays based on their raw size.
     */
    protected static final Comparator<byte[]> sizeComparator = new BufferComparator();


    /**
     * The list of byte arrays LRU first (see above for details).
     */
    private List<byte[]> lruBuffers = new LinkedList<byte[]>();

    /**
     * The list of byte arrays smallest first (see above for details).
     */
    private List<byte[]> sizeSortedBuffers = new ArrayList<byte[]>(64);


    /**
     * The total size of the buffers in the pool.
     */
    private int currentSize = 0;

    /**
     * The maximum aggregate size of the pool.
     */
    private final int maxSize;

    /**
     * Creates a new ByteArrayPool with a given maximum size in bytes.
     */
    public ByteArrayPool(int maxSize) {
        this.maxSize = maxSize;
    }

    /**
     * Retrieve a previously released buffer or allocate a new one of the requested size.
     * A larger buffer than what was requested may be returned, so be sure to track the
     * requested length of retrieved buffers.
     *
     * @param len the minimum desired length of the buffer to return, in bytes.
     */
    public synchronized byte[] acquire(int len) {
        // Find the tightest fit
        for (int i = 0; i < sizeSortedBuffers.size(); i++) {
            byte[] buf = sizeSortedBuffers.get(i);
            // The list is kept in ascending length, so the first buffer that fits is the tightest.
            // With 64, 128 and 512 pooled, a request for 100 gets the 128.
            if (buf.length >= len) {
                // currentSize counts only pooled bytes, so a buffer handed out leaves the total.
                currentSize -= buf.length;
                sizeSortedBuffers.remove(i);
                // List.remove(Object) matches arrays by identity, so only this exact buffer is
                // removed, not another of equal length.
                lruBuffers.remove(buf);
                return buf;
            }
        }
        // Nothing pooled is long enough. The new buffer is exactly len and is counted only once it
        // is released.
        return new byte[len];
    }

    /**
     * Returns a buffer to the pool. Null buffers and buffers larger than the maximum size
     * are ignored.
     */
    public synchronized void release(byte[] buf) {
        // A buffer over maxSize would be evicted at once by trim, so it is never pooled.
        if (buf == null || buf.length > maxSize) {
            return;
        }
        lruBuffers.add(buf);
        int pos = Collections.binarySearch(sizeSortedBuffers, buf, sizeComparator);
        if (pos < 0) {
            // With no equal length present, binarySearch returns -(insertion point) - 1. A result
            // of -3 becomes 2, which keeps the list sorted.
            pos = -pos - 1;
        }
        sizeSortedBuffers.add(pos, buf);
        currentSize += buf.length;
        trim();
    }

    /**
     * Removes buffers from the pool based on the LRU list until the currentSize
     * is <=maxSize.
     */
    private synchronized void trim() {
        while (currentSize > maxSize) {
            // lruBuffers only appends on release, so index 0 is the buffer released longest ago.
            byte[] buf = lruBuffers.remove(0);
            sizeSortedBuffers.remove(buf);
            currentSize -= buf.length;
        }
    }
}
