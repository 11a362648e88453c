/*
 * Builds an alert dialog titled with the app name. Its message joins the formatted version line
 * and the pro text, separated by a blank line. The pro text is filled with the pro and free
 * project limits from UserManager, and OK only closes the dialog.
 */
package net.galdero.dev.raystoryboard.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import net.galdero.dev.raystoryboard.R;
import net.galdero.dev.raystoryboard.UserManager;

/**
 * Shows the app's name, the "version" argument and what the pro edition adds.
 */
public class AboutProDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // An empty version stands in when the arguments or the key are absent.
        String version = getArguments() == null ? "" : getArguments().getString("version", "");
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_name)
                .setMessage(getString(R.string.about_version, version) + "\n\n" + getString(R.string.about_pro_text,
                        UserManager.MAX_PROJECTS_PRO, UserManager.MAX_PROJECTS_FREE))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
