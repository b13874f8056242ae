package com.brirator.aaa;

public abstract class DelegatingPropertyReference extends PropertyReferenceBase implements MutablePropertyRef2 {
    /**
     * Default constructor
     */
    public DelegatingPropertyReference() {
    }

    @SinceVersion(version = "1.4")
    public DelegatingPropertyReference(Class owner, String name, String signature, int flags) {
        // The reference is unbound: both receivers come with each call.
        super(CallableRef.NO_RECEIVER, owner, name, signature, flags);
    }

    @Override
    protected ReflectedCallable computeReflected() {
        // The reflected object is built by ReflectionFactory; the delegate, getter and setter all
        // go through it.
        return ReflectionFactory.mutableProperty2(this);
    }

    @SinceVersion(version = "1.1")
    @Override
    public Object getDelegate(Object receiver0, Object receiver1) {
        // getReflected must yield a MutablePropertyRef2, or the cast throws.
        return ((MutablePropertyRef2) getReflected()).getDelegate(receiver0, receiver1);
    }

    @Override
    public PropertyRef2.Getter getGetter() {
        return ((MutablePropertyRef2) getReflected()).getGetter();
    }

    @Override
    public MutablePropertyRef2.Setter getSetter() {
        return ((MutablePropertyRef2) getReflected()).getSetter();
    }

    @Override
    public Object invoke(Object receiver0, Object receiver1) {
        // Invoking the reference is the same as reading the property for the two receivers.
        return get(receiver0, receiver1);
    }
}
