/*
 * Decodes the bytes written to it into characters with a CharsetDecoder and passes them on to a
 * Writer. Each write copies bytes into a 128-byte staging buffer and decodes them into a character
 * buffer, which is written to the writer whenever it fills. Bytes of a multi-byte character that
 * is split across writes stay in the staging buffer until the rest arrive. close decodes with end
 * of input set, writes the remaining characters and then closes the writer.
 */
package com.brirator.aaa;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

public class DecodingOutputStream extends
        OutputStream {

    private static final int DEFAULT_BUFFER_SIZE = 1024;

    private final Writer writer;

    private final CharsetDecoder decoder;

    private final CharBuffer charBuffer;

    private final boolean flushEachWrite;

    /**
     * Holds undecoded bytes in write mode between calls; after each decode, compact moves any
     * leftover bytes of an unfinished sequence to the front.
     */
    private final ByteBuffer byteBuffer = ByteBuffer.allocate(128);

    public DecodingOutputStream(Writer writer) {
        this(writer, Charset.defaultCharset(), DEFAULT_BUFFER_SIZE, false);
    }

    public DecodingOutputStream(Writer writer, String charsetName) {
        this(writer, charsetName, DEFAULT_BUFFER_SIZE, false);
    }

    public DecodingOutputStream(Writer writer, Charset charSet) {
        this(writer, charSet, DEFAULT_BUFFER_SIZE, false);
    }

    public DecodingOutputStream(Writer writer, String charsetName, int bufferSize, boolean flushEachWrite) {
        this(writer, Charset.forName(charsetName), bufferSize, flushEachWrite);
    }

    /**
     * Malformed or unmappable input turns into "?" instead of failing, so these constructors never
     * see an error result in decodeBytes.
     */
    public DecodingOutputStream(Writer writer, Charset charset, int bufferSize, boolean flushEachWrite) {
        this(writer, charset.newDecoder().
                onMalformedInput(CodingErrorAction.REPLACE).
                onUnmappableCharacter(CodingErrorAction.REPLACE).
                replaceWith("?"), bufferSize, flushEachWrite);
    }

    public DecodingOutputStream(Writer writer, CharsetDecoder decoder) {
        this(writer, decoder, DEFAULT_BUFFER_SIZE, false);
    }

    public DecodingOutputStream(Writer writer, CharsetDecoder decoder, int bufferSize,
                                boolean flushEachWrite) {
        this.writer = writer;
        this.decoder = decoder;
        this.flushEachWrite = flushEachWrite;
        // bufferSize is a count of characters; the buffer is emptied when it fills, on flush and
        // on close.
        charBuffer = CharBuffer.allocate(bufferSize);
    }

    @Override
    public void close() throws IOException {
        // With endOfInput true, trailing bytes of an unfinished sequence are treated as malformed
        // rather than kept back.
        decodeBytes(true);
        flushChars();
        writer.close();
    }

    @Override
    public void flush() throws IOException {
        flushChars();
        writer.flush();
    }

    @Override
    public void write(byte[] data) throws IOException {
        write(data, 0, data.length);
    }

    @Override
    public void write(byte[] data, int offset, int count) throws IOException {
        while (count > 0) {
            // Copies no more than the staging buffer has room for; for example, 300 bytes into an
            // empty buffer go in as 128, 128 and then 44.
            int numberOfBytes = Math.min(count, byteBuffer.remaining());
            byteBuffer.put(data, offset, numberOfBytes);
            decodeBytes(false);
            offset += numberOfBytes;
            count -= numberOfBytes;
        }
        if (flushEachWrite) {
            flushChars();
        }
    }

    @Override
    public void write(int oneByte) throws IOException {
        write(new byte[]{(byte) oneByte}, 0, 1);
    }

    private void decodeBytes(boolean endOfInput) throws IOException {
        ((Buffer) byteBuffer).flip();
        CoderResult result;
        while (true) {
            result = decoder.decode(byteBuffer, charBuffer, endOfInput);
            // Overflow means the character buffer is full, so it is written out and decoding
            // resumes on the same input.
            if (result.isOverflow()) {
                flushChars();
            } else {
                break;
            }
        }
        // Underflow means everything decodable was used; any other result, such as an error from a
        // decoder passed in that reports errors, is thrown.
        if (result.isUnderflow()) {
            byteBuffer.compact();
        } else {
            throw new IOException("Unexpected coder result");
        }
    }

    private void flushChars() throws IOException {
        if (charBuffer.position() > 0) {
            // rewind sets the position back to 0 and leaves the limit at capacity, so the next
            // decode overwrites from the start.
            writer.write(charBuffer.array(), 0, charBuffer.position());
            ((Buffer) charBuffer).rewind();
        }
    }
}
