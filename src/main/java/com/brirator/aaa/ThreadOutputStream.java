/*
 * Sends writes, flushes and close to an OutputStream chosen per thread. replaceStream swaps the
 * current thread's target and returns the old one so it can be restored. With no target set, each
 * call does nothing.
 */
package com.brirator.aaa;

import java.io.IOException;
import java.io.OutputStream;

public class ThreadOutputStream extends OutputStream {
    /**
     * Inheritable, so a thread started later copies its creator's target.
     */
    private final InheritableThreadLocal<OutputStream> threadStream = new InheritableThreadLocal<>();

    public OutputStream replaceStream(OutputStream ps) {
        OutputStream origPS = this.threadStream.get();
        this.threadStream.set(ps);
        return origPS;
    }

    @Override
    public void close() throws IOException {
        OutputStream ps = this.threadStream.get();
        if (ps != null) {
            ps.close();
        }
    }

    @Override
    public void flush() throws IOException {
        OutputStream ps = this.threadStream.get();
        if (ps != null) {
            ps.flush();
        }
    }

    @Override
    public void write(int b) throws IOException {
        OutputStream ps = this.threadStream.get();
        if (ps != null) {
            ps.write(b);
        }
    }
}
