package com.brirator.aaa;

/** Where an ImageRequestBuilder puts the image. */
public interface ImageTarget {
}
