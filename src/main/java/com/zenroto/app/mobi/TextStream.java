/*
 * Exposes the decoder's text as an InputStream, refilling an 8192-byte buffer from readTextData as
 * bytes are consumed. The constructor and rewind both call prepareTextRead to start the text from
 * the beginning; otherwise reads only move forward. Single-byte and bulk reads share one buffer
 * position, so the two can be mixed freely.
 */
package com.zenroto.app.mobi;

import java.io.IOException;
import java.io.InputStream;

public class TextStream extends InputStream
{
	private static final String TAG = TextStream.class.getName();

	protected byte[] buffer = new byte[8192];
	protected MobiDecoder decoder = null;
	protected int bufferLength = 0;
	protected int bufferPos = 0;

	public TextStream(MobiDecoder decoder) throws IOException
	{
		this.decoder = decoder;
		decoder.prepareTextRead();
	}

	/**
	 * Returns true while unread bytes remain. Once readTextData returns zero or less, the buffer
	 * is dropped and later reads return -1 until rewind.
	 */
	protected boolean fillBuffer()
	{
		if (buffer == null)
			return false;
		if (bufferPos != bufferLength)
			return true;
		bufferLength = decoder.readTextData(buffer);
		if (bufferLength > 0) {
			bufferPos = 0;
			return true;
		}
		buffer = null;
		return false;
	}

	@Override
	public void close() throws IOException {
		if (buffer != null)
			buffer = null;
	}

	public void rewind() {
		if (buffer == null)
			buffer = new byte[8192];
		bufferLength = 0;
		bufferPos = 0;
		// Recreates a dropped buffer and marks it empty before restarting the native read, so the
		// next read fetches fresh text instead of returning old bytes.
		decoder.prepareTextRead();
	}

	public void skipBytes(int byteCount) throws IOException {
		if (byteCount <= 0)
			throw new IOException("cannot skip " + byteCount + " bytes");
		read(null, 0, byteCount);
	}

	@Override
	public int read() {
		if (!fillBuffer())
			return -1;
		// Masking with 0xFF gives a value from 0 to 255, keeping -1 for end of stream.
		return buffer[bufferPos++] & 0xFF;
	}
	@Override
	public int read(byte[] bytes, int offs, int len) {
		int readed = 0;
		while (true) {
			if (readed >= len || !fillBuffer())
				break;
			// Example: with 100 bytes left in the buffer and len 300, 100 bytes are copied, then
			// fillBuffer refills for the remaining 200.
			int bytesLeft = Math.min(len - readed, bufferLength - bufferPos);
			if (bytesLeft > 0) {
				// a null target only advances the position (used for skipping)
				if (bytes != null) {
					System.arraycopy(buffer, bufferPos, bytes, offs + readed, bytesLeft);
				}
				readed += bytesLeft;
				bufferPos += bytesLeft;
			}
		}
		// Returns -1 when no byte was read, and this also happens when len is 0.
		return readed > 0 ? readed : -1;
	}
} // TextStream
