/*
 * Adjusts the measured size after normal measurement, so that one side follows the other through
 * the shared aspect ratio.
 */
package net.galdero.dev.raystoryboard.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view that keeps the width to height ratio set by setAspectRatio (1.5 by default, the
 * 3:2 of the name). The subclasses say which side is measured and which one follows.
 */
public abstract class AbstractThreeTwoImageView extends AppCompatImageView {
    /**
     * The ratio is static, so setAspectRatio changes every view of this kind that is measured
     * afterwards.
     */
    private static float aspectRatio = 1.5f;
    /**
     * It is fixed by the subclass constructor and decides which side drives the other.
     */
    private final boolean basedOnWidth;

    AbstractThreeTwoImageView(Context context, AttributeSet attrs, boolean basedOnWidth) {
        super(context, attrs);
        this.basedOnWidth = basedOnWidth;
    }

    public static void setAspectRatio(float ratio) {
        aspectRatio = ratio;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // super.onMeasure runs first to get the driving side. A width of 300 gives a height of 300
        // / 1.5 = 200, and a height of 200 gives a width of 200 × 1.5 = 300, both rounded.
        if (basedOnWidth) setMeasuredDimension(getMeasuredWidth(), Math.round(getMeasuredWidth() / aspectRatio));
        else setMeasuredDimension(Math.round(getMeasuredHeight() * aspectRatio), getMeasuredHeight());
    }
}
