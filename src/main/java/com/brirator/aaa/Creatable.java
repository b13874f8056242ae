package com.brirator.aaa;

/** What an ObjectFactory creates. */
public interface Creatable {
}
