/*
 * Confirmation dialog for erasing the open project. OK hands the work to the hosting activity's
 * doCleanCurrentDB, and cancel only closes the dialog. The click handler casts the host to
 * MainActivity, so the dialog must only be shown from that activity.
 */
package net.galdero.dev.raystoryboard.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import net.galdero.dev.raystoryboard.MainActivity;
import net.galdero.dev.raystoryboard.R;

/**
 * Asks before erasing every frame of the open project; yes calls doCleanCurrentDB.
 */
public class CleanProjectFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.clean_project_title)
                .setMessage(R.string.clean_project_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // Runs only on OK; if the dialog is dismissed any other way, the project is
                    // left untouched.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((MainActivity) getActivity()).doCleanCurrentDB();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
