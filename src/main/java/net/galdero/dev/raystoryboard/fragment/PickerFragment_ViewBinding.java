/*
 * Connects PickerFragment's two buttons to an inflated view and sends their clicks to the
 * fragment's pickImage and takeImage methods. The constructor finds each view by id, casts it to
 * Button, stores it in the fragment's field and keeps its own reference. unbind uses those
 * references to detach the listeners. Clicks go through DebouncingOnClickListener, which ignores
 * rapid repeat clicks.
 */
package net.galdero.dev.raystoryboard.fragment;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import net.galdero.dev.raystoryboard.R;

public class PickerFragment_ViewBinding implements Unbinder {
  private PickerFragment target;

  private View pickImageView;

  private View takeImageView;

  public PickerFragment_ViewBinding(final PickerFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is absent from the layout; the description string names
    // the field and method in that error.
    view = Utils.findRequiredView(source, R.id.pickImage, "field 'pickImage' and method 'pickImage'");
    target.pickImage = Utils.castView(view, R.id.pickImage, "field 'pickImage'", Button.class);
    pickImageView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.pickImage(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.takeImage, "field 'takeImage' and method 'takeImage'");
    target.takeImage = Utils.castView(view, R.id.takeImage, "field 'takeImage'", Button.class);
    takeImageView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.takeImage(clicked);
      }
    });
  }

  @Override
  public void unbind() {
    PickerFragment target = this.target;
    // Bindings can be cleared only once; a second call finds target null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.pickImage = null;
    target.takeImage = null;

    // Removing the listeners drops the anonymous classes that capture the fragment, so the views
    // no longer reach it.
    pickImageView.setOnClickListener(null);
    pickImageView = null;
    takeImageView.setOnClickListener(null);
    takeImageView = null;
  }
}
