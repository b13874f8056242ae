package com.brirator.aaa;

/** An event kept by a LastEventTracker. */
public class NativeEvent {
}
