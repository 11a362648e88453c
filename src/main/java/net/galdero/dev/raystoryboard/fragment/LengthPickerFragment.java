/*
 * Shows a dialog for picking a frame length as minutes and seconds, then sends the result back to
 * the host activity. onCreateView reads the group and child positions and the current length text
 * from the arguments. It parses that text into a RayTime and seeds two NumberPickers from it.
 * Pressing OK builds a new RayTime from the pickers, formats it in the same header format it was
 * parsed with, hands it with the positions to MainActivity.onLengthEntered, and dismisses the
 * dialog.
 */
package net.galdero.dev.raystoryboard.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.NumberPicker;

import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import net.galdero.dev.raystoryboard.MainActivity;
import net.galdero.dev.raystoryboard.R;
import net.galdero.dev.raystoryboard.data.RayTime;

public class LengthPickerFragment extends DialogFragment {
   @BindView(R.id.length_minutes)
   NumberPicker minutes_picker;
   @BindView(R.id.length_seconds)
   NumberPicker seconds_picker;
    @BindView(R.id.length_okButton)
    Button okButton;
    /**
     * Positions taken from the arguments and kept until OK, so the result goes back to the same
     * list entry.
     */
    private int groupPositionClicked;
    private int childPositionClicked;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The arguments bundle is required and should carry GROUP_POSITION, CHILD_POSITION and
        // CHILD_TEXT; Bundle.getInt gives 0 for a missing position key.
        Bundle args = getArguments();
        groupPositionClicked = args.getInt("GROUP_POSITION");
        childPositionClicked = args.getInt("CHILD_POSITION");
        String timeString = args.getString("CHILD_TEXT");
        RayTime parsedTime;
        try
        {
            // The text is expected in the TIME_HEADER_STRING format; any exception from parsing
            // falls back to 0:00, so the dialog still opens.
            parsedTime = RayTime.parse(timeString, RayTime.TIME_HEADER_STRING);
        }catch (Exception ex)
        {
            ex.printStackTrace();
            parsedTime = new RayTime(0,0);
        }
        View rootView = inflater.inflate(R.layout.fragment_length_picker, container, false);
        // Binding must come after inflation and before the pickers are used, because the fields
        // stay null until then.
        ButterKnife.bind(this, rootView);

        // NumberPicker.setValue clamps into [min, max] when wrapping is off. A stored 25:00
        // therefore shows as 20:00, and the 0:00 fallback shows as 0:01. Seconds may be 0 only
        // with at least one minute, so whole minutes can be picked but 0:00 cannot.
        minutes_picker.setMaxValue(20);
        minutes_picker.setMinValue(0);
        minutes_picker.setWrapSelectorWheel(false);
        minutes_picker.setValue(parsedTime.getMinutes());
        // Keeps the seconds minimum in step with the minutes. Moving to 0 minutes raises the
        // minimum to 1, and setMinValue clamps the current value up to it, so 1:00 dragged down to
        // 0 minutes becomes 0:01.
        minutes_picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                seconds_picker.setMinValue(newVal > 0 ? 0 : 1);
            }
        });
        seconds_picker.setMaxValue(59);
        // Set after the minutes value so the minimum matches the seeded minutes, and before
        // setValue so that 0 seconds is kept when minutes are above 0.
        seconds_picker.setMinValue(minutes_picker.getValue() > 0 ? 0 : 1);
        seconds_picker.setWrapSelectorWheel(false);
        seconds_picker.setValue(parsedTime.getSeconds());

        // Removes the dialog title bar; requestFeature must run before the window content is
        // added, which is why it happens here in onCreateView.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return rootView;
    }

    @OnClick(R.id.length_okButton)
    void clickOk(View view) {
        // The picker ranges keep this between 0:01 and 20:59.
        RayTime creationTime = new RayTime(minutes_picker.getValue(), seconds_picker.getValue());
        ((MainActivity)getActivity()).onLengthEntered(groupPositionClicked, childPositionClicked, creationTime.toString(RayTime.TIME_HEADER_STRING));
        getDialog().dismiss();
    }

}
