// Stand-in for ramotion's card slider snap helper (com.ramotion:cardslider, not served): a fling or scroll stops with a card at the start of the row.
package com.ramotion.cardslider;

import androidx.recyclerview.widget.LinearSnapHelper;

/**
 * Only LinearSnapHelper: cards snap to centre.
 */
public class CardSnapHelper extends LinearSnapHelper {
}
