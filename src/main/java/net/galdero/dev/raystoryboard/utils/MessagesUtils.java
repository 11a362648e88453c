/*
 * Shows toast messages from any thread through a statically stored context. The constructor must
 * have run with an AppCompatActivity first, because run casts the context to one. Each call starts
 * a new thread that only posts the toast to that activity's UI thread.
 */
package net.galdero.dev.raystoryboard.utils;

import android.content.Context;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class MessagesUtils {
    static Context context;

    public MessagesUtils(Context c) {
        context = c;
    }

    public static void messageToUser(final String message) {
        Thread t = new Thread() {
            @Override
            public void run() {
                ((AppCompatActivity)context).runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            Toast.makeText(context, message,
                                            Toast.LENGTH_LONG)
                                    .show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            }
        };
        t.start();
    }
}
