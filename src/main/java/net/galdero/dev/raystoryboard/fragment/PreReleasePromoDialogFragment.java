/*
 * Shows a titled promotional dialog with three buttons. OK only closes it. "Remind me" calls
 * restorePreReleasePromoFlag on MainActivity through its static main_activity reference, then
 * closes. "Buy pro" opens a market details page with an ACTION_VIEW intent. Inflation and binding
 * happen in onCreateView, and PreReleasePromoDialogFragment_ViewBinding wires the click handlers.
 */
package net.galdero.dev.raystoryboard.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import net.galdero.dev.raystoryboard.MainActivity;
import net.galdero.dev.raystoryboard.R;

public class PreReleasePromoDialogFragment extends DialogFragment {

    private static final String TAG = "PRE_RELEASE_PROMO_FRAGMENT";

    @BindView(R.id.ok_button) Button okButton;
    @BindView(R.id.remind_me_button) Button clickRemind;
    @BindView(R.id.buy_pro_button) Button clickBuyPro;


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // getDialog() is already available in onCreateView because DialogFragment creates the
        // dialog before inflating its view.
        getDialog().setTitle("A word from developer");

        View v = inflater.inflate(R.layout.pre_release_promo_dialog_layout, container, false);
        ButterKnife.bind(this, v);
        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }


    @OnClick(R.id.ok_button)
    void okButton(View v) {
        getDialog().dismiss();
    }

    @OnClick(R.id.remind_me_button)
    void setClickRemind(View v) {
        // Uses the static activity reference rather than getActivity(), so it relies on
        // main_activity having been set.
        MainActivity.main_activity.restorePreReleasePromoFlag();
        getDialog().dismiss();
    }

    @OnClick(R.id.buy_pro_button)
    void clickBuyPro(View v) {

        Intent proIntent = new Intent(Intent.ACTION_VIEW);

        // uri stays null only if parse throws; in that case the intent is never started.
        Uri uri = null;
        try {
            uri = Uri.parse("market://details?id=com.example.storyboard_pro");

        } catch (Exception e) {
            e.printStackTrace();
        }
        proIntent.setData(uri);
        if(uri != null) {
            startActivity(proIntent);
        }

    }
}
