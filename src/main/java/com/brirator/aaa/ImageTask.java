package com.brirator.aaa;

/** The load an ImageRequestBuilder starts. */
public interface ImageTask {
}
