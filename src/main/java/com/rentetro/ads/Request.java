package com.rentetro.ads;

/**
 * A request that a RequestQueue takes.
 */
public interface Request {
}
