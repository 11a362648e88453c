/*
 * Dialog fragment for cloud storage of the open storyboard. onCreateView inflates the layout,
 * binds the views with ButterKnife, prefills the link field from the arguments and shows the
 * traffic figures. The click handlers then save through CloudManager, which calls displaySavedLink
 * back with the new id. Other handlers share the saved link, load a link into a new project, or
 * open MainActivity's plans menu. Traffic figures come from Application and are read again after
 * each save.
 */
package net.galdero.dev.raystoryboard.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import net.galdero.dev.raystoryboard.Application;
import net.galdero.dev.raystoryboard.MainActivity;
import net.galdero.dev.raystoryboard.R;
import net.galdero.dev.raystoryboard.utils.CloudManager;
import net.galdero.dev.raystoryboard.utils.FileSystemUtils;
import net.galdero.dev.raystoryboard.utils.MessagesUtils;
import net.galdero.dev.raystoryboard.utils.RLMDataBaseManager;

/**
 * Cloud menu: saves the open storyboard and shows its link to share, loads a storyboard from a
 * link into a new project, and shows the daily frame traffic. The "url" argument, when given,
 * fills the load field.
 */
public class CloudMenuFragment extends DialogFragment implements CloudManager.SavedEventReceiver {

    @BindView(R.id.cloud_ok_button)
    Button okButton;
    @BindView(R.id.cloud_load_button)
    Button cloudLoadButton;
    @BindView(R.id.cloud_save_button)
    Button cloudSaveButton;
    @BindView(R.id.cloud_load_block)
    LinearLayout cloudLoadBlock;
    @BindView(R.id.saved_link_group)
    LinearLayout savedLinkGroup;
    @BindView(R.id.policy_text)
    TextView policy;
    @BindView(R.id.share_link_button)
    ImageButton shareLinkButton;
    @BindView(R.id.to_load_url)
    EditText toLoadUrlEditText;
    @BindView(R.id.saved_url)
    TextView savedUrlTextView;
    @BindView(R.id.save_tariffs_info_button)
    ImageButton saveTariffsInfoButton;
    @BindView(R.id.load_tariffs_info_button)
    ImageButton loadTariffsInfoButton;
    @BindView(R.id.tariff_plans_specific_save)
    TextView saveTariffsSpecicstext;
    @BindView(R.id.tariff_plans_specific_load)
    TextView loadTariffsSpecicstext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses getDialog right away, so the fragment has to be shown as a dialog rather than
        // embedded.
        getDialog().setTitle(getString(R.string.cloud_menu_title));
        View view = inflater.inflate(R.layout.fragment_cloud_menu, container, false);

        // Binding must come before any use of the fields; until then they are null, which
        // refreshIAPData checks for.
        ButterKnife.bind(this, view);

        Bundle bundle = getArguments();
        // The url argument only prefills the field; nothing is loaded until the load button is
        // pressed.
        if (bundle != null) toLoadUrlEditText.setText(bundle.getString("url"));
        refreshIAPData();

        return view;
    }

    /**
     * Shows the plan's daily frame traffic and what is left today. MainActivity may call it before
     * the views exist, which then show the values once they are made.
     */
    public void refreshIAPData() {
        // Both traffic views are bound together, so a null check on one covers both.
        if (saveTariffsSpecicstext == null) return;
        // The same text, limit first and then what is left, goes to both the save block and the
        // load block.
        String traffic = getString(R.string.cloud_menu_traffic,
                Application.getFrameTrafficLimit(), Application.getLeftFramesTrafficCount());
        saveTariffsSpecicstext.setText(traffic);
        loadTariffsSpecicstext.setText(traffic);
    }

    @OnClick(R.id.cloud_ok_button)
    void okButton(View view) {
        getDialog().dismiss();
    }

    /**
     * Refuses a storyboard with more frames than are left today; otherwise uploads it and gets its
     * id back in displaySavedLink.
     */
    @OnClick(R.id.cloud_save_button)
    void cloudSaveButton(View view) {
        // Equal counts are allowed. For example, 10 frames with 10 left uploads, while 12 frames
        // with 10 left shows the over-limit message with 12 and 10 and uploads nothing.
        int frames = CloudManager.getCurrentFrameCount();
        int left = Application.getLeftFramesTrafficCount();
        if (frames > left) {
            MessagesUtils.messageToUser(getString(R.string.cloud_menu_over_limit, frames, left));
            return;
        }
        // Passes this fragment as the receiver, so displaySavedLink runs on it when the save is
        // reported.
        CloudManager.saveStoryBoard(this);
    }

    @Override
    public void displaySavedLink(String new_uid) {
        // The shown link is FileSystemUtils.authorityAndPath followed by the new id. This is also
        // the exact text the share button sends.
        savedUrlTextView.setText(FileSystemUtils.authorityAndPath + new_uid);
        savedLinkGroup.setVisibility(View.VISIBLE);
        // Reads the traffic figures again after the save has been reported.
        refreshIAPData();
    }

    @OnClick(R.id.share_link_button)
    void shareLinkButtonClicked(View view) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, savedUrlTextView.getText().toString());
        // The chooser makes the user pick the receiving app every time, instead of a remembered
        // default.
        startActivity(Intent.createChooser(intent, getString(R.string.cloud_menu_share)));
    }

    /**
     * Loads the linked storyboard into a new project, which CloudManager makes once the
     * storyboard is found. parseDBname tells the user when the link is not correct.
     */
    @OnClick(R.id.cloud_load_button)
    void cloudLoadButton(View view) {
        // Trims the input first, so spaces around a pasted link do not reach parseDBname.
        String uid = FileSystemUtils.parseDBname(toLoadUrlEditText.getText().toString().trim());
        if (uid == null) return;
        // Checked before loading, so nothing is fetched when no project slot is free.
        if (!RLMDataBaseManager.checkAvailableSlots()) {
            MessagesUtils.messageToUser(getString(R.string.cloud_menu_no_room));
            return;
        }
        CloudManager.loadStoryBoard(uid);
    }

    /**
     * Both info buttons open the same plans menu; the cast assumes MainActivity is the host.
     */
    @OnClick(R.id.save_tariffs_info_button)
    void saveTariffsInfoButtonClicked(View view) {
        ((MainActivity) getActivity()).goCloudPlansMenu();
    }

    @OnClick(R.id.load_tariffs_info_button)
    void loadTariffsInfoButtonClicked(View view) {
        ((MainActivity) getActivity()).goCloudPlansMenu();
    }

    @OnClick(R.id.policy_info)
    void policyToggleVisibility(View view) {
        // Switches between VISIBLE and GONE, so while hidden the policy text takes no space in the
        // layout.
        policy.setVisibility(policy.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }
}
