/*
 * Binds a Kotlin mutable property reference with no parameters (optionally to a receiver) to its
 * reflection object. computeReflected builds that object through Reflection.mutableProperty0. The
 * getter, setter and delegate accessors all read from the object returned by getReflected. invoke
 * forwards to get, which this abstract class leaves to its subclasses.
 */
package com.brirator.aaa;

import kotlin.SinceKotlin;
import kotlin.jvm.internal.MutablePropertyReference0;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KCallable;
import kotlin.reflect.KMutableProperty0;
import kotlin.reflect.KProperty0;

public abstract class AbstractPropertyReference extends MutablePropertyReference0 implements KMutableProperty0 {

    public AbstractPropertyReference() {
    }

    @SinceKotlin(version = "1.1")
    public AbstractPropertyReference(Object receiver) {
        super(receiver);
    }

    @SinceKotlin(version = "1.4")
    public AbstractPropertyReference(Object receiver, Class owner, String name, String signature, int flags) {
        super(receiver, owner, name, signature, flags);
    }

    @Override
    protected KCallable computeReflected() {
        return Reflection.mutableProperty0(this);
    }

    @Override
    public KProperty0.Getter getGetter() {
        // The cast holds because computeReflected always produces the object through
        // Reflection.mutableProperty0.
        return ((KMutableProperty0) getReflected()).getGetter();
    }

    @Override
    public KMutableProperty0.Setter getSetter() {
        return ((KMutableProperty0) getReflected()).getSetter();
    }

    @Override
    @SinceKotlin(version = "1.1")
    public Object getDelegate() {
        return ((KMutableProperty0) getReflected()).getDelegate();
    }

    @Override
    public Object invoke() {
        // Calling the reference as a function yields the property's current value.
        return get();
    }

}
