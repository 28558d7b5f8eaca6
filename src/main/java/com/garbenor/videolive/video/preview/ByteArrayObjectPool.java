/*
 * Pools byte arrays by length on top of the wrapper ObjectPool. recycle(byte[]) parks an array
 * inside a wrapper taken from an inner wrapper pool (poolsize + 2), and get(len) pops wrappers
 * until one holds an array of exactly len bytes or none at all. Mismatched arrays are discarded,
 * and each used wrapper goes back to the inner pool. As a byteArrayRecycle it can be set as
 * another pool's hook, so arrays freed there land here.
 */
package com.garbenor.videolive.video.preview;

public class ByteArrayObjectPool extends AudioRunnable.ObjectPool<AudioRunnable.ByteArrayWrapter>
        implements AudioRunnable.ObjectPool.byteArrayRecycle {

    protected AudioRunnable.ObjectPool<AudioRunnable.ByteArrayWrapter> mByteArrayWrapterPool;

    public ByteArrayObjectPool(int poolsize) {
        super(poolsize);

        mByteArrayWrapterPool = new AudioRunnable.ObjectPool<AudioRunnable.ByteArrayWrapter>(poolsize + 2) {

            @Override
            protected AudioRunnable.ByteArrayWrapter createT() {
                return new AudioRunnable.ByteArrayWrapter();
            }
        };
    }

    @Override
    protected AudioRunnable.ByteArrayWrapter createT() {

        return mByteArrayWrapterPool.get();
    }

    public void recycle(byte[] t) {
        if (t != null && canRecycle()) {
            AudioRunnable.ByteArrayWrapter b = mByteArrayWrapterPool.get();
            // super.recycle clears buffer before keeping the wrapper, so the array is attached
            // afterwards to the same kept object.
            super.recycle(b);
            b.buffer = t;
        }
    }

    private String tag;

    public void UserTag(String tag) {
        this.tag = tag;
    }

    public byte[] get(int len) {

        AudioRunnable.ByteArrayWrapter x = null;

        // For example, with stored arrays of 4096 and 5120 bytes, get(5120) drops the 4096 array
        // and returns the 5120 one; an empty wrapper means nothing suitable is left, and a new
        // array is allocated below.
        for (; ; ) {
            x = super.get();
            if (x.buffer != null) {
                if (x.buffer.length == len) {
                    break;
                } else {
                    x.buffer = null;
                    mByteArrayWrapterPool.recycle(x);
                }
            } else {
                break;
            }
        }

        byte[] buf = x.buffer;

        mByteArrayWrapterPool.recycle(x);

        try {
            if (buf == null)
                buf = new byte[len];
        } catch (OutOfMemoryError e) {
            // Out of memory yields null, which AudioRecordWrapter's reader treats as a signal to
            // sleep and retry.
            buf = null;
        }

        return buf;
    }

    @Override
    public void recyclebyte(byte[] b) {
        recycle(b);
    }

}
