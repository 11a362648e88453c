/*
 * Connects FeedbackDialogFragment's OK and email buttons to their fields and click methods. unbind
 * clears the fields and listeners once, and a second call throws.
 */
package net.galdero.dev.raystoryboard.fragment;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import net.galdero.dev.raystoryboard.R;

public class FeedbackDialogFragment_ViewBinding implements Unbinder {
  private FeedbackDialogFragment target;

  private View okButtonView;
  private View clickEmailView;

  public FeedbackDialogFragment_ViewBinding(final FeedbackDialogFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView fails if ok_button is missing, and the description text names the field and
    // method in that error.
    view = Utils.findRequiredView(source, R.id.ok_button, "field 'okButton' and method 'okButton'");
    target.okButton = Utils.castView(view, R.id.ok_button, "field 'okButton'", Button.class);
    okButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.okButton(clicked);
      }
    });
    // The email button is stored in clickEmailView as well as the fragment field, because unbind
    // nulls the field before it removes listeners.
    view = Utils.findRequiredView(source, R.id.button_email, "field 'clickEmail' and method 'clickEmail'");
    target.clickEmail = Utils.castView(view, R.id.button_email, "field 'clickEmail'", Button.class);
    clickEmailView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.clickEmail(clicked);
      }
    });
  }

  @Override
  public void unbind() {
    FeedbackDialogFragment target = this.target;
    // A second unbind finds target already null and throws IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.okButton = null;
    target.clickEmail = null;

    // Both listeners capture the fragment; removing them keeps the buttons from holding it after
    // unbind.
    okButtonView.setOnClickListener(null);
    okButtonView = null;
    clickEmailView.setOnClickListener(null);
    clickEmailView = null;
  }
}
