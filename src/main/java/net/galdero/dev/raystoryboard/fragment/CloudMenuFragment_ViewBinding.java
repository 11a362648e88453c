/*
 * Connects CloudMenuFragment to the views of its inflated layout and later disconnects it. The
 * constructor looks up each view by resource id inside source and writes it into the matching
 * fragment field. For the seven clickable views it also stores the View in a private field and
 * installs a listener that forwards the click to a fragment method. unbind reverses this once: it
 * nulls the fragment's view fields and removes the listeners, so the fragment neither receives
 * clicks nor keeps views alive.
 */
package net.galdero.dev.raystoryboard.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import net.galdero.dev.raystoryboard.R;

public class CloudMenuFragment_ViewBinding implements Unbinder {
  /**
   * Fragment being filled; unbind sets it to null, and that null is what marks the binding as
   * already cleared.
   */
  private CloudMenuFragment target;

  /**
   * Clickable views are kept here, apart from the fragment's fields, so unbind can still reach
   * them to remove listeners after those fields are nulled; policyInfoView has no fragment field
   * at all.
   */
  private View okButtonView;
  private View cloudLoadButtonView;
  private View cloudSaveButtonView;
  private View shareLinkButtonView;
  private View saveTariffsInfoButtonView;
  private View loadTariffsInfoButtonView;
  private View policyInfoView;

  public CloudMenuFragment_ViewBinding(final CloudMenuFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is absent from source, and the description string names
    // the field and method in that error.
    view = Utils.findRequiredView(source, R.id.cloud_ok_button, "field 'okButton' and method 'okButton'");
    target.okButton = Utils.castView(view, R.id.cloud_ok_button, "field 'okButton'", Button.class);
    okButtonView = view;
    // Butter Knife's DebouncingOnClickListener ignores clicks that arrive before the main thread
    // re-enables it after the previous one, so a quick double tap reaches okButton once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.okButton(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.cloud_load_button, "field 'cloudLoadButton' and method 'cloudLoadButton'");
    target.cloudLoadButton = Utils.castView(view, R.id.cloud_load_button, "field 'cloudLoadButton'", Button.class);
    cloudLoadButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.cloudLoadButton(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.cloud_save_button, "field 'cloudSaveButton' and method 'cloudSaveButton'");
    target.cloudSaveButton = Utils.castView(view, R.id.cloud_save_button, "field 'cloudSaveButton'", Button.class);
    cloudSaveButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.cloudSaveButton(clicked);
      }
    });
    // Views with no click handler use findRequiredViewAsType, which finds and casts in one call
    // and needs no stored reference for unbind.
    target.cloudLoadBlock = Utils.findRequiredViewAsType(source, R.id.cloud_load_block, "field 'cloudLoadBlock'", LinearLayout.class);
    target.savedLinkGroup = Utils.findRequiredViewAsType(source, R.id.saved_link_group, "field 'savedLinkGroup'", LinearLayout.class);
    target.policy = Utils.findRequiredViewAsType(source, R.id.policy_text, "field 'policy'", TextView.class);
    view = Utils.findRequiredView(source, R.id.share_link_button, "field 'shareLinkButton' and method 'shareLinkButtonClicked'");
    target.shareLinkButton = Utils.castView(view, R.id.share_link_button, "field 'shareLinkButton'", ImageButton.class);
    shareLinkButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.shareLinkButtonClicked(clicked);
      }
    });
    target.toLoadUrlEditText = Utils.findRequiredViewAsType(source, R.id.to_load_url, "field 'toLoadUrlEditText'", EditText.class);
    target.savedUrlTextView = Utils.findRequiredViewAsType(source, R.id.saved_url, "field 'savedUrlTextView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.save_tariffs_info_button, "field 'saveTariffsInfoButton' and method 'saveTariffsInfoButtonClicked'");
    target.saveTariffsInfoButton = Utils.castView(view, R.id.save_tariffs_info_button, "field 'saveTariffsInfoButton'", ImageButton.class);
    saveTariffsInfoButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.saveTariffsInfoButtonClicked(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.load_tariffs_info_button, "field 'loadTariffsInfoButton' and method 'loadTariffsInfoButtonClicked'");
    target.loadTariffsInfoButton = Utils.castView(view, R.id.load_tariffs_info_button, "field 'loadTariffsInfoButton'", ImageButton.class);
    loadTariffsInfoButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.loadTariffsInfoButtonClicked(clicked);
      }
    });
    target.saveTariffsSpecicstext = Utils.findRequiredViewAsType(source, R.id.tariff_plans_specific_save, "field 'saveTariffsSpecicstext'", TextView.class);
    target.loadTariffsSpecicstext = Utils.findRequiredViewAsType(source, R.id.tariff_plans_specific_load, "field 'loadTariffsSpecicstext'", TextView.class);
    // policy_info only gets a click handler, so the fragment gets no field for it and unbind only
    // detaches its listener.
    view = Utils.findRequiredView(source, R.id.policy_info, "method 'policyToggleVisibility'");
    policyInfoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.policyToggleVisibility(clicked);
      }
    });
  }

  @Override
  public void unbind() {
    CloudMenuFragment target = this.target;
    // A second unbind finds target already null and throws instead of touching views a second
    // time.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The field is cleared first; the local copy above is what the rest of the cleanup uses.
    this.target = null;

    target.okButton = null;
    target.cloudLoadButton = null;
    target.cloudSaveButton = null;
    target.cloudLoadBlock = null;
    target.savedLinkGroup = null;
    target.policy = null;
    target.shareLinkButton = null;
    target.toLoadUrlEditText = null;
    target.savedUrlTextView = null;
    target.saveTariffsInfoButton = null;
    target.loadTariffsInfoButton = null;
    target.saveTariffsSpecicstext = null;
    target.loadTariffsSpecicstext = null;

    // Each anonymous listener captures target, so leaving it on the view would keep the fragment
    // reachable from the view hierarchy.
    okButtonView.setOnClickListener(null);
    okButtonView = null;
    cloudLoadButtonView.setOnClickListener(null);
    cloudLoadButtonView = null;
    cloudSaveButtonView.setOnClickListener(null);
    cloudSaveButtonView = null;
    shareLinkButtonView.setOnClickListener(null);
    shareLinkButtonView = null;
    saveTariffsInfoButtonView.setOnClickListener(null);
    saveTariffsInfoButtonView = null;
    loadTariffsInfoButtonView.setOnClickListener(null);
    loadTariffsInfoButtonView = null;
    policyInfoView.setOnClickListener(null);
    policyInfoView = null;
  }
}
