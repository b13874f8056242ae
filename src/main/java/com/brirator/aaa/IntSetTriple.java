/*
 * Holds three IntSet values fixed at construction and answers membership questions by delegating
 * to the matching set; the getters return the same instances that were passed in, so callers share
 * them.
 */
package com.brirator.aaa;

/**
 * Container class for three instances of IntSet (first, second, third).
 */
public class IntSetTriple {

    private final IntSet first;
    private final IntSet second;
    private final IntSet third;

    public IntSetTriple(IntSet first, IntSet second, IntSet third)
    {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public boolean containsFirst(int value)
    {
        return first.contains(value);
    }

    public boolean containsSecond(int value)
    {
        return second.contains(value);
    }

    public boolean containsThird(int value)
    {
        return third.contains(value);
    }

    public IntSet getFirst()
    {
        return first;
    }

    public IntSet getSecond()
    {
        return second;
    }

    public IntSet getThird()
    {
        return third;
    }

}
