/*
 * Takes in NativeEvents, exposes or drops the latest one, and reports completion.
 */
package com.brirator.aaa;

interface LastEventTracker {

    void handleEvent(NativeEvent nativeEvent);

    boolean isComplete();

    void removeLastEvent();

    NativeEvent getLastEvent();
}
