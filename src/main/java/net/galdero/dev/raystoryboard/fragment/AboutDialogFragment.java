/*
 * Builds a plain alert dialog whose title is the app name and whose message is the about_version
 * text formatted with the version from the arguments. Its only button, OK, just closes it.
 */
package net.galdero.dev.raystoryboard.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import net.galdero.dev.raystoryboard.R;

/**
 * Shows the app's name and the "version" argument.
 */
public class AboutDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Falls back to an empty version when there are no arguments or no version key, so the
        // message still formats.
        String version = getArguments() == null ? "" : getArguments().getString("version", "");
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_name)
                .setMessage(getString(R.string.about_version, version))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
