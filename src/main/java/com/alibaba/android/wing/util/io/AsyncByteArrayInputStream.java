/*
 * Exposes bytes produced on demand by a handler as an in-memory stream. Every read, skip and
 * available() override runs prepareData before delegating to ByteArrayInputStream, so the
 * superclass only ever sees the buffer swapped in by that call.
 */
package com.alibaba.android.wing.util.io;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class AsyncByteArrayInputStream extends ByteArrayInputStream {
    private boolean hasPrepare = false;
    private final AsyncHandler handler;

    public AsyncByteArrayInputStream(AsyncHandler handler) {
        // The empty array keeps count at 0 if the handler yields nothing, so reads then return -1.
        super(new byte[]{});
        this.handler = handler;
    }

    /**
     * 将一个byte数组替换buf字段
     */
    protected void setBuf(byte[] buf) {
        // Mark is reset so reset() lands at the start of the new array; count follows its length,
        // e.g. 5 bytes make available() return 5.
        this.mark = 0;
        this.buf = buf;
        count = buf.length;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        prepareData();
        return super.read(buffer);
    }

    @Override
    public synchronized int read() {
        prepareData();
        return super.read();
    }

    @Override
    public synchronized int read(byte[] buffer, int offset, int length) {
        prepareData();
        return super.read(buffer, offset, length);
    }

    @Override
    public synchronized long skip(long n) {
        prepareData();
        return super.skip(n);
    }

    @Override
    public synchronized int available() {
        prepareData();
        return super.available();
    }

    /**
     * Calls the handler at most once, on the first read, skip or available(); a null or empty
     * result leaves the stream empty.
     */
    private void prepareData() {
        if (!hasPrepare) {
            byte[] bytes = handler.prepareData();
            if (bytes != null && bytes.length > 0) {
                setBuf(bytes);
            }
            // Set even after a null or empty result, so the handler is not asked again.
            hasPrepare = true;
        }
    }

    public static abstract class AsyncHandler {

        public abstract byte[] prepareData();
    }
}
