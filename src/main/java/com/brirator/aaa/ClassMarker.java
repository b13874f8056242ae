package com.brirator.aaa;

/** Marks a class of the queue library. */
@interface ClassMarker {
}
