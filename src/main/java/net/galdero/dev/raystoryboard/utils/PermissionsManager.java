/*
 * Lets code without an activity reference check and request single runtime permissions. It does
 * this through an activity kept in a static field, which the constructor must have set first.
 */
package net.galdero.dev.raystoryboard.utils;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Checks and requests runtime permissions for the activity given last to the constructor. The
 * answer to a request reaches that activity's onRequestPermissionsResult.
 */
public class PermissionsManager {
    /**
     * The request code that the activity's result callback receives.
     */
    private static final int PERMISSIONS_REQUEST = 1;
    /**
     * The field is static, so each new instance replaces the activity for all callers, and the
     * static methods fail if no instance was ever made.
     */
    private static Activity activity;

    public PermissionsManager(Activity activity) {
        PermissionsManager.activity = activity;
    }

    public static boolean checkPermission(String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermission(String permission) {
        ActivityCompat.requestPermissions(activity, new String[]{permission}, PERMISSIONS_REQUEST);
    }
}
