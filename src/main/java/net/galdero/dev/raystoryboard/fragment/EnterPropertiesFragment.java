/*
 * A dialog for editing a project's name, author and extra text. onCreateView fills the three
 * fields from the argument bundle keys "name", "author" and "extra", focuses the name field and
 * asks for the soft keyboard. OK builds a new bundle with the same keys, hands it to the host's
 * onFinishPropertiesDialog and dismisses. Arguments must be set before showing, and the host
 * activity must be MainActivity.
 */
package net.galdero.dev.raystoryboard.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import net.galdero.dev.raystoryboard.MainActivity;
import net.galdero.dev.raystoryboard.R;

public class EnterPropertiesFragment extends DialogFragment {

  private static final String TAG = "ENTER_PROPERTIES_FRAGMENT";

  @BindView(R.id.ok_button)
  Button okButton;
  @BindView(R.id.sc_name_edit)
  EditText sc_name_edit;
  @BindView(R.id.sc_author_edit)
  EditText sc_author_edit;
  @BindView(R.id.sc_extra_edit)
  EditText sc_extra_edit;

  public static interface EditPropertiesDialogListener {
    void onFinishPropertiesDialog(Bundle bundle);
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    getDialog().setTitle("Enter project properties ");
    View view = inflater.inflate(R.layout.enter_properties_layout, container, false);

    ButterKnife.bind(this, view);

    Bundle bundle = getArguments();

    // getArguments must be non-null; a missing key yields null, which leaves the field empty.
    sc_name_edit.setText(bundle.getString("name"));
    sc_author_edit.setText(bundle.getString("author"));
    sc_extra_edit.setText(bundle.getString("extra"));
    // The keyboard is forced visible only when the name field actually took focus.
    if (sc_name_edit.requestFocus())
      getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

    // Each field's whole text is selected, so typing replaces the old value instead of appending
    // to it.
    sc_name_edit.selectAll();
    sc_author_edit.selectAll();
    sc_extra_edit.selectAll();

    return view;
  }

  @OnClick(R.id.ok_button)
  void okButton(View view) {
    Bundle bundle = new Bundle();
    bundle.putString("name", sc_name_edit.getText().toString());
    bundle.putString("author", sc_author_edit.getText().toString());
    bundle.putString("extra", sc_extra_edit.getText().toString());

    // A host that is not MainActivity makes this cast throw ClassCastException.
    MainActivity activity = (MainActivity) getActivity();
    activity.onFinishPropertiesDialog(bundle);
    getDialog().dismiss();
  }
}
