/*
 * Fixes the height-driven mode of the ratio view, in which the width is computed from the measured
 * height.
 */
package net.galdero.dev.raystoryboard.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Takes its height from the layout and derives its width from the aspect ratio.
 */
public class ThreeTwoImageViewBasedOnHeight extends AbstractThreeTwoImageView {
    public ThreeTwoImageViewBasedOnHeight(Context context, AttributeSet attrs) {
        // false makes onMeasure derive the width from the height.
        super(context, attrs, false);
    }
}
