/*
 * Searches the storyboard data for a query and lets the user pick a match. onCreate prepares the
 * host's data fragment and attaches a SearchAdapter over foundList. It then starts a thread that
 * scans the child texts of each group and appends matches under lock, posting a list refresh to
 * the host's UI handler after each one. Tapping a row ends the activity with that match's group
 * position as its result.
 */
package net.galdero.dev.raystoryboard;

import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.galdero.dev.raystoryboard.data.AbstractExpandableDataProvider;
import net.galdero.dev.raystoryboard.data.RayDataProvider;
import net.galdero.dev.raystoryboard.data.RayDataProviderFragment;
import net.galdero.dev.raystoryboard.utils.ImageLoader;
import net.galdero.dev.raystoryboard.utils.MyDebugger;

public class SearchableActivity extends AppCompatActivity {
    static final String TAG = "SearchableActivity";

    private RecyclerView searchRecyclerView;
    private RecyclerView.Adapter searchAdapter;
    private RecyclerView.LayoutManager searchLayoutManager;
    /**
     * Shared with SearchAdapter; every add or read goes through lock, since the producer thread
     * and the UI thread both touch it.
     */
    final ArrayList<Pair<Integer, Pair<Bitmap, String>>> foundList = new ArrayList<>(); //pair of bitmap+text to show as one item
    MainActivity host;
    private ProgressBar progressBar;
    /**
     * Guards foundList between the producer thread and the adapter's reads on the UI thread.
     */
    public Object lock = new Object();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_layout);

        // Taken from a static field on MainActivity; getDataProvider and the UI handler both go
        // through it.
        host = MainActivity.main_activity;
        progressBar = findViewById(R.id.search_progress);

        searchRecyclerView = findViewById(R.id.search_recycler_list_view);

        searchRecyclerView.setHasFixedSize(true);
        searchLayoutManager = new LinearLayoutManager(this);
        searchRecyclerView.setLayoutManager(searchLayoutManager);

        // The search text from the launching intent; the producer lowercases it for
        // case-insensitive matching.
        String query = getIntent().getStringExtra(SearchManager.QUERY);



        // Must run before the producer starts, because getDataProvider finds the data fragment by
        // tag on the host.
        host.SEARCH_getListViewFragment(); //attaches fragment here and prepares all stuff
        progressBar.setVisibility(View.VISIBLE);


        // The adapter is attached while foundList is still empty; matches appear as the producer
        // posts refreshes.
        searchAdapter = new SearchAdapter(foundList, host, this);
        searchRecyclerView.setAdapter(searchAdapter);

        final SearchItemProducerClass searchItemsProducer = new SearchItemProducerClass(foundList, query);
        // Scanning and image loading run off the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                searchItemsProducer.produce();
            }
        }).start();
    }

    public void goBackWithResult(int group_position) {
        Intent data = new Intent();
        // The caller reads the chosen group from the "goToGroupPosition" extra.
        data.putExtra("goToGroupPosition", group_position);
        setResult(RESULT_OK, data);
        finish();
    }


    class SearchItemProducerClass {
        ArrayList<Pair<Integer, Pair<Bitmap, String>>> foundList;
        String query;

        public SearchItemProducerClass(ArrayList<Pair<Integer, Pair<Bitmap, String>>> foundList, String query) {
            this.foundList = foundList;
            this.query = query;

        }

        /**
         * Returns the group's bitmap, loading it from the stored Uri when it is missing and saving
         * it back on the group, so later matches in the same group reuse it.
         */
        private Bitmap forceGroupImage(int index) {
            Bitmap bitmap = getDataProvider().getGroupItem(index).getGroupImage(); //bitmap
            if (bitmap == null) { //can be null even if Uri is not null
                bitmap = ImageLoader.forceRequestImage(getDataProvider().getGroupItem(index).getGroupImageUri());
                getDataProvider().getGroupItem(index).setGroupImage(bitmap);
            }
            return bitmap;
        }

        private void produce() {
            // The isFinishing check stops the scan once the screen is closing, for example after a
            // row was tapped.
            for (int i = 0; i < getDataProvider().getGroupCount() && !isFinishing(); i++) {

                MyDebugger.log("SearchableActivity index = " + i);

                // Child type 0 is skipped; types 1 up to CHILD_TYPE_COUNT - 1 are checked, and
                // each matching child adds its own row, so one group can appear several times.
                for (int n = 1; n < RayDataProvider.CHILD_TYPE_COUNT; n++) {
                    // Lowercasing both sides makes the match case-insensitive: query "Cat" matches
                    // the text "The cat runs".
                    if (getDataProvider().getChildItem(i, n).getText().toLowerCase().contains(query.toLowerCase())) {

                        // The image loads before the lock is taken, so adapter reads on the UI
                        // thread do not wait for it.
                        Bitmap bitmap = forceGroupImage(i);
                        synchronized (lock) {
                            foundList.add(new Pair(i, new Pair(bitmap, getDataProvider().getChildItem(i, n).getText())));
                            // Posted to the UI handler because notifyDataSetChanged must run on
                            // the main thread; the refresh runs later, after this lock is
                            // released.
                            host.handlerUI.post(new Runnable() {
                                @Override
                                public void run() {
                                    searchAdapter.notifyDataSetChanged();
                                }
                            });
                            lock.notify();
                        }
                    }
                }
            }
            MyDebugger.log("SearchableActivity progressBar setINVISIBLE");

            // Posted only when the scan ends (every group scanned, or the screen left), so the
            // spinner shows until the search ends.
            host.handlerUI.post(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    public AbstractExpandableDataProvider getDataProvider() {
        // Looks the fragment up by the "data provider" tag on every call; the cast assumes the
        // fragment with that tag is a RayDataProviderFragment.
        return ((RayDataProviderFragment) host.getSupportFragmentManager().findFragmentByTag("data provider")).getDataProvider();
    }
}
