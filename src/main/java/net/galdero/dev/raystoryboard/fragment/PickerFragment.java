/*
 * Shows a small dialog that lets the user choose how an image is supplied: picking a file or
 * taking a photo. onCreateView reads the group and child positions from the arguments, inflates
 * the layout, binds the two buttons and removes the dialog's title bar. Each click handler records
 * the chosen entry method in Application, asks the hosting MainActivity to start the matching
 * action, and then dismisses the dialog.
 */
package net.galdero.dev.raystoryboard.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import net.galdero.dev.raystoryboard.Application;
import net.galdero.dev.raystoryboard.MainActivity;
import net.galdero.dev.raystoryboard.R;
import net.galdero.dev.raystoryboard.utils.MyDebugger;
import net.galdero.dev.raystoryboard.utils.ProtectedUri;

public class PickerFragment extends DialogFragment {

    private static final String TAG = "PICKER_FRAGMENT";
    public static final int PICK_PHOTO = 100;
    public static final int TAKE_PHOTO = 101;

    @BindView(R.id.pickImage)
    Button pickImage;
    @BindView(R.id.takeImage)
    Button takeImage;

    private int groupPositionClicked;
    private int childPositionClicked;

    public String mCurrentPhotoPath;

    public ProtectedUri mFileWitPathUri = new ProtectedUri();

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle mArgs = getArguments();
        // Arguments must be set before the dialog is shown, since the bundle is used without a
        // null check; a missing key reads as 0.
        groupPositionClicked = mArgs.getInt("GROUP_POSITION");
        childPositionClicked = mArgs.getInt("CHILD_POSITION");

        View v = inflater.inflate(R.layout.fragment_picker, container, false);
        ButterKnife.bind(this, v);
        // A window feature must be requested before the dialog's content view is set, and
        // DialogFragment sets it only after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return v;
    }

    @Override
    public void onResume() {
        MyDebugger.log("PICKER_FRAGMENT Resume");
        super.onResume();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Callback contract carrying the clicked group and child positions plus an untyped payload.
     */
    public interface OnPickerButtonClickedListener {
        void onPickerButtonClicked(int groupPosition, int childPosition, Object array);
    }

    @OnClick(R.id.pickImage)
     void pickImage(View v) {
        // The entry method is stored before the picker starts. The cast means the host activity
        // must be a MainActivity, or a ClassCastException is thrown.
        Application.setImageEntryMethod("FILEPICK");
        ((MainActivity) getActivity()).startAction_PickPhotoFile();
        getDialog().dismiss();
    }

    @OnClick(R.id.takeImage)
    void takeImage(View v) {
        // Same order as pickImage: record "CAMERA", start the camera action through MainActivity,
        // then close the dialog.
        Application.setImageEntryMethod("CAMERA");
        ((MainActivity) getActivity()).startAction_TakePhoto();
        getDialog().dismiss();
    }
}
