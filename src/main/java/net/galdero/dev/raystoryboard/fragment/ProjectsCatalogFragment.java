/*
 * Shows a dialog listing the stored projects, each with an avatar and a title, and lets the user
 * open or erase the selected one. onCreateView sets up a RecyclerView whose CatalogAdapter reads
 * mCatalog, disables Open and Erase, rescans the catalog and starts a background thread that runs
 * CatalogProducerClass.produce. produce walks the sorted slots, decodes one image per slot and
 * appends a (slot number, (bitmap, title)) entry under lock. It posts adapter refreshes, and
 * finally the progress bar's hiding, through host.handlerUI. The adapter receives this fragment;
 * selection goes through setSelectedPosition, and the buttons act on the slot number of the
 * selected row.
 */
package net.galdero.dev.raystoryboard.fragment;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.core.util.Pair;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.util.ArrayList;

import net.galdero.dev.raystoryboard.MainActivity;
import net.galdero.dev.raystoryboard.R;
import net.galdero.dev.raystoryboard.data.RLMProjectSlotProperties;
import net.galdero.dev.raystoryboard.utils.ImageLoader;
import net.galdero.dev.raystoryboard.utils.MyDebugger;
import net.galdero.dev.raystoryboard.utils.RLMDataBaseManager;
import net.galdero.dev.raystoryboard.widget.CatalogAdapter;
import net.galdero.dev.raystoryboard.widget.MyLinearLayoutManager;

public class ProjectsCatalogFragment extends DialogFragment {

    private static final String TAG = "PROJECTS_CATALOG_FRAGMENT";
    /**
     * -1 marks "no row selected"; currentSelectedPosition holds it until a row is chosen.
     */
    private static final int NO_SELECTION_INDEX = -1;

    @BindView(R.id.projects_catalog_recycler_list_view) RecyclerView catalogRecyclerView;
    @BindView(R.id.close_button) ImageButton doneButton;
    @BindView(R.id.open_button) Button openButton;
    @BindView(R.id.erase_button) Button eraseButton;
    @BindView(R.id.projects_catalog_progress)
    ProgressBar progressBar;


    /**
     * Entries are (slot number, (avatar bitmap, scenario title)). The producer thread fills this
     * list, and the adapter reads it on the UI thread.
     */
    ArrayList<Pair<Integer, Pair<Bitmap, String>>> mCatalog;

    private RecyclerView.Adapter projectsCatalogAdapter;
    private MyLinearLayoutManager catalogLayoutManager;

    /**
     * An index into mCatalog, not a slot number; getCurrentSelectedSlotNumber converts between the
     * two.
     */
    private int currentSelectedPosition = NO_SELECTION_INDEX;

    MainActivity host;

    /**
     * Monitor held while the producer appends an entry; notify inside it wakes one thread waiting
     * on this object, if there is one.
     */
    public Object lock = new Object();
    
    /**
     * Builds catalog entries off the UI thread and adds them to the list it was given, which is
     * mCatalog.
     */
    class CatalogProducerClass {

        ArrayList<Pair<Integer, Pair<Bitmap, String>>> catalogList;

        public CatalogProducerClass(
                ArrayList<Pair<Integer, Pair<Bitmap, String>>> catalogList
        ) {

            this.catalogList = catalogList;
        }

