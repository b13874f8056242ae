/*
 * A consumer of primitive doubles; each implementation decides how andThen chains a second sink.
 */
package com.brirator.aaa;

/** Takes double values; andThen passes each one on to a further sink as well. */
public interface DoubleSink {
    void accept(double x);

    DoubleSink andThen(DoubleSink after);
}
