/*
 * Factory with a single method that supplies a Creatable on each create call.
 */
package com.brirator.aaa;

public interface ObjectFactory
{
    Creatable create();
}
