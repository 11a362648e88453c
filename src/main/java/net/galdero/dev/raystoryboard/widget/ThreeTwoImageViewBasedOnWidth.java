/*
 * Fixes the width-driven mode of the ratio view, in which the height is computed from the measured
 * width.
 */
package net.galdero.dev.raystoryboard.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Takes its width from the layout and derives its height from the aspect ratio.
 */
public class ThreeTwoImageViewBasedOnWidth extends AbstractThreeTwoImageView {
    public ThreeTwoImageViewBasedOnWidth(Context context, AttributeSet attrs) {
        // true makes onMeasure derive the height from the width.
        super(context, attrs, true);
    }
}
