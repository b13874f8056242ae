/*
 * Declares info and error logging, each in a plain form and a form with a tag.
 */
package com.brirator.aaa;

public interface LogSink {

  public void logInfo(String message);

  public void logInfo(String tag, String message);

  public void logError(String message);

  public void logError(String tag, String message);
}
