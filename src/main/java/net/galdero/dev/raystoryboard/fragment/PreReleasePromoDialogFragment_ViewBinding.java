/*
 * Connects PreReleasePromoDialogFragment's three buttons to an inflated view and routes each click
 * to a fragment method. For every button, the constructor looks up the required view by id, casts
 * it to Button, assigns the fragment field, keeps its own reference and attaches a debouncing
 * listener. unbind reverses all of this in one pass and works only once.
 */
package net.galdero.dev.raystoryboard.fragment;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import net.galdero.dev.raystoryboard.R;

public class PreReleasePromoDialogFragment_ViewBinding implements Unbinder {
  private PreReleasePromoDialogFragment target;

  private View okButtonView;

  private View clickRemindView;

  private View clickBuyProView;

  public PreReleasePromoDialogFragment_ViewBinding(final PreReleasePromoDialogFragment target,
      View source) {
    this.target = target;

    View view;
    // findRequiredView throws, naming the field and method from this string, when the id is not in
    // the inflated layout.
    view = Utils.findRequiredView(source, R.id.ok_button, "field 'okButton' and method 'okButton'");
    target.okButton = Utils.castView(view, R.id.ok_button, "field 'okButton'", Button.class);
    okButtonView = view;
    // DebouncingOnClickListener drops repeat clicks that arrive in quick succession, so a double
    // tap cannot dismiss twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.okButton(clicked);
      }
    });
    // The handler name differs from the field name: clicks on remind_me_button call
    // setClickRemind, while the Button is stored in clickRemind.
    view = Utils.findRequiredView(source, R.id.remind_me_button, "field 'clickRemind' and method 'setClickRemind'");
    target.clickRemind = Utils.castView(view, R.id.remind_me_button, "field 'clickRemind'", Button.class);
    clickRemindView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.setClickRemind(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.buy_pro_button, "field 'clickBuyPro' and method 'clickBuyPro'");
    target.clickBuyPro = Utils.castView(view, R.id.buy_pro_button, "field 'clickBuyPro'", Button.class);
    clickBuyProView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.clickBuyPro(clicked);
      }
    });
  }

  @Override
  public void unbind() {
    PreReleasePromoDialogFragment target = this.target;
    // Clearing target first makes a second unbind throw instead of touching views that were
    // already released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.okButton = null;
    target.clickRemind = null;
    target.clickBuyPro = null;

    // Each listener captures the fragment, so removing the listeners is what stops the views from
    // keeping the fragment reachable.
    okButtonView.setOnClickListener(null);
    okButtonView = null;
    clickRemindView.setOnClickListener(null);
    clickRemindView = null;
    clickBuyProView.setOnClickListener(null);
    clickBuyProView = null;
  }
}
