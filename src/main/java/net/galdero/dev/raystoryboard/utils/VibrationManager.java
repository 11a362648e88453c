/*
 * Wraps the system vibrator so that callers can give one short buzz.
 */
package net.galdero.dev.raystoryboard.utils;

import android.content.Context;
import android.os.Vibrator;

/**
 * Gives the short vibration of the app's media feedback.
 */
public class VibrationManager {
    private final Vibrator vibrator;

    public VibrationManager(Context context) {
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public void doVibrate() {
        // The buzz lasts 50 ms. It is skipped when the system returns no vibrator service.
        if (vibrator != null) vibrator.vibrate(50);
    }
}
