package com.brirator.aaa;

/**
 * Getter, setter and delegate all come from the reflected object, and the casts assume it is a
 * MutableProperty0.
 */
public abstract class AbstractPropertyReference extends MutablePropertyRef implements MutableProperty0 {

    public AbstractPropertyReference() {
    }

    @SinceVersion(version = "1.1")
    public AbstractPropertyReference(Object receiver) {
        super(receiver);
    }

    @SinceVersion(version = "1.4")
    public AbstractPropertyReference(Object receiver, Class owner, String name, String signature, int flags) {
        super(receiver, owner, name, signature, flags);
    }

    @Override
    protected ReflectedCallable computeReflected() {
        return ReflectionSupport.mutableProperty(this);
    }

    @Override
    public Property0.Getter getGetter() {
        return ((MutableProperty0) getReflected()).getGetter();
    }

    @Override
    public MutableProperty0.Setter getSetter() {
        return ((MutableProperty0) getReflected()).getSetter();
    }

    @Override
    @SinceVersion(version = "1.1")
    public Object getDelegate() {
        return ((MutableProperty0) getReflected()).getDelegate();
    }

    /**
     * Invoking the reference reads the property.
     */
    @Override
    public Object invoke() {
        return get();
    }

}
