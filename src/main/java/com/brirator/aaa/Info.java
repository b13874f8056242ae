package com.brirator.aaa;

/** The info an AbstractHolder gives. */
public class Info {
}
