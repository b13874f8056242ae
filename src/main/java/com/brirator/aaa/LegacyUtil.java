/*
 * A holder subclass that can never be instantiated, because its private constructor always throws,
 * and whose default info is always null.
 */
package com.brirator.aaa;

/**
 * 遗留的弃用的工具类
 */
@Deprecated
final public class LegacyUtil extends AbstractHolder {
    private LegacyUtil() {
        throw new IllegalStateException("No instances!");
    }


  @Override
  public Info getDefaultInfo() {
    return null;
  }
}
