/*
 * Compresses the first bitmap it is given into a new JPEG file on a background thread. The file
 * location and its Uri come from FileSystemUtils. A null result at any step means nothing is
 * reported. Otherwise onPostExecute passes the Uri and the stored group position to the activity
 * on the main thread.
 */
package net.galdero.dev.raystoryboard.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.FileOutputStream;
import java.io.OutputStream;

import net.galdero.dev.raystoryboard.data.ComplexFileLocator;

/**
 * Saves a bitmap as a JPEG in the current project's image folder off the main thread, then
 * reports the file's Uri to the activity (an onBitmapSavedToGalleryReceiver) on the main thread.
 */
public class SaveBitmapToDevice extends AsyncTask<Bitmap, Void, Uri> {

    public interface onBitmapSavedToGalleryReceiver {
        /**
         * groupPosition is the value given to the constructor, and it tells the activity which
         * frame the saved image belongs to.
         */
        void onBitmapSavedToGallery(int groupPosition, Uri uri);
    }

    private final Activity activity;
    /**
     * It is kept only so it can be passed back with the result.
     */
    private final int groupPosition;

    public SaveBitmapToDevice(Activity activity, ContentResolver resolver, int groupPosition) {
        this.activity = activity;
        this.groupPosition = groupPosition;
    }

    @Override
    protected Uri doInBackground(Bitmap... bitmaps) {
        // With no bitmap there is nothing to write, and the null result stops the callback.
        if (bitmaps.length == 0 || bitmaps[0] == null) return null;
        try {
            ComplexFileLocator locator =
                    FileSystemUtils.getOutputMediaFile(FileSystemUtils.CURRENT_FOLDER_IMAGE_MEDIA_TYPE);
            // A null locator means no output file could be made, so nothing is written.
            if (locator == null) return null;
            OutputStream out = new FileOutputStream(locator.file);
            // The finally block closes the stream even when compression throws, and the exception
            // then reaches the catch below.
            try {
                // The quality is 90 out of 100.
                bitmaps[0].compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
            return locator.protectedUri.get();
        } catch (Exception e) {
            MyDebugger.log("SaveBitmapToDevice: not saved " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Uri uri) {
        MyDebugger.log("SaveBitmapToDevice: saved " + uri);
        // The callback runs only when there is a Uri and the activity implements the receiver
        // interface; otherwise the result is just logged.
        if (uri != null && activity instanceof onBitmapSavedToGalleryReceiver) {
            ((onBitmapSavedToGalleryReceiver) activity).onBitmapSavedToGallery(groupPosition, uri);
        }
    }
}
