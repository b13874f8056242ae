/*
 * InputStream whose available, close, read, skip and reset calls all throw the one IOException it
 * holds, so any consumer that reaches them sees a failure.
 */
package com.brirator.aaa;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stream that always throws exception.
 */
public class ErrorInputStream extends InputStream {

  /**
   * The same instance is rethrown each time, so its stack trace reflects where it was created, not
   * the failing call.
   */
  private final IOException error;

  public ErrorInputStream(IOException error) {
    this.error = error;
  }

  public ErrorInputStream() {
    this(new IOException("Broken input stream"));
  }

  @Override
  public int available() throws IOException {
    throw error;
  }

  @Override
  public void close() throws IOException {
    throw error;
  }

  @Override
  public int read() throws IOException {
    throw error;
  }

  @Override
  public long skip(long n) throws IOException {
    throw error;
  }

  @Override
  public void reset() throws IOException {
    throw error;
  }
}
