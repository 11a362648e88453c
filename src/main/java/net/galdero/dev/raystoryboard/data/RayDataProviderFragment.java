/*
 * A retained fragment that creates the RayDataProvider and keeps it across configuration changes,
 * handing it out through getDataProvider. On a fresh start, as opposed to a restore from saved
 * state, it tells MainActivity once, at the first onResume, that the data fragment is ready.
 */
package net.galdero.dev.raystoryboard.data;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import net.galdero.dev.raystoryboard.MainActivity;

public class RayDataProviderFragment extends Fragment{
    static final String TAG = "RayDataProviderFragment";

    private RayDataProvider mDataProvider;
    private boolean dataProviderCreated = false;
    private boolean dataRestored = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



        // retain this fragment
        setRetainInstance(true);

        // The provider keeps the activity present at this onCreate and uses it for group-move
        // callbacks.
        mDataProvider = new RayDataProvider(getActivity().getApplicationContext(), (MainActivity) getActivity());
        dataProviderCreated = true;

        // A non-null saved state means a restore, so the ready callback below is skipped.
        if (savedInstanceState == null) {
            dataRestored = false;

        } else {
            dataRestored = true;
        }
    }

    public AbstractExpandableDataProvider getDataProvider() {
        return mDataProvider;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is set after the callback, so it fires at most once for each fragment instance.
        if (!dataRestored) {
            ((MainActivity) getActivity()).onDataFragmentIsInflated();
            dataRestored = true;
        }
    }
}
