/*
 * Dialog fragment for the message shown when a list row is pinned. newInstance stores the group
 * and child positions in the arguments under RayDataProvider's labels, which are the keys any
 * reader of them must use. EventListener is the callback shape that carries those positions, with
 * the pinned state, back to the host.
 */
package net.galdero.dev.raystoryboard.fragment;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import net.galdero.dev.raystoryboard.data.RayDataProvider;

/**
 * The message about a row pinned by a left swipe. A child position of -1 means the group row
 * itself. The host hears of the dismissal through EventListener.
 */
public class ExpandableItemPinnedMessageDialogFragment extends DialogFragment {

    public interface EventListener {
        void onNotifyExpandableItemPinnedDialogDismissed(int groupPosition, int childPosition, boolean pinned);
    }

    /**
     * The positions travel in the arguments rather than in fields, so they survive when the
     * framework recreates the fragment.
     */
    public static ExpandableItemPinnedMessageDialogFragment newInstance(int groupPosition, int childPosition) {
        ExpandableItemPinnedMessageDialogFragment fragment = new ExpandableItemPinnedMessageDialogFragment();
        Bundle args = new Bundle();
        args.putInt(RayDataProvider.GROUP_POSITION_LABEL, groupPosition);
        args.putInt(RayDataProvider.CHILD_POSITION_LABEL, childPosition);
        fragment.setArguments(args);
        return fragment;
    }
}
