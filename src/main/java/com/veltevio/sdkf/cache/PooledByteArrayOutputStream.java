/*
 * A ByteArrayOutputStream whose backing array is borrowed from a shared ByteArrayPool and handed
 * back to it when the stream grows or closes.
 */
package com.veltevio.sdkf.cache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class PooledByteArrayOutputStream extends ByteArrayOutputStream {


    private final ByteArrayPool pool;

    /**
     * Constructs a new PooledByteArrayOutputStream whose initial buffer, taken from the
     * pool, holds at least the given size and no less than 256 bytes.
     */
    public PooledByteArrayOutputStream(ByteArrayPool pool, int size) {
        this.pool = pool;
        buf = pool.acquire(Math.max(size, 256));
    }

    @Override
    public void close() throws IOException {
        pool.release(buf);
        // Clearing the field keeps the stream from touching an array the pool now owns; the pool
        // ignores the later null release.
        buf = null;
        super.close();
    }

    @Override
    public void finalize() {
        pool.release(buf);
    }

    private void ensureCapacity(int additional) {
        // Grows ahead of the superclass to double the needed size: with count 500, 100 more bytes
        // and a 512-byte array, it acquires 1200 bytes and copies 500.
        if (count + additional > buf.length) {
            byte[] newbuf = pool.acquire((count + additional) * 2);
            System.arraycopy(buf, 0, newbuf, 0, count);
            pool.release(buf);
            buf = newbuf;
        }
    }

    @Override
    public synchronized void write(byte[] buffer, int offset, int len) {
        ensureCapacity(len);
        super.write(buffer, offset, len);
    }

    @Override
    public synchronized void write(int oneByte) {
        ensureCapacity(1);
        super.write(oneByte);
    }
}
