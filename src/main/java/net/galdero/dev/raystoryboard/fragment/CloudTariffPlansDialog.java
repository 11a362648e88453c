/*
 * A dialog that lists four cloud plans from CloudManager.planTable and reports the user's daily
 * frame traffic from Application. onCreateView inflates the layout, drops the title bar, fills
 * each plan's description, wires the buttons and then calls updateControls. updateControls marks
 * each plan button as on, off or buyable from the current tariff plan value. A buy button click
 * turns the button's tag into a plan number and passes it to
 * MainActivity.main_activity.doProceedWithSubscription. updateControls uses fields set in
 * onCreateView, so it can only run after the view exists.
 */
package net.galdero.dev.raystoryboard.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import butterknife.ButterKnife;

import net.galdero.dev.raystoryboard.Application;
import net.galdero.dev.raystoryboard.MainActivity;
import net.galdero.dev.raystoryboard.R;
import net.galdero.dev.raystoryboard.utils.CloudManager;

public class CloudTariffPlansDialog extends DialogFragment {

  private View view;
  private Button button0_free;
  private Button button1_standard;
  private Button button2_advanced;
  private Button button3_ultimate;
  private TextView totalTrafficInfo;
  private TextView lowResNote;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View v = inflater.inflate(R.layout.fragment_cloud_plans, container, false);
    view = v;

    ButterKnife.bind(this, view);
    Window window = getDialog().getWindow();
    // Window features must be requested before the dialog's content is set, which is why this
    // happens while the view is still being created.
    window.requestFeature(Window.FEATURE_NO_TITLE);

    totalTrafficInfo = view.findViewById(R.id.you_are_using);
    lowResNote = view.findViewById(R.id.low_res_note);

    view.findViewById(R.id.cloud_plans_ok_button).setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                getDialog().dismiss();
              }
            });
    button0_free = view.findViewById(R.id.button_0);
    button1_standard = view.findViewById(R.id.button_1);
    button2_advanced = view.findViewById(R.id.button_2);
    button3_ultimate = view.findViewById(R.id.button_3);
    // All four plan buttons share one listener, which tells the plans apart by the tag on each
    // button.
    button0_free.setOnClickListener(buyButtonClickListener);
    button1_standard.setOnClickListener(buyButtonClickListener);
    button2_advanced.setOnClickListener(buyButtonClickListener);
    button3_ultimate.setOnClickListener(buyButtonClickListener);

    TextView tx = (TextView) view.findViewById(R.id.free_plan_specs);
    // planTable entries 0 to 3 must exist; first is the plan name and second its daily frame
    // count, so an entry with name N and count 50 shows "N plan - 50 frames / day".
    tx.setText(CloudManager.planTable.get(0).first + " plan - " + String.valueOf(CloudManager.planTable.get(0).second) + " frames / day");
    tx = (TextView) view.findViewById(R.id.standard_plan_specs);
    tx.setText(CloudManager.planTable.get(1).first + " plan - " + String.valueOf(CloudManager.planTable.get(1).second) + " frames / day");
    tx = (TextView) view.findViewById(R.id.advanced_plan_specs);
    tx.setText(CloudManager.planTable.get(2).first + " plan - " + String.valueOf(CloudManager.planTable.get(2).second) + " frames / day");
    tx = (TextView) view.findViewById(R.id.ultimate_plan_specs);
    tx.setText(CloudManager.planTable.get(3).first + " plan - " + String.valueOf(CloudManager.planTable.get(3).second) + " frames / day");

    updateControls();
    return view;
  }

  private View.OnClickListener buyButtonClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      // The tag must be a String holding an integer: a non-String tag throws ClassCastException,
      // and a null or non-numeric one throws NumberFormatException.
      int planNo = Integer.parseInt((String)view.getTag());
      MainActivity.main_activity.doProceedWithSubscription(planNo);
    }
  };


  public void updateControls() {
    String trafficInfo = "You have a daily traffic of " + Application.getFrameTrafficLimit() + " frames to upload / download available to you." +
            " Today you have spent " + Application.getFrameTrafficCount() + " frames so far.";
    totalTrafficInfo.setText(trafficInfo);

    // Plan value 0 means free: the free button shows on and all paid ones are buyable.
    int csb = Application.getCloudTariffPlan();

    if (csb == 0) {
      setActiveButton(button0_free);
      setPotentialButton(button1_standard);
      setPotentialButton(button2_advanced);
      setPotentialButton(button3_ultimate);
    } else {
      // With a paid plan, free shows off, and each paid button is tested on its own through
      // CloudManager, so it is those helpers that decide how many show on.
      setInactiveButton(button0_free);

      if (CloudManager.isStandardPlanActive(csb))
        setActiveButton(button1_standard);
      else
        setPotentialButton(button1_standard);

      if (CloudManager.isAdvancedPlanActive(csb))
        setActiveButton(button2_advanced);
      else
        setPotentialButton(button2_advanced);

      if (CloudManager.isUltimatePlanActive(csb))
        setActiveButton(button3_ultimate);
      else
        setPotentialButton(button3_ultimate);

    }

    // The plan is read again here rather than reusing csb; the low-resolution note shows only on
    // the free plan.
    if (Application.getCloudTariffPlan() == 0)
      lowResNote.setVisibility(View.VISIBLE);
    else
      lowResNote.setVisibility(View.GONE);
  }

  private void setActiveButton(Button b) {
    if (b == null)
      return;
    // Enabled but not clickable: the active plan looks normal yet ignores taps.
    b.setClickable(false);
    b.setEnabled(true);
    b.setText("on");
  }

  private void setInactiveButton(Button b) {
    if (b == null)
      return;
    // Disabled and not clickable, so the free plan is greyed out while a paid plan is held.
    b.setClickable(false);
    b.setEnabled(false);
    b.setText("off");
  }

  private void setPotentialButton(Button b) {
    if (b == null)
      return;
    b.setClickable(true);
    b.setEnabled(true);
    // getDialog must be non-null here, so this only works while the dialog is showing.
    b.setText(getDialog().getContext().getString(R.string.buy_plan_button_text));
  }


}
