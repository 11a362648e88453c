/*
 * A linear layout manager that adds only a constructor passing its arguments through.
 */
package net.galdero.dev.raystoryboard.widget;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * The linear layout manager of the app's lists.
 */
public class MyLinearLayoutManager extends LinearLayoutManager {
    /**
     * The arguments go straight to LinearLayoutManager.
     */
    public MyLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
}
