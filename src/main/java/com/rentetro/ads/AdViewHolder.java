/*
 * Pairs a displayed ad with the Controller that handles its clicks.
 */
package com.rentetro.ads;

/**
 * A shown ad view and the controller its clicks go to.
 */
public class AdViewHolder {
    public Controller controller;

    public interface Controller {
        void onClicked();
    }
}
