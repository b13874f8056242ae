/*
 * Creates a capacity queue with the given initial size and Integer.MAX_VALUE as its limit.
 */
package com.brirator.aaa;

import java.util.Queue;

public class QueueFactory {

  public static Queue createQueue(int initialCapacity) {
    return new CapacityQueue(initialCapacity, Integer.MAX_VALUE);
  }
}
