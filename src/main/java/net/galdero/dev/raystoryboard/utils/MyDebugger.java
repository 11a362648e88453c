/*
 * Sends the app's debug messages to the Android log under one tag, whatever method is called.
 */
package net.galdero.dev.raystoryboard.utils;

import android.util.Log;

/**
 * Debug output of the app. Both kinds of message go to the Android log.
 */
public class MyDebugger {
    /**
     * Every message from both methods is logged under this tag.
     */
    static final String TAG = "RayStoryBoard";

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void snackbar(String message) {
        Log.d(TAG, message);
    }
}
