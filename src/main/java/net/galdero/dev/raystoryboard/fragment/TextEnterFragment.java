/*
 * A dialog that shows one child's text in an edit field and, when OK is pressed, hands the edited
 * string to the host activity together with the group and child positions it was opened with. The
 * positions and the starting text come only from the fragment's arguments.
 */
package net.galdero.dev.raystoryboard.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import net.galdero.dev.raystoryboard.R;
import net.galdero.dev.raystoryboard.data.RayDataProvider;

/**
 * Dialog for editing one child's text. It takes GROUP_POSITION, CHILD_POSITION and CHILD_TEXT as
 * arguments; OK reports the new text to the host's OnTextEnteredListener.
 */
public class TextEnterFragment extends DialogFragment {

    public interface OnTextEnteredListener {
        /**
         * ref carries the edited text as a String, and the two positions are passed back unchanged
         * from the arguments.
         */
        void onTextEntered(int groupPosition, int childPosition, Object ref);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments must be set before the dialog is shown, because they are read here and
        // again later in the click handler.
        final Bundle args = getArguments();
        View rootView = inflater.inflate(R.layout.fragment_text_enter, container, false);
        final EditText editText = rootView.findViewById(R.id.text_enter_edit);
        editText.setText(args.getString(RayDataProvider.CHILD_TEXT_LABEL));
        // The host activity must implement OnTextEnteredListener, or the cast in the handler
        // throws ClassCastException.
        rootView.findViewById(R.id.text_enter_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((OnTextEnteredListener) getActivity()).onTextEntered(args.getInt(RayDataProvider.GROUP_POSITION_LABEL),
                        args.getInt(RayDataProvider.CHILD_POSITION_LABEL), editText.getText().toString());
                dismiss();
            }
        });
        // The title bar is requested off here, before the returned view becomes the dialog's
        // content, because a window feature can only be requested before content is set.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return rootView;
    }
}
