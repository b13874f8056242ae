package com.brirator.aaa;

/** The base of the classes DynamicClassLoader defines; it stays the one its own loader has. */
public class ProxyBase {
}
