/*
 * A feedback dialog built on the framework android.app.DialogFragment rather than the androidx
 * one. It shows the app version taken from the "version" argument. OK dismisses the dialog, and
 * the email button opens a chooser for a message whose subject joins the app name and that
 * version.
 */
package net.galdero.dev.raystoryboard.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import net.galdero.dev.raystoryboard.R;

public class FeedbackDialogFragment extends DialogFragment {

  private static final String TAG = "FEEDBACK_FRAGMENT";

  String version;

  @BindView(R.id.ok_button)
  Button okButton;

  @BindView(R.id.button_email)
  Button clickEmail;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    getDialog().setTitle("Send your feedback");

    Bundle bundle = getArguments();
    // Arguments must be set before showing; the version is kept in a field because clickEmail
    // needs it later for the subject.
    version = bundle.getString("version");

    View view = inflater.inflate(R.layout.feedback_dialog, container, false);

    ButterKnife.bind(this, view);
    TextView tv = view.findViewById(R.id.version);
    tv.setText("ver. " + version);

    return view;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
  }

  @OnClick(R.id.ok_button)
  void okButton(View view) {
    getDialog().dismiss();
  }

  @OnClick(R.id.button_email)
  void clickEmail(View view) {
    // ACTION_SENDTO with a mailto URI offers only apps that handle mailto links, and the chooser
    // below lets the user pick one each time.
    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@mail.example", null));

    intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback on " + getActivity().getResources().getString(R.string.app_name) + " " + version);

    startActivity(Intent.createChooser(intent, "Send email..."));
  }

}
