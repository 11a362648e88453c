/*
 * Wires the length picker's views and OK button to the fragment, as ButterKnife.bind(this,
 * rootView) requires. The constructor looks up both NumberPickers and the button by id and fails
 * if any is missing or has the wrong type. Clicks on the button go through a debouncing listener
 * to clickOk. unbind clears the fragment's fields and the click listener, and may be called only
 * once.
 */
package net.galdero.dev.raystoryboard.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import net.galdero.dev.raystoryboard.R;

public class LengthPickerFragment_ViewBinding implements Unbinder {
  private LengthPickerFragment target;

  /**
   * Kept separately so unbind can remove the click listener after the fragment's own field is
   * cleared.
   */
  private View okButtonView;

  public LengthPickerFragment_ViewBinding(final LengthPickerFragment target, View source) {
    this.target = target;

    View view;
    target.minutes_picker = Utils.findRequiredViewAsType(source, R.id.length_minutes, "field 'minutes_picker'", NumberPicker.class);
    target.seconds_picker = Utils.findRequiredViewAsType(source, R.id.length_seconds, "field 'seconds_picker'", NumberPicker.class);
    view = Utils.findRequiredView(source, R.id.length_okButton, "field 'okButton' and method 'clickOk'");
    target.okButton = Utils.castView(view, R.id.length_okButton, "field 'okButton'", Button.class);
    okButtonView = view;
    // Debouncing ignores taps that arrive before the main thread runs again, so a quick double tap
    // calls clickOk only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.clickOk(clicked);
      }
    });
  }

  @Override
  public void unbind() {
    LengthPickerFragment target = this.target;
    // The first unbind sets target to null, so a second call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.minutes_picker = null;
    target.seconds_picker = null;
    target.okButton = null;

    okButtonView.setOnClickListener(null);
    okButtonView = null;
  }
}
