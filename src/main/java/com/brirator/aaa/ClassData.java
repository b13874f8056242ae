package com.brirator.aaa;

/** The class being written, handed to Attribute2.encode. */
public class ClassData {
}
