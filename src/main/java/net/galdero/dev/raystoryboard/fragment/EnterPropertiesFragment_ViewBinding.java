/*
 * Connects EnterPropertiesFragment to its layout by filling the OK button and three edit-text
 * fields and routing OK clicks to the fragment's okButton method. unbind nulls those fields and
 * removes the listener, and throws if it is called a second time.
 */
package net.galdero.dev.raystoryboard.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import net.galdero.dev.raystoryboard.R;

public class EnterPropertiesFragment_ViewBinding implements Unbinder {
  private EnterPropertiesFragment target;

  private View okButtonView;

  public EnterPropertiesFragment_ViewBinding(final EnterPropertiesFragment target, View source) {
    this.target = target;

    View view;
    // ok_button is both a bound field and a click target, so its view is also kept in okButtonView
    // for unbind.
    view = Utils.findRequiredView(source, R.id.ok_button, "field 'okButton' and method 'okButton'");
    target.okButton = Utils.castView(view, R.id.ok_button, "field 'okButton'", Button.class);
    okButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.okButton(clicked);
      }
    });
    target.sc_name_edit = Utils.findRequiredViewAsType(source, R.id.sc_name_edit, "field 'sc_name_edit'", EditText.class);
    target.sc_author_edit = Utils.findRequiredViewAsType(source, R.id.sc_author_edit, "field 'sc_author_edit'", EditText.class);
    target.sc_extra_edit = Utils.findRequiredViewAsType(source, R.id.sc_extra_edit, "field 'sc_extra_edit'", EditText.class);
  }

  @Override
  public void unbind() {
    EnterPropertiesFragment target = this.target;
    // A null target means unbind has already run, so a repeat call fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.okButton = null;
    target.sc_name_edit = null;
    target.sc_author_edit = null;
    target.sc_extra_edit = null;

    // The listener captures the fragment, so removing it stops the view from keeping the fragment
    // alive.
    okButtonView.setOnClickListener(null);
    okButtonView = null;
  }
}
