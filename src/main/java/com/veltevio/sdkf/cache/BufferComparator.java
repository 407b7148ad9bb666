/*
 * Orders byte arrays by length, shortest first, which lets the pool binary-search its size-sorted
 * list.
 */
package com.veltevio.sdkf.cache;

import java.util.Comparator;

final class BufferComparator implements Comparator<byte[]> {
    @Override
    public int compare(byte[] lhs, byte[] rhs) {
        return compareByLength(lhs, rhs);
    }

    public int compareByLength(byte[] lhs, byte[] rhs) {
        return lhs.length - rhs.length;
    }
}
