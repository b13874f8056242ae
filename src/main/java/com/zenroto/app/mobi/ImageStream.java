/*
 * Exposes one image of a MobiDecoder as an InputStream. Bytes come from readImageData into a
 * 4096-byte buffer as the caller consumes them. The constructor and rewind both select the image
 * with setImageIndex. All reads go through the decoder's single handle, so streams that share one
 * decoder interleave their calls on that same handle.
 */
package com.zenroto.app.mobi;

import java.io.IOException;
import java.io.InputStream;

public class ImageStream extends InputStream
{    
	private static final String TAG = ImageStream.class.getName();

	protected byte[] buffer = new byte[4096];
	protected MobiDecoder decoder = null;
	protected int index = -1;
	protected int bufferLength = 0, bufferPos = 0;

	public ImageStream(MobiDecoder decoder, int index) throws IOException
	{
		this.index = index;
		this.decoder = decoder;
		decoder.setImageIndex(index);
	}

	/**
	 * Returns true while unread bytes remain. Once the decoder returns zero or less, the buffer is
	 * dropped and every later read returns -1 until rewind.
	 */
	protected boolean fillBuffer()
	{
		if (buffer == null)
			return false;
		// The buffer is treated as empty only when bufferPos has caught up with bufferLength, so a
		// refill happens only after every buffered byte is consumed.
		if (bufferPos != bufferLength)
			return true;
		bufferLength = decoder.readImageData(buffer);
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
			buffer = new byte[4096];
		bufferLength = 0;
		bufferPos = 0;
		decoder.setImageIndex(index);
	}

	/**
	 * The skip reads into a null target, so the bytes are discarded. The result of read is
	 * ignored, so near the end of the image fewer bytes than asked may be skipped without any
	 * error.
	 */
	public void skipBytes(int byteCount) throws IOException {
		if (byteCount <= 0)
			throw new IOException("cannot skip " + byteCount + " bytes");
		read(null, 0, byteCount);
	}

	@Override
	public int read() {
		if (!fillBuffer())
			return -1;
		// Masking with 0xFF turns a signed byte such as -1 into 255, which leaves -1 free to mean
		// end of stream.
		return buffer[bufferPos++] & 0xFF;
	}
	@Override
	public int read(byte[] bytes, int offs, int len) {
		int readed = 0;
		while (true) {
			if (readed >= len || !fillBuffer())
				break;
			// Example: with len 10000 and 4096 bytes buffered, the first pass copies 4096 bytes
			// and the loop then refills for the remaining 5904.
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
		// Nothing read gives -1 rather than 0, and this also happens when len is 0.
		return readed > 0 ? readed : -1;
	}
} // ImageStream
