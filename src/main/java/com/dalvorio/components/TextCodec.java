/*
 * Runs TextConverter encode or decode, and on any Throwable reports it and returns the input
 * unchanged.
 */
package com.dalvorio.components;

import com.brirator.aaa.AppConfig;
import com.brirator.core.TextConverter;

public class TextCodec {
  public static String encodeText(String txt) {
    try {
      txt = TextConverter.encode(txt);
    } catch (Throwable e) {
      AppConfig.error(e);
    }
    return txt;
  }

  public static String decodeText(String txt) {
    try {
      txt = TextConverter.decode(txt);
    } catch (Throwable e) {
      AppConfig.error(e);
    }
    return txt;
  }

}
