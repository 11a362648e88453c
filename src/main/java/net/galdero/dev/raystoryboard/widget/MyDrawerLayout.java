/*
 * A drawer layout that adds only the constructor needed to inflate it from XML.
 */
package net.galdero.dev.raystoryboard.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.drawerlayout.widget.DrawerLayout;

/**
 * The main screen's navigation drawer.
 */
public class MyDrawerLayout extends DrawerLayout {
    /**
     * The layout inflater uses this two-argument constructor.
     */
    public MyDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
