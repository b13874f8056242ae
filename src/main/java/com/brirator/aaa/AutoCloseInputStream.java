package com.brirator.aaa;

import org.apache.commons.io.input.ClosedInputStream;
import org.apache.commons.io.input.ProxyInputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Releases the wrapped stream as soon as EOF is read. Afterwards it reads from an
 * EmptyInputStream.
 */
public class AutoCloseInputStream extends ProxyInputStream {

    public AutoCloseInputStream(final InputStream in) {
        super(in);
    }

    /**
     * Close the wrapped stream as soon as the
     * EOF has been detected.
     */
    @Override
    protected void afterRead(int len) throws IOException {
        if (len == -1) {
            close();
        }
    }

    /**
     * Close the wrapped stream and replace it with an EmptyInputStream.
     */
    @Override
    public void close() throws IOException {
        // After the swap, reads that follow close go to the empty stream.
        in.close();
        in = new ClosedInputStream();
    }

    @Override
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }

}
