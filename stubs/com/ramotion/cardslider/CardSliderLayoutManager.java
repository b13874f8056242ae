// Stand-in for ramotion's card slider layout manager (com.ramotion:cardslider, not served): a horizontal row of cards whose active card is the first one fully in view.
package com.ramotion.cardslider;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class CardSliderLayoutManager extends LinearLayoutManager {

    public CardSliderLayoutManager(Context context) {
        super(context, HORIZONTAL, false);
    }

    /** The constructor RecyclerView calls for app:layoutManager in a layout file. */
    public CardSliderLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // The attributes are ignored, so card width, gap and active-card offset set in layout
        // files have no effect.
        super(context, HORIZONTAL, false);
    }

    /** The card at the start of the row, or RecyclerView.NO_POSITION when there is none. */
    public int getActiveCardPosition() {
        int position = findFirstCompletelyVisibleItemPosition();
        return position != RecyclerView.NO_POSITION ? position : findFirstVisibleItemPosition();
    }
}