        private void produce() {

            for (RLMProjectSlotProperties curSlot : RLMDataBaseManager.getAllSlotsSorted()) {

                // A null slot ends the whole loop, not just that iteration, so any slots after it
                // are not listed.
                if (curSlot == null) break;

                int curSlotNumber = curSlot.getSlotNumber();
                String curSlotScenarioTitle = curSlot.getScenarioName();
                String curSlotDataBaseName = curSlot.getDBName();
                String curSlotAuthor = curSlot.getScenarioAuthor();
                String curSlotAvatarUriString = curSlot.getAvatarUri();

                // An incompletely filled slot is only logged; it is still added to the catalog
                // below.
                if(
                        RLMDataBaseManager.isEmptyField(curSlotDataBaseName) ||
                        RLMDataBaseManager.isEmptyField(curSlotAuthor) ||
                        RLMDataBaseManager.isEmptyField(curSlotAvatarUriString)
                ) {

                    MyDebugger.log(TAG + " ERROR: slot is not fully populated with data = " +
                            curSlotNumber);
                }

                Uri avatarUri =

                        (curSlotAvatarUriString != null)?
                                Uri.parse(curSlotAvatarUriString) : null;

                // Treats an empty string like null. For example, "" gives no avatar and the
                // placeholder image, whereas Uri.parse("") alone would give a non-null Uri.
                avatarUri = (curSlotAvatarUriString == null || curSlotAvatarUriString.length() == 0) ?
                        null : avatarUri;

                Bitmap avatarBitmap;

                if(avatarUri != null) {

                    // Requests the avatar at the loader's default size.
                    avatarBitmap = ImageLoader.forceRequestImage(avatarUri, ImageLoader.DEFAULT_MIN_WIDTH, ImageLoader.DEFAULT_MIN_HEIGHT);
                }

                else {

                    avatarBitmap = BitmapFactory.decodeResource(
                            MainActivity.main_activity.getResources(), R.drawable.ray_empty_image);
                }

                // A slot with no cards always shows the empty-storyboard image, replacing whatever
                // either branch above decoded.
                if(curSlot.getCardList().realmGet$cardList().size() == 0) {

                    avatarBitmap =
                            BitmapFactory.decodeResource(
                                    MainActivity.main_activity.getResources(),
                                    R.drawable.ray_empty_sb);
                }

                synchronized (lock) {

                    catalogList.add(

                            new Pair<>(
                                    curSlotNumber,
                                    new Pair<>(avatarBitmap, curSlotScenarioTitle)));

                    // notifyDataSetChanged must run on the UI thread, so the refresh is posted
                    // there once for each added entry.
                    host.handlerUI.post(new Runnable() {
                        @Override
                        public void run() {
                            projectsCatalogAdapter.notifyDataSetChanged();
                        }
                    });

                    lock.notify();
                }
            }

            MyDebugger.log(TAG + " progressBar setINVISIBLE");

            // Runs after the loop ends, including after an early break, so the spinner is hidden
            // in both cases.
            host.handlerUI.post(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        host = MainActivity.main_activity;
        View v = inflater.inflate(R.layout.projects_catalog_layout, container, false);
        ButterKnife.bind(this, v);

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        catalogRecyclerView.setHasFixedSize(true);
        catalogLayoutManager = new MyLinearLayoutManager(host, RecyclerView.VERTICAL, false);
        catalogRecyclerView.setLayoutManager(catalogLayoutManager);

        progressBar.setVisibility(View.VISIBLE);

        mCatalog = new ArrayList<>();

        projectsCatalogAdapter = new CatalogAdapter(mCatalog, this);
        catalogRecyclerView.setAdapter(projectsCatalogAdapter);

        // Open and Erase are turned off in three ways (activated, clickable, enabled) until
        // setSelectedPosition turns them back on.
        openButton.setActivated(false);
        eraseButton.setActivated(false);

        openButton.setClickable(false);
        eraseButton.setClickable(false);

        openButton.setEnabled(false);
        eraseButton.setEnabled(false);

        RLMDataBaseManager.scanProjectsCatalog();

        // Runs off the UI thread because it loads and decodes every project's image.
        final CatalogProducerClass catalogProducer = new CatalogProducerClass(mCatalog);
        // The thread is started last, after the adapter is attached to mCatalog, so every entry it
        // adds reaches the list the adapter shows.
        new Thread(new Runnable() {
            @Override
            public void run() {
                catalogProducer.produce();
            }
        }).start();

        return v;
    }

    @OnClick(R.id.close_button)
    void doneButton(View v) {

        getDialog().dismiss();
    }

    @OnClick(R.id.open_button)
    void openButton(View v) {

        int curSelectedSlotNumber = getCurrentSelectedSlotNumber(getCurrentSelectedPosition());
        // Open stays disabled until a row is selected, so a selection normally exists here; this
        // branch only logs.
        if(curSelectedSlotNumber == NO_SELECTION_INDEX) {

            MyDebugger.log(TAG + "nothing selected");
        }

        MainActivity.main_activity.selectProjectBySlot(curSelectedSlotNumber);

        getDialog().dismiss();
    }

    /**
     * Erasing happens only after the user confirms in a separate Dialog; Cancel just closes it.
     */
    @OnClick(R.id.erase_button)
    void eraseButton(View v) {

        final Dialog dialog = new Dialog(host);
        dialog.setContentView(R.layout.confirm_erase_project_dialog);
        dialog.setTitle("Sure to erase?");
        Button cancelEraseButton = dialog.findViewById(R.id.d_cancel_erase_button);
        Button confirmEraseButton = dialog.findViewById(R.id.d_erase_button);
        
        cancelEraseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });
        confirmEraseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                doEraseButtonAction();

                dialog.dismiss();
            }
        });

        dialog.show();

    }

    /**
     * Erases the selected slot through MainActivity, removes its row, turns Open and Erase off and
     * rescans the catalog. currentSelectedPosition keeps its old value afterwards.
     */
    public void doEraseButtonAction() {

        progressBar.setVisibility(View.VISIBLE);

        int curSelectedSlotNumber = getCurrentSelectedSlotNumber(getCurrentSelectedPosition());

        MainActivity.main_activity.eraseProjectBySlotNumber(curSelectedSlotNumber);

        // The argument is an int, so this is List.remove(int index), which drops the row at that
        // position rather than searching for a matching element.
        mCatalog.remove(getCurrentSelectedPosition());

        projectsCatalogAdapter.notifyDataSetChanged();

        openButton.setActivated(false);
        eraseButton.setActivated(false);

        openButton.setClickable(false);
        eraseButton.setClickable(false);

        openButton.setEnabled(false);
        eraseButton.setEnabled(false);

        projectsCatalogAdapter.notifyDataSetChanged();
        progressBar.setVisibility(View.INVISIBLE);

        RLMDataBaseManager.scanProjectsCatalog();
    }

    /**
     * Stores the row index and enables both buttons; the refresh lets the rows redraw to show the
     * new selection.
     */
    public void setSelectedPosition(int position) {

        currentSelectedPosition = position;

        openButton.setActivated(true);
        eraseButton.setActivated(true);

        openButton.setClickable(true);
        eraseButton.setClickable(true);

        openButton.setEnabled(true);
        eraseButton.setEnabled(true);

        projectsCatalogAdapter.notifyDataSetChanged();
    }

    /**
     * Opens the project at the given row directly, without going through currentSelectedPosition.
     */
    public void openItemSelected(int position) {

        int curSlotSelectedByClick = mCatalog.get(position).first;

        MainActivity.main_activity.selectProjectBySlot(curSlotSelectedByClick);

        getDialog().dismiss();
    }


    public int getCurrentSelectedPosition() {

        return currentSelectedPosition;
    }

    /**
     * Maps a row to its slot number; for example, row 0 holding (3, …) returns 3. position must be
     * a valid index into mCatalog.
     */
    public int getCurrentSelectedSlotNumber(int position) {

        return mCatalog.get(position).first;
    }
}
