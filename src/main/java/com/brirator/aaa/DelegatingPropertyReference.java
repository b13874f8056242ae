/*
 * Kotlin mutable property reference with two receivers that forwards getDelegate, getGetter and
 * getSetter to the reflected KMutableProperty2. invoke calls get with both receivers, so the
 * reference can be called like a function.
 */
package com.brirator.aaa;

import kotlin.SinceKotlin;
import kotlin.jvm.internal.MutablePropertyReference2;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KCallable;
import kotlin.reflect.KMutableProperty2;
import kotlin.reflect.KProperty2;

public abstract class DelegatingPropertyReference extends MutablePropertyReference2 implements KMutableProperty2 {
    /**
     * Default constructor
     */
    public DelegatingPropertyReference() {
    }

    @SinceKotlin(version = "1.4")
    public DelegatingPropertyReference(Class owner, String name, String signature, int flags) {
        super(owner, name, signature, flags);
    }

    @Override
    protected KCallable computeReflected() {
        // getReflected uses this to build the reflection object. The forwarding methods below cast
        // that object to KMutableProperty2.
        return Reflection.mutableProperty2(this);
    }

    @SinceKotlin(version = "1.1")
    @Override
    public Object getDelegate(Object receiver0, Object receiver1) {
        return ((KMutableProperty2) getReflected()).getDelegate(receiver0, receiver1);
    }

    @Override
    public KProperty2.Getter getGetter() {
        return ((KMutableProperty2) getReflected()).getGetter();
    }

    @Override
    public KMutableProperty2.Setter getSetter() {
        return ((KMutableProperty2) getReflected()).getSetter();
    }

    @Override
    public Object invoke(Object receiver0, Object receiver1) {
        return get(receiver0, receiver1);
    }
}
