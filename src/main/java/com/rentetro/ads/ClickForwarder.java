/*
 * Click listener that forwards any click to the owner's controller, whichever view was clicked.
 */
package com.rentetro.ads;

import android.view.View;

public class ClickForwarder implements View.OnClickListener {
    public final AdViewHolder owner;

    public ClickForwarder(AdViewHolder owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.controller.onClicked();
    }
}
