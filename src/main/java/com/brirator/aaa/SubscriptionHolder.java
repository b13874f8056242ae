/*
 * Holds one replaceable RxJava Subscription through a SerialSubscription, rejecting null and
 * passing unsubscribe and isUnsubscribed straight through.
 */
package com.brirator.aaa;

import rx.Subscription;
import rx.subscriptions.SerialSubscription;

public final class SubscriptionHolder implements Subscription{

    final SerialSubscription holder;

    public SubscriptionHolder(){
        holder = new SerialSubscription();
    }

    public Subscription getSubscription(){
        return holder.get();
    }

    public void setSubscription(final Subscription sub){
        if (sub == null) {
            throw new IllegalArgumentException("Subscription can not be null");
        }
        // SerialSubscription unsubscribes the replaced subscription, and after unsubscribe it
        // unsubscribes any newly set one at once.
        holder.set(sub);
    }

    @Override
    public boolean isUnsubscribed() {
        return holder.isUnsubscribed();
    }

    @Override
    public void unsubscribe() {
        holder.unsubscribe();
    }

}
