/*
 * Wraps one Uri so that every read and every replacement happens under the object's own lock.
 */
package net.galdero.dev.raystoryboard.utils;

import android.net.Uri;

/**
 * Holds one Uri that several threads may read and replace.
 */
public class ProtectedUri {
    private Uri uri;

    public synchronized Uri get() {
        return uri;
    }

    public synchronized void set(Uri uri) {
        this.uri = uri;
    }
}
