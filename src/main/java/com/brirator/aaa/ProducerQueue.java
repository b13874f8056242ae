/*
 * Abstract queue base that adds a producer index for subclasses to maintain.
 */
package com.brirator.aaa;

import java.util.AbstractQueue;

abstract class ProducerQueue<E> extends AbstractQueue<E> {
  protected long producerIndex;
}
