/*
 * Wraps an RxJava Consumer as a click listener that hands it the clicked View, printing rather
 * than rethrowing anything the consumer throws.
 */
package com.dalvorio.discuss.weight;

import android.view.View;

import io.reactivex.functions.Consumer;

public class FastClickListener implements View.OnClickListener{
    private Consumer consumer;

    public FastClickListener(Consumer consumer) {
        this.consumer = consumer;
    }

    @Override
    public void onClick(View v) {
        try {
            consumer.accept(v);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
