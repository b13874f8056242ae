package com.brirator.aaa;

/** A code position an attribute may refer to. */
public class AttributeContext {
}
