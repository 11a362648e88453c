/*
 * Runs the storyboard editor screen: a list of cards, each a group with image, action, sound, time
 * and extra child rows, held in a data provider fragment and shown by a list fragment. The open
 * project's properties sit in mCurrentSlot and a numbered project slot kept through
 * RLMDataBaseManager. Cards are loaded into the provider when a slot is selected and saved back as
 * a full replacement by updateDBSync and updateDBAsync. Legacy SQLite projects are copied into
 * slots the first time the Realm store is used. Images come from camera, document picker or finger
 * paint activities, whose results, matched by request code, set a card's image URI and append EXIF
 * text to its extras. The activity also handles permissions, double back-press exit, ads, in-app
 * billing status and incoming cloud links.
 */
package net.galdero.dev.raystoryboard;

import android.Manifest;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.core.util.Pair;
import androidx.core.view.GravityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.multidex.MultiDex;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;

import inapppurchases.IabStatusData;
import inapppurchases.InAppBillingManager;

import io.realm.RealmList;
import io.realm.Sort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.galdero.dev.fingerpaint.FingerPaintActivity;
import net.galdero.dev.raystoryboard.data.AbstractExpandableDataProvider;
import net.galdero.dev.raystoryboard.data.ComplexFileLocator;
import net.galdero.dev.raystoryboard.data.ProjectSlotPropeties;
import net.galdero.dev.raystoryboard.data.RLMProjectSlotProperties;
import net.galdero.dev.raystoryboard.data.RLMStoryboardCard;
import net.galdero.dev.raystoryboard.data.RLMStoryboardListObject;
import net.galdero.dev.raystoryboard.data.RayDataProvider;
import net.galdero.dev.raystoryboard.data.RayDataProviderFragment;
import net.galdero.dev.raystoryboard.fragment.AboutDialogFragment;
import net.galdero.dev.raystoryboard.fragment.AboutProDialogFragment;
import net.galdero.dev.raystoryboard.fragment.CleanProjectFragment;
import net.galdero.dev.raystoryboard.fragment.CloudMenuFragment;
import net.galdero.dev.raystoryboard.fragment.CloudTariffPlansDialog;
import net.galdero.dev.raystoryboard.fragment.EnterPropertiesFragment;
import net.galdero.dev.raystoryboard.fragment.ExpandableItemPinnedMessageDialogFragment;
import net.galdero.dev.raystoryboard.fragment.FeedbackDialogFragment;
import net.galdero.dev.raystoryboard.fragment.LengthPickerFragment;
import net.galdero.dev.raystoryboard.fragment.PDFExportFragment;
import net.galdero.dev.raystoryboard.fragment.PickerFragment;
import net.galdero.dev.raystoryboard.fragment.PreReleasePromoDialogFragment;
import net.galdero.dev.raystoryboard.fragment.ProjectsCatalogFragment;
import net.galdero.dev.raystoryboard.fragment.RayRecyclerListViewFragment;
import net.galdero.dev.raystoryboard.fragment.TextEnterFragment;
import net.galdero.dev.raystoryboard.utils.AdBanners;
import net.galdero.dev.raystoryboard.utils.Advertising;
import net.galdero.dev.raystoryboard.utils.CloudManager;
import net.galdero.dev.raystoryboard.utils.DBHelper;
import net.galdero.dev.raystoryboard.utils.FileSystemUtils;
import net.galdero.dev.raystoryboard.utils.ImageLoader;
import net.galdero.dev.raystoryboard.utils.MessagesUtils;
import net.galdero.dev.raystoryboard.utils.MyDebugger;
import net.galdero.dev.raystoryboard.utils.PermissionsManager;
import net.galdero.dev.raystoryboard.utils.ProtectedUri;
import net.galdero.dev.raystoryboard.utils.RLMDataBaseManager;
import net.galdero.dev.raystoryboard.utils.SaveBitmapToDevice;
import net.galdero.dev.raystoryboard.utils.VibrationManager;
import net.galdero.dev.raystoryboard.utils.Which;
import net.galdero.dev.raystoryboard.widget.MyDrawerLayout;
import net.galdero.dev.raystoryboard.widget.ThreeTwoImageViewBasedOnHeight;
import net.galdero.dev.raystoryboard.widget.ThreeTwoImageViewBasedOnWidth;

/**
 * Serves as the callback target for the pinned-item dialog, the navigation drawer, the picker,
 * text and properties dialogs, the bitmap saver and the billing manager; the interface methods are
 * implemented further down.
 */
public class MainActivity extends AppCompatActivity
        implements ExpandableItemPinnedMessageDialogFragment.EventListener,
        NavigationView.OnNavigationItemSelectedListener,
		PickerFragment.OnPickerButtonClickedListener,
        TextEnterFragment.OnTextEnteredListener,
        EnterPropertiesFragment.EditPropertiesDialogListener,
        SaveBitmapToDevice.onBitmapSavedToGalleryReceiver,
        InAppBillingManager.IabCallback {

    public static final String TAG = "MainActivity";
    public final Context context = this;
    /**
     * Static handle assigned in onCreate; updateCloudFragments reads its fragment manager, so that
     * method needs an instance to have been created first.
     */
    public static MainActivity main_activity;

    /**
     * Monitor taken around card reads and full rewrites of the store; updateDBAsync holds it only
     * while it starts its helper thread, not during the write itself.
     */
    final Object dbLock = new Object();

    //variables for IAB
    private static final int IAB_PURCHASE_ACTION = 7001;
    /**
     * Static, so it can outlive one activity instance; createIABManager_THREAD builds it after a
     * short delay, so it is null at first, and the code here checks for null or catches the
     * failure.
     */
    private static InAppBillingManager mInAppPurchaseManager;

    /**
     * Name of the private preferences file holding the launch count, the camera target URI and
     * path, the promo flag and the image entry positions; it is also handed to Application.
     */
    public static final String RAY_SB_PREFS_TAG = "RAY_SB_PREFS";
    /**
     * Tag under which the headless data provider fragment is added and later found by
     * getDataProvider.
     */
    public static final String FRAGMENT_TAG_DATA_PROVIDER = "data provider";
    /**
     * Tags for the two cloud dialogs, used by updateCloudFragments to find them again and refresh
     * them.
     */
    public static final String FRAGMENT_TAG_CLOUD_FRAGMENT = "cloud_fragment_tag";
    public static final String FRAGMENT_TAG_CLOUD_PLANS = "cloud_plans_tag";

    /**
     * Tag of the list fragment; every notify helper looks the list up by this tag and casts it.
     */
    public static final String FRAGMENT_LIST_VIEW = "list view";
    /**
     * Request codes that onActivityResult compares against to decide which result it is handling.
     */
    public static final int SETTINGS_ACTIVITY = 201;
    public static final int SEARCH_ACTIVITY = 203;
    public static final int REQUEST_DIRECTORY = 202;
    public static final int FINGER_PAINT_ACTIVITY = 204;
    /**
     * Intent extra key under which a camera result may carry ready-made EXIF text.
     */
    private static final String DIRECT_EXIF_KEY = "direct_exif_key";
    /**
     * Set only from a TAKE_PHOTO result that carries the extra, reset to null at the start of
     * every activity result; when non-null, setImageAndRenew appends it instead of parsing the
     * image file.
     */
    String exifDataDirect;

    public NavigationView navigationView;
    private ActionBarDrawerToggle toggle;
    public Handler handlerUI;
    /**
     * Time of the previous back press in milliseconds; it starts at 0, so the first press only
     * shows the hint.
     */
    private long backPressed_timestamp;
    public String global_lastError;
    public ImageLoader theOnlyImageLoader;
    public PermissionsManager mPermissionManager;
    public View container;
    /**
     * Copy of the camera target URI, written to prefs in onStop and read back in onCreate, so a
     * TAKE_PHOTO result can still find its file after the activity is recreated.
     */
    public ProtectedUri savedPickerFragUri;
    /**
     * Path counterpart of savedPickerFragUri, persisted under "uri_path" the same way.
     */
    public String savedPickerFragPath;
    Advertising banner;
    private MyDrawerLayout drawer;
    SearchView searchView;
    /**
     * Number of fresh launches; raised in onCreate and stored in onStop.
     */
    public int global_launches;
    public boolean global_needToSHowPromo;
    /**
     * Card position and child position that the next picked, taken or painted image belongs to;
     * persisted in onStop so a result arriving after recreation still lands on the right card.
     */
    private int groupPosition_for_image_entry;
    private int childPosition_for_image_entry;
    VibrationManager vibrationManager;
    /**
     * Counts DB save requests; a non-forced save only writes when the incremented count is a
     * multiple of DB_UPDATE_FREQUENCY.
     */
    int dbUpdateFrequencyCounter = 0;
    final int DB_UPDATE_FREQUENCY = 4;
    public boolean global_setting_media_feedback = true;
    public boolean global_setting_add_group_to_last_active;
    public boolean global_mild_permissions_failure;
    /**
     * While true, the FAB refuses to add cards, and card reads and DB saves return early; only
     * activateAppAfterCriticalFailure clears it.
     */
    public boolean global_critical_permissions_failure;
    public boolean global_premium_features;

    /**
     * Properties of the open project (name, author, extra text, DB name); copied to and from Realm
     * slots by selectProjectBySlot, persistCurrentPropertiesAndDB and onResume.
     */
    public ProjectSlotPropeties mCurrentSlot = new ProjectSlotPropeties();
    /**
     * Set by onNewIntent for a cloud link and consumed by onResume, which opens the cloud menu
     * with cloudAddress and clears both fields.
     */
    boolean initiateCloudLoading;
    String cloudAddress = "";


    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        // MultiDex.install must run in attachBaseContext, after super, so classes in secondary dex
        // files can be loaded by everything that follows.
        MultiDex.install(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both objects are created for their constructors' effect; the instances themselves are
        // not kept here.
        new MessagesUtils(this);
        new CloudManager(this);

        super.onCreate(savedInstanceState);
        // Publishes this instance before any fragment or callback can reach the static handle.
        MainActivity.main_activity = this;
        setContentView(R.layout.activity_main);

        container = findViewById(R.id.container);

        new Which();
        new UserManager();
        // Caches premium status once per creation; checkPermissions and the menu code call
        // UserManager again rather than reading this field.
        global_premium_features=UserManager.hasPremiumFeatures();

        SharedPreferences prefs = context.getSharedPreferences(RAY_SB_PREFS_TAG, MODE_PRIVATE);

        global_launches = prefs.getInt("launches", 0);
        // Only a fresh start counts as a launch; a recreation after rotation passes a saved state
        // and leaves the count unchanged.
        if (savedInstanceState == null) {global_launches++;}
        // True until the promo is first shown; "remind me" sets it again. Stored in onStop.
        global_needToSHowPromo = prefs.getBoolean("needToSHowPromo", true);
        // Restores the target card for an image that may still arrive through onActivityResult
        // after the process was recreated.
        groupPosition_for_image_entry = prefs.getInt("gP_4entry", 0);
        childPosition_for_image_entry = prefs.getInt("chP_4entry", 0);


        savedPickerFragUri = new ProtectedUri();
        String uriStr = prefs.getString("uri", "");
        // An empty stored string still parses to an empty Uri object rather than null.
        savedPickerFragUri.set(Uri.parse(uriStr));
        savedPickerFragPath = prefs.getString("uri_path", "");

        MyDebugger.log("MainActivity restorePickerFragUri = "+uriStr);
        mPermissionManager = new PermissionsManager(this);

        theOnlyImageLoader = ImageLoader.getInstance(this);
        handlerUI = new Handler(getMainLooper());
        vibrationManager = new VibrationManager(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // New cards are refused while storage permissions are missing, since the card
                // store cannot be written then.
                if (!global_critical_permissions_failure) {
                    Snackbar.make(view, R.string.snack_bar_add_new_frame, Snackbar.LENGTH_SHORT)
                            .setAction("Action", null).show();
                    insertDummyNewCard();
                }
                else {
                    Snackbar.make(view, "Not enough permissions, change in Settings",
                            Snackbar.LENGTH_LONG)
                    .show();
                }
            }
        });


        drawer = findViewById(R.id.drawer_layout);
        toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // Registers the toggle so drawer slides drive the toolbar indicator; syncState aligns the
        // indicator with the drawer's current state.
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Marks the list view entry as current; the slideshow entry is never left checked because
        // it opens a separate activity.
        navigationView.getMenu().findItem(R.id.nav_gallery).setChecked(true);
        navigationView.getMenu().findItem(R.id.nav_slideshow).setChecked(false);

        drawer.closeDrawers();


        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);



        // On recreation the fragment manager restores both fragments under their tags, so adding
        // them again here would create duplicates.
        if (savedInstanceState == null) {
            // setup data provider
            final FragmentManager fm = getSupportFragmentManager();
            // The data provider fragment has no container, so it holds card data without showing
            // any view.
            fm.beginTransaction().add(new RayDataProviderFragment(), FRAGMENT_TAG_DATA_PROVIDER).commit();

            // setup the content container
            fm.beginTransaction().add(R.id.container, new RayRecyclerListViewFragment(), FRAGMENT_LIST_VIEW).commit();
            // Clears the flag before showing the promo; onStop stores the cleared value, so it
            // shows once unless restorePreReleasePromoFlag sets it again.
            if (global_needToSHowPromo) {global_needToSHowPromo = false; putPreReleasePromoDialog();}
        }

        Intent launch_intent=getIntent();
        if (launch_intent != null) {
            String action = launch_intent.getDataString();
            if(action !=null){
                // A data string counts as a cloud link when FileSystemUtils.parseDBname extracts a
                // non-null DB name from it.
                boolean isCloudLink=(FileSystemUtils.parseDBname(action) != null);
                if (isCloudLink) {
                    goCloudMenu(action);
                }
            }
        }

        // Billing setup is deferred to a posted task; see createIABManager_THREAD.
        createIABManager_THREAD();

        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                RelativeLayout ad_rLayout_parent = findViewById(R.id.ad_parent);
                RelativeLayout ad_rLayout_parentTot = findViewById(R.id.ad_parent_total);

                // Premium users get both ad containers hidden; others get a banner placed in the
                // inner container.
                if (global_premium_features) {
                    ad_rLayout_parent.setVisibility(View.GONE);
                    ad_rLayout_parentTot.setVisibility(View.GONE);
                } else {
                    banner = new AdBanners(context, R.string.listview_banner_unit_ID, ad_rLayout_parent);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // A second press within 2000 ms exits: a press at 1000 then one at 2500 finishes because
        // 1000 + 2000 > 2500, while a second press at 3500 only shows the hint again.
        if (backPressed_timestamp + 2000 > System.currentTimeMillis()) finish();
        else MessagesUtils.messageToUser("Press again to exit");
        backPressed_timestamp = System.currentTimeMillis();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Synced again after restoration so the drawer indicator matches the restored drawer
        // state.
        toggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passes the new configuration to the toggle so its indicator is redrawn for the new
        // layout.
        toggle.onConfigurationChanged(newConfig);
    }

    /**
     * Asks for storage, camera and, for non-premium users, internet permission, and raises
     * global_critical_permissions_failure when required ones are missing; the flag is never
     * cleared here.
     */
    private void checkPermissions() {
        boolean hasRead=PermissionsManager.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        boolean hasWrite=PermissionsManager.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A single request for write storage is made when either read or write is missing.
        if (!hasRead || !hasWrite) PermissionsManager.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        boolean hasCamera=PermissionsManager.checkPermission(Manifest.permission.CAMERA);
        if (!hasCamera) PermissionsManager.requestPermission(Manifest.permission.CAMERA);

        boolean hasInternet;
        if (!UserManager.hasPremiumFeatures()) {
            hasInternet = PermissionsManager.checkPermission(Manifest.permission.INTERNET);
            if (!hasInternet) PermissionsManager.requestPermission(Manifest.permission.INTERNET);
        }
        else hasInternet=true;

        // if critical permissions are missing, block the activity until the permissions are given
        if (!hasWrite || !hasRead) {global_critical_permissions_failure=true;}

        // For non-premium users, a missing camera or internet permission also counts as critical.
        if (!UserManager.hasPremiumFeatures()) {
            if (!hasCamera || !hasInternet || UserManager.hasPremiumFeatures()) {
                global_critical_permissions_failure=true;
            }
        }

    }

    /**
     * Rechecks every permission regardless of which request finished, and reactivates the app once
     * the set required for this user type is granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        boolean hasWrite=PermissionsManager.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean hasRead=PermissionsManager.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        boolean hasInternet=PermissionsManager.checkPermission(Manifest.permission.INTERNET);
        boolean hasCamera=PermissionsManager.checkPermission(Manifest.permission.CAMERA);

        // Make decisions based on permission grant for each requested permission by user
        if (hasCamera && hasRead && hasWrite) {
            // Non-premium users also need internet before the app is reactivated; premium users
            // are reactivated without it.
            if (!UserManager.hasPremiumFeatures() && hasInternet) {
                activateAppAfterCriticalFailure();
            }
            if (UserManager.hasPremiumFeatures()) {
                activateAppAfterCriticalFailure();
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getDataString();
            if(action !=null) {
                boolean isCloudLink=(FileSystemUtils.parseDBname(action) !=null);
                if (isCloudLink) {
                    initiateCloudLoading = true;
                }
                // The address is stored even for data strings that are not cloud links, but
                // without the flag onResume ignores it.
                cloudAddress = action;
            }
        }

    }


    /**
     * Clears both failure flags so the reads and saves stop returning early, then loads the
     * current project's cards and refreshes the list.
     */
    public void activateAppAfterCriticalFailure() {
        global_critical_permissions_failure=false;
        global_mild_permissions_failure=false;
        RLMReadFramesFromDB();
        crudeNotifyAllDataChanged();
    }

    /**
     * Reads the default preferences written by the settings screen and pushes them into the flags,
     * the list fragment and the image view classes; it runs at startup and after SETTINGS_ACTIVITY
     * returns.
     */
    public void updatePerSettings(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Both toggles default to true when the preference was never stored.
        if (prefs.getBoolean("media_feedback_pref", true)) global_setting_media_feedback=true;
            else global_setting_media_feedback=false;

        if (prefs.getBoolean("add_new_frame_at_last_active_position", true)) global_setting_add_group_to_last_active=true;
            else global_setting_add_group_to_last_active=false;

        // The default empty string makes parseFloat throw, so an image size that was never set
        // falls back to index 1.
        String avatarSize = prefs.getString("image_size", "");
        float avatarSizeIndex;
        try {
            avatarSizeIndex = Float.parseFloat(avatarSize);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            Log.d(TAG,"Couldn't parse the index of image size from this: "+avatarSize);
            avatarSizeIndex=1;
        }

        // The list fragment may not be attached yet; the null or cast failure is caught and the
        // size simply is not applied.
        try {
            RayRecyclerListViewFragment rayListFragment = (RayRecyclerListViewFragment)
                    getSupportFragmentManager().findFragmentByTag(FRAGMENT_LIST_VIEW);
            rayListFragment.setAvatarSizeIndex(avatarSizeIndex);
        } catch (Exception e) {
            e.printStackTrace();
        }
        crudeNotifyAllDataChanged();

        // Same fallback pattern for the aspect ratio: an absent or unparsable value gives 1.5.
        String aspectRatio = prefs.getString("image_aspect", "");
        float aspectRatioIndex;
        try {
            aspectRatioIndex = Float.parseFloat(aspectRatio);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            Log.d(TAG,"Couldn't parse the aspect ratio of image size from this: "+aspectRatio);
            aspectRatioIndex=1.5f;
        }
        // Static setters, so the ratio applies to every view of these two classes and not to one
        // instance.
        ThreeTwoImageViewBasedOnHeight.setAspectRatio(aspectRatioIndex);
        ThreeTwoImageViewBasedOnWidth.setAspectRatio(aspectRatioIndex);

    }

    /**
     * Loads settings and the current project into the data provider, choosing migration, a fresh
     * project or a normal read depending on the stored slot state.
     */
    public void onDataFragmentIsInflated(){

        updatePerSettings();
        // Application reads the current slot and project count from these preferences, so they
        // have to be set before the two getters below.
        Application.setSharedPreferences(getSharedPreferences(RAY_SB_PREFS_TAG, MODE_PRIVATE));
        int lastProjectSlot = Application.getCurrProjectSlot();
        int savedProjectsCount = Application.getProjectsCount();

        // Pre Migration to realm
        if (lastProjectSlot == Application.NO_PROJECT_SLOT_RLM_NEVER_USED) {
            // migration; it leaves the open (last) project's cards in the provider
            doMigrateSQLtoRLM();
        }
        else if (savedProjectsCount < 1) {
            // No saved projects but a known slot: start over in slot 0 with a new empty project.
            Application.setCurrProjectSlot(0);
            createNewProject();
        }
        else {
            // Post Migration to realm
            RLMReadFramesFromDB();
        }

        // after all the reading from DB:
        getDataProvider().recalculateStartTimes();
        crudeNotifyAllDataChanged();
    }

    /**
     * Copies each legacy SQLite project into its own Realm slot, or creates an empty project when
     * there are none; afterwards the provider holds the cards of the last project copied.
     */
    private void doMigrateSQLtoRLM(){
        // check if there are projects
        ArrayList<Pair<Integer, Pair<Bitmap,String>>> projectsCatalogArray =
                FileSystemUtils.LEGACY_getAllProjectsList();

        // no legacy projects: create an empty project in the first free slot
        if(projectsCatalogArray.size()==0) {
            // findFirstEmptySlot returns -1 when no slot is free, which triggers the error
            // message.
            int projectSlot=RLMDataBaseManager.findFirstEmptySlot();
            if (projectSlot==-1) MessagesUtils.messageToUser("Error creating new project: no new slots");
            Application.setCurrProjectSlot(projectSlot);
            createNewProject();
        } else {
            // Each legacy entry pairs a slot number with a thumbnail and a name; only the slot
            // number is used here, to read that project's stored properties.
            for (Pair<Integer, Pair<Bitmap,String> > projectData: projectsCatalogArray) {
                int slotNumber=projectData.first;

                // Doing the work to migrate project data to SLOT

                setScenarioNameToCurrentSlot                (FileSystemUtils.LEGACY_readProjectNameBySlotNumber(slotNumber));
                mCurrentSlot.setScenarioAuthor              (FileSystemUtils.readProjectAuthorBySlotNumber(slotNumber));
                mCurrentSlot.setScenarioExtraData           (FileSystemUtils.readProjectExtraBySlotNumber(slotNumber));
                // The DB name has to be set before LEGACY_readFromDB, which opens the SQLite
                // database named by mCurrentSlot.
                mCurrentSlot.setDBName                      (FileSystemUtils.readDBNameBySlotNumber(slotNumber));

                try {
                    // Empties the provider so cards from the previous project in the loop are not
                    // carried into this one.
                    getDataProvider().erase();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                LEGACY_readFromDB();
                initLastActivePosition();
                try {
                    getDataProvider().recalculateStartTimes();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                crudeNotifyAllDataChanged();

                // The slot number has to be current before persistCurrentPropertiesAndDB, which
                // writes both properties and cards into whatever slot Application reports.
                Application.setCurrProjectSlot(slotNumber);
                try {
                    persistCurrentPropertiesAndDB();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }


    /**
     * Appends the current slot's Realm cards to the provider as groups; it neither erases the
     * provider nor notifies the list, so callers erase first and refresh afterwards.
     */
    public void RLMReadFramesFromDB() {
        if (getDataProvider() == null) return;
        if (global_critical_permissions_failure) return;

        int dbCurrentProjectNumber = Application.getCurrProjectSlot();
        RLMProjectSlotProperties rlmCurrentSlot=RLMDataBaseManager.getSlotByIndex(dbCurrentProjectNumber);
        // An empty slot, a missing card list or an empty one leaves the provider untouched; a new
        // project takes these exits.
        if (rlmCurrentSlot==null) return;
        RLMStoryboardListObject rlmStoryboard=rlmCurrentSlot.getCardList();

        // in case it is a new project, cardList is empty
        if (rlmStoryboard==null) return;
        if (rlmStoryboard.realmGet$cardList().size() == 0) return;

        rlmStoryboard.realmGet$cardList().sort("position", Sort.ASCENDING);

        // Holds dbLock so a synchronous save cannot rewrite the store while cards are being read.
        synchronized (dbLock) {
            // turn every stored card into a group of the data provider
            String dLoc;
            // Child slots by index: 0 image path, 1 action, 2 sound, 3 time, 4 extra, the same
            // layout LEGACY_readFromDB fills.
            String [] loc_myTempChildrenArray=new String[RayDataProvider.CHILD_TYPE_COUNT];

            AbstractExpandableDataProvider dbDataProvider = getDataProvider();
            if (dbDataProvider == null) return;
            for (RLMStoryboardCard singleCard:rlmStoryboard.realmGet$cardList()) {
                dLoc=singleCard.getImagePath();
                // An empty stored path means no image, so the image child gets null; the group
                // still receives the raw string.
                if (dLoc.length()==0) dLoc=null;
                loc_myTempChildrenArray[0] = dLoc;
                loc_myTempChildrenArray[1] = singleCard.getAction();
                loc_myTempChildrenArray[2] = singleCard.getSound();
                loc_myTempChildrenArray[3] = singleCard.getTime();
                loc_myTempChildrenArray[4] = singleCard.getExtra();

                // Cards go through putNewCardAtEnd, so they are appended in list order without
                // moving the last active position or saving.
                putNewCardAtEnd(
                        dbDataProvider.groupItemFactory(
                                singleCard.getTitle(),
                                singleCard.getImagePath(),
                                loc_myTempChildrenArray)
                );
            }
        }

    }

    /**
     * Legacy reader: appends every row of the current slot's SQLite table to the provider, using
     * the same child layout as the Realm reader.
     */
    public void LEGACY_readFromDB() {

        if (getDataProvider() == null) return;
        if (global_critical_permissions_failure) return;

        synchronized (dbLock) {
            DBHelper dbHelper = new DBHelper(this,
                    mCurrentSlot.getDBName());

            final int databaseTitleColumn;
            int loc_imageURIdatabaseColumn;
            final int databaseActionColumn;
            final int databaseSoundColumn;
            final int databaseTimeColumn;
            final int databaseExtraColumn;
            String [] loc_myTempChildrenArray=new String[RayDataProvider.CHILD_TYPE_COUNT];

            AbstractExpandableDataProvider dbDataProvider = getDataProvider();
            if (dbDataProvider == null) return;
            String dLoc;
            SQLiteDatabase dbRead = dbHelper.getReadableDatabase();

            // Queries all columns and rows without an ORDER BY, so cards come in the order the
            // cursor returns them.
            Cursor c = dbRead.query(dbHelper.currTableName, null, null, null, null, null, null);
            if (c.moveToFirst()) {
                // determine the column index
                databaseTitleColumn = c.getColumnIndex("title");
                // Column indexes are looked up once from the first row and reused for every row.
                loc_imageURIdatabaseColumn = c.getColumnIndex("imagepath");
                databaseActionColumn = c.getColumnIndex("action");
                databaseSoundColumn = c.getColumnIndex("sound");
                databaseTimeColumn = c.getColumnIndex("time");
                databaseExtraColumn = c.getColumnIndex("extra");

                do {
                    dLoc = c.getString(loc_imageURIdatabaseColumn);
                    // An empty image path is turned into null for the image child, as in
                    // RLMReadFramesFromDB.
                    if (dLoc.length()==0) dLoc=null;

                    loc_myTempChildrenArray[0]=dLoc;
                    loc_myTempChildrenArray[1]=c.getString(databaseActionColumn);
                    loc_myTempChildrenArray[2]=c.getString(databaseSoundColumn);
                    loc_myTempChildrenArray[3]=c.getString(databaseTimeColumn);
                    loc_myTempChildrenArray[4]=c.getString(databaseExtraColumn);

                    putNewCardAtEnd(
                            dbDataProvider.groupItemFactory(
                                    c.getString(databaseTitleColumn),
                                    c.getString(loc_imageURIdatabaseColumn),
                                    loc_myTempChildrenArray
                                    ));
                }  while (c.moveToNext());
            }
            // Cursor and helper are closed only on this path; the helper must not be closed while
            // the cursor is still in use.
            c.close();
            dbHelper.close();
        }

    }

    /**
     * Rebuilds the current slot's card list from the provider and hands it to saveStoryBoardToRLM,
     * so the store ends up mirroring the provider exactly, deletions included.
     */
    public void RLMCleanAndWriteIntoDB() {



        AbstractExpandableDataProvider dbDataProvider = getDataProvider();
        if (dbDataProvider == null) return;
        // A fresh list object with an empty RealmList is built each time instead of editing the
        // stored one.
        RLMStoryboardListObject rlmStoryboard = new RLMStoryboardListObject();
        rlmStoryboard.realmSet$cardList(new RealmList<RLMStoryboardCard>());


        int groupCount = dbDataProvider.getGroupCount();
        for (int i = 0; i < groupCount; i++) {

            RLMStoryboardCard RlmCard = new RLMStoryboardCard();
            RlmCard.setTitle(dbDataProvider.getGroupItem(i).getText());
            Uri uri = null;
            // A failure while fetching the image URI is treated as no image and stored as an empty
            // path.
            try {
                uri=dbDataProvider.getGroupItem(i).getGroupImageUri();
            } catch (Exception e) {
            }

            if(uri==null)
                RlmCard.setImagePath("");
            else    RlmCard.setImagePath(uri.toString());
            // Child text is read by the named positions, so stored fields follow RayDataProvider's
            // child order rather than literal indexes.
            RlmCard.setAction(dbDataProvider.getChildItem(i, RayDataProvider.ACTION_TYPE_CHILD_POSITION).getText());
            RlmCard.setSound(dbDataProvider.getChildItem(i, RayDataProvider.SOUND_TYPE_CHILD_POSITION).getText());
            RlmCard.setTime(dbDataProvider.getChildItem(i, RayDataProvider.TIME_TYPE_CHILD_POSITION).getText());
            RlmCard.setExtra(dbDataProvider.getChildItem(i, RayDataProvider.EXTRAS_TYPE_CHILD_POSITION).getText());
            // The position stored is the provider index, so card 0 gets 0, card 1 gets 1, and so
            // on.
            RlmCard.setPosition(i);

            rlmStoryboard.realmGet$cardList().add(RlmCard);

        }
        int projectSlot = Application.getCurrProjectSlot();
        RLMDataBaseManager.saveStoryBoardToRLM(projectSlot,rlmStoryboard);
    }

    /**
     * Legacy writer: deletes all rows of the slot's SQLite table, then inserts one row per card in
     * provider order.
     */
    public void LEGACY_cleanAndWriteIntoDB() {
        synchronized (dbLock) {
            MyDebugger.snackbar("updateDB, clean write");
            DBHelper dbHelper = new DBHelper(this, mCurrentSlot.getDBName());
            SQLiteDatabase writeDb = dbHelper.getWritableDatabase();

            // clean the old database
            writeDb.delete(dbHelper.currTableName, null, null);

            AbstractExpandableDataProvider dbDataProvider = getDataProvider();
            if (dbDataProvider == null) return;
            int groupCount = dbDataProvider.getGroupCount();
            // One ContentValues is reused for all rows; all five keys are overwritten on every
            // pass, so no value leaks from one card into the next.
            ContentValues values = new ContentValues();

            // write the new one
            for (int i = 0; i < groupCount; i++) {

                values.put("title", dbDataProvider.getGroupItem(i).getText());
                Uri uri=dbDataProvider.getGroupItem(i).getGroupImageUri();
                if (uri == null) {
                    values.put("imagepath", "");
                }
                else {
                    values.put("imagepath", uri.toString());
                }

                values.put("action", dbDataProvider.getChildItem(i, RayDataProvider.ACTION_TYPE_CHILD_POSITION).getText());
                values.put("sound", dbDataProvider.getChildItem(i, RayDataProvider.SOUND_TYPE_CHILD_POSITION).getText());
                values.put("time", dbDataProvider.getChildItem(i, RayDataProvider.TIME_TYPE_CHILD_POSITION).getText());
                values.put("extra", dbDataProvider.getChildItem(i, RayDataProvider.EXTRAS_TYPE_CHILD_POSITION).getText());

                writeDb.insert(dbHelper.currTableName, null, values);
            }
            dbHelper.close();
        }
    }

    /**
     * The no-argument forms always force a write.
     */
    public void updateDBSync(){
        updateDBSync(true);
    }

    public void updateDBAsync(){
        updateDBAsync(true);
    }

    /**
     * Counts the request and, when forced or on every fourth call, schedules
     * RLMCleanAndWriteIntoDB to run later on the main thread instead of writing now.
     */
    public void updateDBAsync(boolean force){
        if(global_critical_permissions_failure) return;
        MyDebugger.snackbar("updateDBAsync, counter = "+dbUpdateFrequencyCounter+"   force = "+force);
        // Pre-increment comes before the modulo: starting at 0, non-forced calls 1 to 3 return and
        // call 4 writes; forced calls also advance the counter, which shifts that cycle.
        if((++dbUpdateFrequencyCounter % DB_UPDATE_FREQUENCY !=0) && !force) return;

        // The posted task starts a thread whose only work is posting the write back to the UI
        // thread, so RLMCleanAndWriteIntoDB itself runs on the main thread after the queued
        // messages.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                MyDebugger.snackbar("updateDBAsync, launching cleanAndWriteIntoDB()");
                synchronized (dbLock) {
                    Thread t = new Thread() {
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    RLMCleanAndWriteIntoDB();
                                }
                            });
                        }
                    };
                    t.start();

                }
            }
        };
        handlerUI.post(r);
    }

    /**
     * Same counting rule as updateDBAsync, but the write happens at once under dbLock; used when
     * the data must be stored before the next step, such as pause, stop or a project switch.
     */
    public void updateDBSync(boolean force){
        if(global_critical_permissions_failure) return;
        MyDebugger.snackbar("updateDBSync, counter = "+dbUpdateFrequencyCounter+"   force = "+force);
        if((++dbUpdateFrequencyCounter % DB_UPDATE_FREQUENCY !=0) && !force) return;

        MyDebugger.snackbar("updateDBSync, launching cleanAndWriteIntoDB()");
        synchronized (dbLock) {
            RLMCleanAndWriteIntoDB();
        }
    }

    /**
     * Adds an untitled card with no image through addNewCard, so it gets the same placement,
     * feedback and save rules as any other new card.
     */
    public void insertDummyNewCard() {
        AbstractExpandableDataProvider dbDataProvider = getDataProvider();
        if (dbDataProvider==null) return;

        addNewCard(dbDataProvider.groupItemFactory(
                getString(R.string.untitled_label), null, null));
    }

    /**
     * Places the card, vibrates if media feedback is on, and requests a non-forced save, so only
     * every fourth such request actually writes; onPause and onStop force the rest.
     */
    public void addNewCard(Pair<AbstractExpandableDataProvider.GroupData, List<AbstractExpandableDataProvider.ChildData>> item) {
        putNewCard(item);
        if (global_setting_media_feedback) vibrationManager.doVibrate();
        updateDBAsync(false);
    }

    /**
     * Inserts either after the last active card or at the end depending on the setting, makes the
     * new card last active, scrolls to it, and refreshes start times and the whole list.
     */
    public void putNewCard(Pair<AbstractExpandableDataProvider.GroupData, List<AbstractExpandableDataProvider.ChildData>> item) {
        AbstractExpandableDataProvider dbDataProvider = getDataProvider();
        if (dbDataProvider==null) return;

        if (global_setting_add_group_to_last_active) {
            // With last active 2 the card goes to index 3 and 3 becomes last active; with the
            // initial -1 it goes to index 0.
            dbDataProvider.addGroupItem(++mLastActiveGroupPosition, item);
            setLastActiveGroup(mLastActiveGroupPosition);
            try {
                ((RayRecyclerListViewFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_LIST_VIEW)).scrollToGroupItem(mLastActiveGroupPosition);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        else {
            // Appended cards sit at groupCount - 1; if the scroll throws, the last active position
            // is left unchanged because the assignment follows it in the same try.
            putNewCardAtEnd(item);
            try {
                ((RayRecyclerListViewFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_LIST_VIEW)).scrollToGroupItem(dbDataProvider.getGroupCount() - 1);
                setLastActiveGroup(dbDataProvider.getGroupCount() - 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        getDataProvider().recalculateStartTimes();
        crudeNotifyAllDataChanged();
    }


    /**
     * Bare append with no save, refresh or last active update; the DB readers use it for bulk
     * loading and notify once at the end.
     */
    public void putNewCardAtEnd(Pair<AbstractExpandableDataProvider.GroupData, List<AbstractExpandableDataProvider.ChildData>> item) {
        AbstractExpandableDataProvider dbDataProvider = getDataProvider();
        if (dbDataProvider==null) return;

        dbDataProvider.addGroupItem(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // The search field is the action view of the search menu item; submitting opens
        // SearchableActivity, whose chosen position comes back through SEARCH_ACTIVITY.
        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Intent intent = new Intent(getApplicationContext(), SearchableActivity.class);
                intent.putExtra("query", query);
                startActivityForResult(intent, SEARCH_ACTIVITY);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The drawer toggle consumes home-button presses before the menu ids are checked.
        if (toggle.onOptionsItemSelected(item)) {return true;}

        int id = item.getItemId();

        if (id == R.id.action_settings) {
            Intent intent_settings = new Intent(getApplicationContext(), SettingsActivity.class);
            startActivityForResult(intent_settings, SETTINGS_ACTIVITY);

            return true;
        }

        if (id == R.id.action_about) {
            putAboutDialog();
            return true;
        }

        if (id == R.id.action_about_pro) {
            putAboutProDialog();
            return true;
        }

        if (id == R.id.action_feedback) {
            putFeedbackDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the open project: its properties plus the first card's image URI as the slot's head
     * image, then a forced write of all cards into the same slot.
     */
    public void persistCurrentPropertiesAndDB() throws Exception {
        int dbCurrentProjectNumber = Application.getCurrProjectSlot();
        // -1 is the value Application returns when no slot is current; nothing is written then.
        if (dbCurrentProjectNumber==-1) throw new Exception("MainActivity Project cannot find its own slot");

        String headImagePathTXT="";


        // An empty project or a first card without an image stores an empty head image path.
        if (getDataProvider().getGroupCount() > 0) {
            Uri headImageURI = getDataProvider().getGroupItem(0).getGroupImageUri();

            if (headImageURI!=null) {
                headImagePathTXT=headImageURI.toString();
            }
        }

        if (headImagePathTXT==null) headImagePathTXT="";
        RLMDataBaseManager.writeIntoSlot(dbCurrentProjectNumber,mCurrentSlot,headImagePathTXT);

        updateDBSync(true);
    }

    /**
     * Clears one slot and recounts; if none remain a new project is created, and if the open
     * project was erased the first remaining catalog entry is opened.
     */
    public void eraseProjectBySlotNumber(int projectSlot) {
        int dbCurrentProjectNumber = Application.getCurrProjectSlot();

        RLMDataBaseManager.clearOneSlot(projectSlot);


        Application.setProjectsCount(RLMDataBaseManager.scanProjectsCatalog());

        // createNewProject writes into the current slot number, so a new empty project reuses the
        // slot of the project just erased.
        if(Application.getProjectsCount()==0) {
            createNewProject();
        }
        else
        if (dbCurrentProjectNumber==projectSlot) {
            // the current slot was erased, switch to the first remaining project
            MyDebugger.log("deleting current slot ="+dbCurrentProjectNumber);
            // Works only when the catalog is non-empty, which the count check above makes sure of.
            ArrayList<Pair<Integer, Pair<Bitmap,String>>> catalog = RLMDataBaseManager.getAllProjectsList();
            int newSlot=catalog.get(0).first;
            selectProjectBySlot(newSlot);
        }
    }

    /**
     * Fills default properties and a fresh DB name, writes them into the current slot, empties the
     * provider and reloads it from that slot; the caller chooses the slot beforehand.
     */
    public void createNewProject() {
        mCurrentSlot.setScenarioName(getString(R.string.untitled_label));
        mCurrentSlot.setScenarioAuthor(getString(R.string.name_label));
        mCurrentSlot.setScenarioExtraData("Created on " + new SimpleDateFormat("MM / dd").format(new Date()));
        mCurrentSlot.setDBName(FileSystemUtils.generateDBName());

        // save the changes
        if (!RLMDataBaseManager.checkAvailableSlots()) MessagesUtils.messageToUser("Error creating new project");
        int projectSlot=Application.getCurrProjectSlot();
        RLMDataBaseManager.writeIntoSlot(projectSlot,mCurrentSlot,"");

        Application.incrementProjectsNumber();


        // The provider is emptied before selectProjectBySlot, whose forced save would otherwise
        // copy the previous project's cards into the new slot.
        try {
            getDataProvider().erase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        selectProjectBySlot(Application.getCurrProjectSlot());
        RLMReadFramesFromDB();
        initLastActivePosition();
        try {
            getDataProvider().recalculateStartTimes();
        } catch (Exception e) {
            e.printStackTrace();
        }
        crudeNotifyAllDataChanged();

        // The rescan's count is discarded here; the project count was already raised above.
        RLMDataBaseManager.scanProjectsCatalog();
    }

    /**
     * Saves the current project if its slot is not empty, then loads the target slot's properties
     * and cards; returns false with no switch when the target slot does not exist.
     */
    public boolean selectProjectBySlot(int projectSlot){
        // After eraseProjectBySlotNumber the current slot is already cleared, so this check stops
        // the erased cards from being saved back.
        if (!RLMDataBaseManager.isEmptySlot(Application.getCurrProjectSlot())) {

            updateDBSync(true);

            try {
                persistCurrentPropertiesAndDB();
            } catch (Exception e) {
                MyDebugger.log("persistCurrentPropertiesAndDB "+e.toString() + "|" + e.getStackTrace());
            }
        }
        RLMProjectSlotProperties slotProperties=RLMDataBaseManager.getSlotByIndex(projectSlot);
        if (slotProperties==null) return false;

        setScenarioNameToCurrentSlot(slotProperties.getScenarioName());
        mCurrentSlot.setScenarioAuthor(slotProperties.getScenarioAuthor());
        mCurrentSlot.setDBName(slotProperties.getDBName());
        mCurrentSlot.setScenarioExtraData(slotProperties.getScenarioExtraData());

        // The slot number is taken from the loaded properties rather than from the argument.
        Application.setCurrProjectSlot(slotProperties.getSlotNumber());

        // change state
        try {
            // The provider is emptied before the read because RLMReadFramesFromDB only appends.
            getDataProvider().erase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        RLMReadFramesFromDB();
        initLastActivePosition();
        try {
            getDataProvider().recalculateStartTimes();
        } catch (Exception e) {
            e.printStackTrace();
        }
        crudeNotifyAllDataChanged();

        return true;
    }

    /**
     * Stores the name and sets the toolbar title; a name equal to the untitled label, in any
     * letter case, shows the app name instead, and a null name changes nothing.
     */
    public void setScenarioNameToCurrentSlot(String scenarioName) {
        if (scenarioName == null) return;
        mCurrentSlot.setScenarioName(scenarioName);
        if (scenarioName.toLowerCase().equals(getString(R.string.untitled_label).toLowerCase())) getSupportActionBar().setTitle(getResources().getString(R.string.app_name));
        else getSupportActionBar().setTitle(mCurrentSlot.getScenarioName());
    }

    //**********Last Active Position (for insert new Card) **********
    private int mLastActiveGroupPosition = -1;
    /**
     * -1 means no card is last active, so the next insert in last-active mode lands at index 0.
     */
    private void initLastActivePosition() {
        mLastActiveGroupPosition = -1;
    }
    //***************************************************************

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.

        int id = item.getItemId();
        // Each project-changing entry saves the open project first; the drawer is closed after any
        // entry.
        switch (id){
            case R.id.nav_catalog: {
                try {
                    persistCurrentPropertiesAndDB();
                } catch (Exception e) {
                    MyDebugger.log("persistCurrentPropertiesAndDB "+e.toString());
                }
                goShowCatalog();
                break;
            }
            case R.id.nav_new_project: {
                // Saves the open project into its own slot before the slot number is switched to
                // the first free one; the reverse order would save the old cards into the new
                // slot.
                if (RLMDataBaseManager.checkAvailableSlots()) {
                    try {
                        persistCurrentPropertiesAndDB();
                    } catch (Exception e) {
                        e.printStackTrace();
                        MyDebugger.log(e.toString()+e.getStackTrace());
                    }
                    Application.setCurrProjectSlot(RLMDataBaseManager.findFirstEmptySlot());
                    createNewProject();
                }
                else {
                    if (UserManager.hasPremiumFeatures()) MessagesUtils.messageToUser("You have the max number of projects already");
                    else MessagesUtils.messageToUser("No room. Upgrade to Pro version to double number of projects");
                }

                break;
            }
            case R.id.nav_cloud: {
                goCloudMenu("");
                break;
            }
            case R.id.nav_info: {
                enterProperties();
                break;
            }

            case R.id.nav_gallery: {
                break;
            }

            case R.id.nav_slideshow: {
                // The slideshow is a separate activity, so the list entry stays checked and the
                // drawer is closed by hand before it starts.
                navigationView.getMenu().findItem(R.id.nav_gallery).setChecked(true);
                navigationView.getMenu().findItem(R.id.nav_slideshow).setChecked(false);
                MyDrawerLayout drawer = findViewById(R.id.drawer_layout);
                drawer.closeDrawers();
                item.setChecked(false);

                // start the activity
                Intent slideshowIntent=new Intent(getApplicationContext(),SlideshowActivity.class);
                slideshowIntent.putExtra("project_name",mCurrentSlot.getScenarioName());
                startActivity(slideshowIntent);

                break;
            }
            case R.id.nav_clean_project: {
                goCleanProject();
                break;
            }
            case R.id.nav_export:{
                goExport();
                break;
            }
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Shows the cloud dialog with the link as its "url" argument, an empty string when opened from
     * the drawer; DialogFragment.show commits its own transaction.
     */
    private void goCloudMenu(String action) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        CloudMenuFragment cloudMenuFragment = new CloudMenuFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", action);
        cloudMenuFragment.setArguments(bundle);
        cloudMenuFragment.show(this.getSupportFragmentManager(),FRAGMENT_TAG_CLOUD_FRAGMENT);
        ft.commit();
    }

    public void goCloudPlansMenu() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        CloudTariffPlansDialog cloudTariffPlansDialog = new CloudTariffPlansDialog();
        cloudTariffPlansDialog.show(this.getSupportFragmentManager(),FRAGMENT_TAG_CLOUD_PLANS);
        ft.commit();
    }


    /**
     * Writes the cards synchronously first so the catalog reads the current project's latest
     * state.
     */
    private void goShowCatalog() {
        updateDBSync();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ProjectsCatalogFragment projectsCatalogFragment = new ProjectsCatalogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("version", "1.4.1");
        projectsCatalogFragment.setArguments(bundle);
        projectsCatalogFragment.show(getSupportFragmentManager(), "catalog");
        ft.commit();
    }

    /**
     * Only shows the confirmation dialog; the actual erase is doCleanCurrentDB.
     */
    public void goCleanProject() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        CleanProjectFragment cleanProjectFragment = new CleanProjectFragment();
        cleanProjectFragment.show(this.getSupportFragmentManager(),"erase");
        ft.commit();
        getDataProvider().recalculateStartTimes();
    }

    /**
     * Empties the provider and forces a write, so the slot keeps no cards; then refreshes the list
     * and resets the last active position.
     */
    public void doCleanCurrentDB(){

        getDataProvider().erase();

        updateDBSync();
        allDataWasModified();
    }

    /**
     * Same as dataWasModified, plus a reset of the last active card to none.
     */
    public void allDataWasModified() {
        dataWasModified();
        initLastActivePosition();
    }

    /**
     * Forced asynchronous save, start time recalculation and a full list refresh; the usual
     * follow-up to any card edit.
     */
    public void dataWasModified() {
        updateDBAsync();
        getDataProvider().recalculateStartTimes();
        crudeNotifyAllDataChanged();
    }

    /**
     * Reads back the same name, author and extra keys that enterProperties put into the dialog's
     * arguments, then saves the project.
     */
    @Override
    public void onFinishPropertiesDialog(Bundle bundle) {
        setScenarioNameToCurrentSlot(bundle.getString("name"));
        mCurrentSlot.setScenarioAuthor(bundle.getString("author"));
        mCurrentSlot.setScenarioExtraData(bundle.getString("extra"));

        try {
            persistCurrentPropertiesAndDB();
        } catch (Exception e) {
            e.printStackTrace();
            MyDebugger.log(e.toString
                    ());
        }
    }

    public Fragment SEARCH_getListViewFragment()
    {
        return getSupportFragmentManager().findFragmentByTag(FRAGMENT_LIST_VIEW);
    }

    /**
     * Branches on the request code; image results go through processSwitchWithResult with the card
     * position remembered earlier.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // PICK_PHOTO is an image picked from a file and TAKE_PHOTO a photo taken with the camera.
        // Both go on to processSwitchWithResult with the card position remembered in
        // onChildItemClicked.
        super.onActivityResult(requestCode, resultCode, data);
        // Cleared on every result so EXIF text from an earlier photo is never applied to a later
        // image.
        exifDataDirect=null;

        if ( (requestCode==PickerFragment.TAKE_PHOTO || requestCode==PickerFragment.PICK_PHOTO)) {
            if (requestCode==PickerFragment.TAKE_PHOTO) {
                MyDebugger.log("MainActivity onActivityResult: TAKE_PHOTO caught");
                if(data!=null) {
                    exifDataDirect = data.getStringExtra(DIRECT_EXIF_KEY);
                }
                // The fields are empty after the activity was recreated while the camera was open;
                // the copies restored from prefs in onCreate are used then, and the photo is
                // passed to the media scanner before processing.
                if (mFileWitPathUri==null || mFileWitPathUri.get()==null) {
                    MyDebugger.log("MainActivity onActivityResult: request restore Uri");
                    mFileWitPathUri = savedPickerFragUri;
                }
                if (mCurrentPhotoPath==null || mCurrentPhotoPath.isEmpty()) {
                    MyDebugger.log("MainActivity onActivityResult: request restore Path");
                    mCurrentPhotoPath = savedPickerFragPath;
                }

                // add photo to gallery
                galleryAddPic(mCurrentPhotoPath);

            }
            // Camera and picker results both take this path; result codes other than OK are
            // ignored inside.
            processSwitchWithResult(requestCode, resultCode, data);
            MyDebugger.log("MainActivity onActivityResult: TAKE_PHOTO caught");
        }
        if (requestCode==FINGER_PAINT_ACTIVITY) {
            Bitmap paintedBitmap;
            // A cancelled painting returns early; the remaining branches test other request codes,
            // so nothing else is skipped.
            if (resultCode != RESULT_OK)
                return;
            // The saver stores the bitmap and reports back through onBitmapSavedToGallery with
            // this card position.
            SaveBitmapToDevice saver = new SaveBitmapToDevice(this,getContentResolver(), groupPosition_for_image_entry);
            paintedBitmap = Application.getBitmapForFingerPaint();
            saver.execute(paintedBitmap);

        }
        if (requestCode==SETTINGS_ACTIVITY) {
            updatePerSettings();
        }
        if (requestCode==SEARCH_ACTIVITY) {
            // -1 means no search hit was chosen, or no result data came back.
            int goToGroupPosition = -1;

            if (data != null) {
                goToGroupPosition = data.getIntExtra("goToGroupPosition", -1);
            }
            if (goToGroupPosition!=-1) {
                // Positions are 0-based but shown 1-based, so a hit at position 4 is announced as
                // frame 5.
                Snackbar.make(findViewById(R.id.container), getString(R.string.snack_bar_jumping_2_frame) + (goToGroupPosition+1),
                        Snackbar.LENGTH_SHORT)
                        .setAction("", null).show();
                // scroll to desired position
                try {
                    Fragment rvListFragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_LIST_VIEW);
                    ((RayRecyclerListViewFragment) rvListFragment).scrollToGroupItem(goToGroupPosition);
                    ((RayRecyclerListViewFragment) rvListFragment).expandGroup(goToGroupPosition);
                    setLastActiveGroup(goToGroupPosition);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

        try {
            // When the billing helper does not handle the result, the purchase status is queried
            // afresh instead.
            if (requestCode==IAB_PURCHASE_ACTION) {
                boolean eatThis=mInAppPurchaseManager.mHelper.handleActivityResult(requestCode, resultCode, data);
                if(!eatThis) {
                    requestIabProStatus();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns an OK picker or camera result into an image on the remembered card; other result codes
     * change nothing.
     */
    private void processSwitchWithResult(int requestCode, int resultCode,final Intent data) {
        switch (requestCode) {
            case PickerFragment.PICK_PHOTO: {
                //code for open gallery to pick an image - side action
                if (resultCode == RESULT_OK) {
                    Log.d(TAG, "Picked a photo.");
                    Uri returnUri = data.getData();
                    // The persistable grant keeps the picked document readable after a restart.
                    // Only read is taken: the image is never written, and a read-only provider
                    // refuses more. takePersistableUriPermission exists from API 19.
                    if (Build.VERSION.SDK_INT > 18) getContentResolver().takePersistableUriPermission(returnUri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    // Routed through the same entry point as the picker dialog so both paths share
                    // setImageAndRenew.
                    onPickerButtonClicked(groupPosition_for_image_entry,childPosition_for_image_entry,returnUri);
                }
                break;
            }
            // The camera result carries no URI; the image is the file prepared in
            // startAction_TakePhoto, held in mFileWitPathUri.
            case PickerFragment.TAKE_PHOTO: {
                // result handler for PicFragment

                if (resultCode == RESULT_OK) {
                    MyDebugger.log("MainActivity processSwitchWithResult: case TAKE_PHOTO caught");
                    MyDebugger.log("MainActivity processSwitchWithResult: 2 | Uri = "+mFileWitPathUri.get());
                    // complete the task of image showing
                    onPickerButtonClicked(groupPosition_for_image_entry,childPosition_for_image_entry,mFileWitPathUri.get());
                    MyDebugger.log("MainActivity processSwitchWithResult: 3");

                }

                break;
            }
        }
    }

    /**
     * Opens the properties dialog prefilled with the current name, author and extra text; its
     * result comes back through onFinishPropertiesDialog.
     */
    private void enterProperties() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        EnterPropertiesFragment enterPropertiesFragment = new EnterPropertiesFragment();
        Bundle bundle = new Bundle();
        bundle.putString("name", mCurrentSlot.getScenarioName());
        bundle.putString("author", mCurrentSlot.getScenarioAuthor());
        bundle.putString("extra", mCurrentSlot.getScenarioExtraData());
        enterPropertiesFragment.setArguments(bundle);
        enterPropertiesFragment.show(this.getSupportFragmentManager(),"enter");
        ft.commit();
    }

    /**
     * Makes sure the export folder exists and opens the PDF export dialog with its path; a failed
     * mkdirs is only logged.
     */
    private void goExport() {
        File deliverDirFile=FileSystemUtils.getSpecificFolder(FileSystemUtils.GENERIC_EXPORT_MEDIA_TYPE);

        if (!deliverDirFile.exists())
        {
            if (!deliverDirFile.mkdirs()) {
                MyDebugger.log("MainActivity failed to create directory");
            }
        }

        if(deliverDirFile!=null) doExport (deliverDirFile.getPath());
    }

    private void doExport(String dirTXT) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        PDFExportFragment exportToPDFFragment = new PDFExportFragment();
        Bundle bundle = new Bundle();
        bundle.putString("path", dirTXT);
        exportToPDFFragment.setArguments(bundle);
        exportToPDFFragment.show(this.getSupportFragmentManager(),"pdf_export");
        ft.commit();
    }

    /**
     * Builds the billing manager on the UI thread 10 ms after posting, from a key joined from four
     * string resources; nothing happens if the container is missing.
     */
    private void createIABManager_THREAD()
    {
        if (container == null || context == null) return;
        container.postDelayed(new Runnable() {
            @Override
            public void run() {
                mInAppPurchaseManager = new InAppBillingManager(context,
                        getString(R.string.key_part1) + getString(R.string.key_part2) + getString(R.string.key_part3) + getString(R.string.key_part4)
                );
            }
        },10);

    }

    /**
     * Starts the purchase for a plan index; it stops with a message when billing is not ready and
     * throws for an index outside the SKU table.
     */
    public void doProceedWithSubscription(int planID) {
        if (mInAppPurchaseManager==null) {
            MessagesUtils.messageToUser("Connection error: in-app purchase init impossible. Try later"); return;
        }
        if (mInAppPurchaseManager.mPurchaseFinishedListener==null) {
            MessagesUtils.messageToUser("Connection error: in-app purchase init impossible. Try later"); return;
        }

        // Valid plans are 1 to length - 1, so index 0 is never purchasable; with four SKU names
        // only 1, 2 and 3 pass.
        if (planID <1 || planID >= InAppBillingManager.skuNamesArray.length)
            throw new IllegalArgumentException("Wrong plan ID given to IAP manager");
        String sku=InAppBillingManager.skuNamesArray[planID];

        try {
            mInAppPurchaseManager.mHelper.launchPurchaseFlow(
                    this,
                    sku,
                    IAB_PURCHASE_ACTION,
                    mInAppPurchaseManager.mPurchaseFinishedListener,
                    getCurrentDeveloperPayload("purchase name"));
        } catch (Exception e) {
            // Any launch failure falls back to a fresh status query so the UI reflects the real
            // subscription state.
            requestIabProStatus();
        }
    }

    /**
     * Builds a payload string as "purchase_" plus app name, purchase name and locale, then the
     * short date and medium time, each set off by "//".
     */
    private String getCurrentDeveloperPayload(String purchaseName) {
        String date = DateFormat.getDateInstance( DateFormat.SHORT, Locale.getDefault() ).format( new Date() );
        String time = DateFormat.getTimeInstance( DateFormat.MEDIUM, Locale.getDefault() ).format( new Date() );
        return "purchase_"+getResources().getString(R.string.app_name)+purchaseName+ Locale.getDefault().toString()+"//"+date+"//"+time;
    }

    private void requestIabProStatus(){
        if (mInAppPurchaseManager!=null) mInAppPurchaseManager.requestIabStatus();
    }
    //************scheduled events from IAB manager
    @Override
    public void onIabInitCompletedOK(){
        // The error flag is only touched while a manager exists; the status query follows either
        // way and is a no-op without one.
        if (mInAppPurchaseManager!=null) UserManager.wasIabErrorInit=false;
        requestIabProStatus();
    }

    @Override
    public void onIabInitCompletedwithERROR(){
        if (mInAppPurchaseManager!=null) UserManager.wasIabErrorInit=true;
    }

    //************scheduled events from IAB manager
    @Override
    public void onPurchaseRequestFinished(){
        requestIabProStatus();
    }

    /**
     * Encodes active plans as decimal digits and stores them: ultimate adds 100, advanced 10,
     * standard 1, so standard plus advanced gives 11; a failed query keeps the previous plan code.
     */
    @Override
    public void onQueryFinished(IabStatusData result){
        int tariffCode=0;

        if (result.requestError) UserManager.wasIabErrorQuery =true;
        else UserManager.wasIabErrorQuery =false;
        if (!result.requestError) {
            tariffCode+=(result.isULTIMATEPlanActive ? 100 : 0) +
                        (result.isADVANCEDPlanActive ? 10 : 0) +
                        (result.isSTANDARDPlanActive ? 1 : 0);
            Application.setCloudTariffPlan(tariffCode);
        }

        // Open cloud dialogs are refreshed even after a failed query, so they can show the error
        // state.
        updateCloudFragments();
    }


    /**
     * Refreshes whichever cloud dialogs are currently shown; each is looked up by its tag and
     * skipped when absent.
     */
    public static void updateCloudFragments() {
        Fragment fragment;
        FragmentManager fm=main_activity.getSupportFragmentManager();

        fragment=fm.findFragmentByTag(FRAGMENT_TAG_CLOUD_FRAGMENT);
        if(fragment!=null) ((CloudMenuFragment)fragment).refreshIAPData();
        fragment=fm.findFragmentByTag(FRAGMENT_TAG_CLOUD_PLANS);
        if(fragment!=null) ((CloudTariffPlansDialog)fragment).updateControls();
    }

    /**
     * Rechecks permissions, prepares the Realm manager and preferences, reloads the current slot's
     * properties and title, then opens a cloud link stored by onNewIntent.
     */
    @Override
    public void onResume() {
        super.onResume();

        try {
            // Any failure from the permission helper is swallowed so resuming can continue.
            checkPermissions();
        } catch (Exception e) {
        }

        // RLMDataBaseManager is initialised here, before the slot load below uses it.
        RLMDataBaseManager.init(context);
        Application.setSharedPreferences(getSharedPreferences(RAY_SB_PREFS_TAG, MODE_PRIVATE));

        // With no saved projects there is no slot to load, and mCurrentSlot keeps its values.
        if (Application.getProjectsCount()>0) RLMDataBaseManager.loadCurrentSlotFromRLM(mCurrentSlot,Application.getCurrProjectSlot());

        setScenarioNameToCurrentSlot(mCurrentSlot.getScenarioName());
        MyDebugger.log("MainActivity onResume");

        // The pending link is cleared before use so a later resume does not open it again.
        if (initiateCloudLoading) {
            String action=cloudAddress;
            initiateCloudLoading=false;
            cloudAddress="";
            goCloudMenu(action);
        }

    }


    @Override
    public void onPause() {
        super.onPause();
        // Forced write, so card edits made since the last counted save are stored before the
        // activity leaves the foreground.
        updateDBSync(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // The billing manager may still be null if its delayed creation never ran; the failure
            // is caught.
            mInAppPurchaseManager.onDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        }

        RLMDataBaseManager.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Writes the cards, then stores launch count, camera target, promo flag and entry
        // positions with commit, which writes synchronously before returning.
        updateDBSync(true);
        SharedPreferences sharedPref = getSharedPreferences(RAY_SB_PREFS_TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("launches", global_launches);
        String uriStr;
        // A null saved URI makes toString throw; an empty string is stored instead, and onCreate
        // parses it back.
        try {
            uriStr = savedPickerFragUri.get().toString();
        } catch (Exception e) {
            uriStr = "";
            e.printStackTrace();
        }
        editor.putString("uri", uriStr);
        editor.putString("uri_path", savedPickerFragPath);
        editor.putBoolean("needToSHowPromo", global_needToSHowPromo);
        editor.putInt("gP_4entry", groupPosition_for_image_entry);
        editor.putInt("chP_4entry", childPosition_for_image_entry);
        editor.commit();
    }

    /**
     * Shows the promo dialog with empty arguments; called only on a fresh start while the promo
     * flag was set.
     */
    private void putPreReleasePromoDialog() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        PreReleasePromoDialogFragment promoFragment = new PreReleasePromoDialogFragment();
        Bundle bundle=new Bundle();
        promoFragment.setArguments(bundle);
        promoFragment.show(this.getSupportFragmentManager(),"promo");
        ft.commit();

    }

    /**
     * Sets the promo flag again so onStop stores it and the next fresh start shows the promo.
     */
    public void restorePreReleasePromoFlag()
    {
        global_needToSHowPromo=true;
    }

    /**
     * Passes the installed versionName to the about dialog, or an empty string when the package
     * lookup fails.
     */
    private void putAboutDialog() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        AboutDialogFragment aboutFragment = new AboutDialogFragment();
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String version = pInfo == null  ? "" : pInfo.versionName;
        Bundle bundle=new Bundle();
        bundle.putString("version", version);
        aboutFragment.setArguments(bundle);

        aboutFragment.show(this.getSupportFragmentManager(),"about");
        ft.commit();
    }

    private void putAboutProDialog() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        AboutProDialogFragment aboutFragment = new AboutProDialogFragment();
        PackageInfo pInfo = null;
        Bundle bundle = new Bundle();
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String version = pInfo == null  ? "" : pInfo.versionName;
        bundle.putString("version", version);

        aboutFragment.setArguments(bundle);
        aboutFragment.show(this.getSupportFragmentManager(),"aboutPro");
        ft.commit();
    }

    private void putFeedbackDialog() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        FeedbackDialogFragment feedbackFragment = new FeedbackDialogFragment();
        Bundle bundle=new Bundle();
        bundle.putString("version", "1.4.1");
        feedbackFragment.setArguments(bundle);
        feedbackFragment.show(this.getFragmentManager(),"feedback");
        ft.commit();
    }

    /**
     * Offers undo through an indefinite snackbar that a timer dismisses after 20000 ms,
     * recalculates start times, saves with force and moves the last active card to the one before
     * the removed card.
     */
    public void onGroupItemRemoved(int groupPosition) {

        Snackbar snackbar = Snackbar
                .make(
                        findViewById(R.id.container),
                        R.string.snack_bar_text_group_item_removed,
                        Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.snack_bar_action_undo, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onItemUndoActionClicked();
                    }
                });
        snackbar.show();
        // This Handler binds to the looper of the calling thread, the UI thread for list
        // callbacks.
        Handler killTimer = new Handler();
        // dismiss the undo offer after a while
        killTimer.postDelayed(new Runnable() {
            @Override
            public void run() {
                snackbar.dismiss();
            }
        },20000);//Milliseconds

        getDataProvider().recalculateStartTimes();

        updateDBAsync();

        if (global_setting_media_feedback){vibrationManager.doVibrate();}

        // Removing card 3 makes card 2 last active; removing card 0 gives -1, so the next
        // last-active insert goes to index 0.
        setLastActiveGroup(groupPosition - 1);
    }

    /**
     * A removed child changes the saved data, so start times are recalculated and a non-forced
     * save is requested.
     */
    public void onChildItemRemoved(int groupPosition, int childPosition) {

        getDataProvider().recalculateStartTimes();
        updateDBAsync(false);
        setLastActiveGroup(groupPosition - 1);
    }

    /**
     * Marks the card as last active; the dialog's outcome arrives in
     * onNotifyExpandableItemPinnedDialogDismissed with child -1 for a group.
     */
    public void onGroupItemPinned(int groupPosition) {
        ExpandableItemPinnedMessageDialogFragment.newInstance(groupPosition, -1);
        setLastActiveGroup(groupPosition);
    }
    /**
     * Reordering changes the start times of the cards between old and new place, so they are
     * recalculated before the forced save.
     */
    public void onGroupItemMoved(int groupPosition) {
        getDataProvider().recalculateStartTimes();
        updateDBAsync();
    }

    public void onChildItemPinned(int groupPosition, int childPosition) {
        ExpandableItemPinnedMessageDialogFragment.newInstance(groupPosition, childPosition);
        setLastActiveGroup(groupPosition);
    }

    /**
     * Tapping a card that was left swiped open unpins it and redraws that row; either way the card
     * becomes last active.
     */
    public void onGroupItemClicked(int groupPosition){
        Fragment rvListFragment;
        rvListFragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_LIST_VIEW);

        final AbstractExpandableDataProvider.GroupData groupItem = getDataProvider().getGroupItem(groupPosition);

        if (groupItem.isPinnedToSwipeLeft()) {
            // unpin if tapped the pinned item
            groupItem.setPinnedToSwipeLeft(false);
            try {
                ((RayRecyclerListViewFragment)rvListFragment).notifyGroupItemChanged(groupPosition);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        setLastActiveGroup(groupPosition);

    }

    /**
     * Puts the card's current picture into Application for FingerPaintActivity, trying the cached
     * bitmap, then loading from the image URI, then a placeholder drawable.
     */
    public void startAction_FingerPainter(int groupPosition) {
        // The saved painting goes to this frame (the paint button bypasses onChildItemClicked).
        groupPosition_for_image_entry = groupPosition;
        Intent intent = new Intent(getApplicationContext(), FingerPaintActivity.class);

        AbstractExpandableDataProvider dataProvider=getDataProvider();
        if (dataProvider==null) {
            MessagesUtils.messageToUser("ERROR: access to database failed in FingerPaint preparation");
            return;
        }

        Bitmap sourceBitmap=dataProvider.getGroupItem(groupPosition).getGroupImage();

        if(sourceBitmap == null)
        {
            Uri sourceUri=dataProvider.getGroupItem(groupPosition).getGroupImageUri();
            if (sourceUri!=null) {
                sourceBitmap = ImageLoader.forceRequestImage(sourceUri);
            }
            else {
                sourceBitmap = BitmapFactory.decodeResource(this.getResources(),
                        R.drawable.ray_empty_image);
            }
        }



        // Handed over through Application; the painted result is read back the same way in
        // onActivityResult for FINGER_PAINT_ACTIVITY.
        Application.setBitmapForFingerPaint(sourceBitmap);

        startActivityForResult(intent, FINGER_PAINT_ACTIVITY);
    }

    /**
     * The chosen document comes back as PICK_PHOTO and is applied to the card remembered in
     * groupPosition_for_image_entry.
     */
    public void startAction_PickPhotoFile() {
        // ACTION_OPEN_DOCUMENT returns a document URI whose permission the PICK_PHOTO case
        // of processSwitchWithResult can persist.
        Intent returnIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        // Filter to show only images, using the image MIME data type.
        returnIntent.setType("image/*");

        startActivityForResult(returnIntent, PickerFragment.PICK_PHOTO);
    }

    /**
     * File path of the pending camera photo; onActivityResult falls back to savedPickerFragPath
     * when this is empty after recreation.
     */
    private String mCurrentPhotoPath;

    /**
     * URI of the pending camera photo, read by the TAKE_PHOTO case of processSwitchWithResult.
     */
    private ProtectedUri mFileWitPathUri = new ProtectedUri();
    /**
     * Prepares an output file and starts the camera only when an activity can handle the capture
     * intent; without one nothing happens.
     */
    public void startAction_TakePhoto(){

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            MyDebugger.log("MainActivitytakeImage activated...");
            File photoFile = null;
            // If getOutputMediaFile throws, genFile keeps this placeholder built from nulls and
            // its fields are copied below.
            ComplexFileLocator genFile=new ComplexFileLocator(null,null,null);
            try {
                genFile=FileSystemUtils.getOutputMediaFile(FileSystemUtils.CURRENT_FOLDER_IMAGE_MEDIA_TYPE);
            } catch (IOException ex) {
                Snackbar.make(container,
                        "There was an error accessing the memory...",
                        Snackbar.LENGTH_LONG)
                        .setAction(null, null).show();
                MyDebugger.log("MainActivitygetOutputMediaFile ERROR, generated file  = "+genFile.file+" error = "+ex.toString());
                // Error occurred while creating the File
            }
            // Continue only if the File was successfully created
            photoFile=genFile.file;
            // The target is mirrored into the saved fields so onStop persists it and the result
            // can still be matched after the process is recreated.
            mCurrentPhotoPath=genFile.path;
            mFileWitPathUri = genFile.protectedUri;
            savedPickerFragUri=mFileWitPathUri;
            savedPickerFragPath=mCurrentPhotoPath;

            if (photoFile != null) {

                Uri photoURI;
                // FileProvider only hands out URIs for the authority it is declared with, here the
                // package name plus ".fileprovider".
                String authority = getApplicationContext().getPackageName()+".fileprovider";

                photoURI = FileProvider.getUriForFile(context, authority, photoFile);

                String grantedPackage = "net.galdero.dev.raystoryboard";
                // Grants the URI to the named package with the persistable flag before the camera
                // is launched.
                grantUriPermission(
                        grantedPackage
                        , photoURI,
                                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                // From API 24 on the camera gets the FileProvider content URI; older versions get
                // a plain file URI for the same file.
                if (Build.VERSION.SDK_INT > 23) {
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                } else {
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                }
                startActivityForResult(takePictureIntent, PickerFragment.TAKE_PHOTO);

            }
        }

    }

    /**
     * Tapping a swiped child unpins it; otherwise the positions are remembered and the child's
     * type chooses the editor: image source, length picker or text dialog.
     */
    public void onChildItemClicked(int groupPosition, int childPosition){
        Fragment rvListFragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_LIST_VIEW);

        final AbstractExpandableDataProvider.ChildData childItem = getDataProvider().getChildItem(groupPosition, childPosition);

        if (childItem.isPinnedToSwipeLeft()) {
            childItem.setPinnedToSwipeLeft(false);

            try {
                ((RayRecyclerListViewFragment)rvListFragment).notifyChildItemChanged(groupPosition,childPosition);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            // Remembered before any image action starts, since the result comes back later through
            // onActivityResult or the bitmap saver.
            groupPosition_for_image_entry = groupPosition;
            childPosition_for_image_entry = childPosition;

            if (childItem.getChildType()==RayDataProvider.CHILD_TYPE_IMAGE) {
                fineNotifyGroupItemChanged(groupPosition_for_image_entry);

                // A method other than unknown skips the dialog; only CAMERA, FILEPICK and
                // FINGER_PAINT start an action, and any other value does nothing.
                String method = Application.getImageEntryMethod();
                if (method.equals(Application.KEY_IMAGE_ENTRY_METHOD_UNKNOWN)) {
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

                    PickerFragment pickerFragment = new PickerFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("GROUP_POSITION", groupPosition);
                    bundle.putInt("CHILD_POSITION", childPosition);
                    pickerFragment.setArguments(bundle);
                    pickerFragment.show(this.getSupportFragmentManager(), "picker_dialog");
                    ft.commit();
                } else {
                    if (method.equals("CAMERA")) {
                        startAction_TakePhoto();
                    } else if (method.equals("FILEPICK")) {
                        startAction_PickPhotoFile();
                    } else if (method.equals("FINGER_PAINT")) {
                        startAction_FingerPainter(groupPosition);
                    }
                }
            }
            else
            if (childItem.getChildType()==RayDataProvider.CHILD_TYPE_TIME) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

                LengthPickerFragment lengthPickerFragment = new LengthPickerFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("GROUP_POSITION", groupPosition);
                bundle.putInt("CHILD_POSITION", childPosition);
                bundle.putString("CHILD_TEXT", childItem.getText());
                lengthPickerFragment.setArguments(bundle);
                lengthPickerFragment.show(this.getSupportFragmentManager(),"lengthPicker");
                ft.commit();


            }
            else {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

                TextEnterFragment enterTextFragment = new TextEnterFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("GROUP_POSITION", groupPosition);
                bundle.putInt("CHILD_POSITION", childPosition);
                bundle.putString("CHILD_TEXT", childItem.getText());
                enterTextFragment.setArguments(bundle);
                enterTextFragment.show(this.getSupportFragmentManager(),"dialog");
                ft.commit();
            }
        }

        setLastActiveGroup(groupPosition);
    }


    /**
     * Accepts only String payloads from the text dialog and throws IllegalArgumentException for
     * any other type.
     */
    @Override
    public void onTextEntered(int groupPosition, int childPosition, Object ref) {

        if (!(ref instanceof String)) {
            throw new IllegalArgumentException("ref is not string");
        }
        String result=(String)ref;
        setChildText(groupPosition,childPosition,result);
    }

    /**
     * Stores the text, redraws that child row, then runs dataWasModified for the save, start time
     * and list refresh.
     */
    private void setChildText(int groupPosition, int childPosition, String result) {
        Fragment rvListFragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_LIST_VIEW);


        getDataProvider().putChildText(groupPosition, childPosition, result);
        try {
            ((RayRecyclerListViewFragment)rvListFragment).notifyChildItemChanged(groupPosition,childPosition);
        } catch (Exception e) {
            e.printStackTrace();
        }

        dataWasModified();
    }

    /**
     * Like onTextEntered, but rejects children whose type is not time, and refreshes every row
     * because the start times of the later cards change.
     */
    public void onLengthEntered(int groupPosition, int childPosition, Object ref) {

        if (!(ref instanceof String)) {
            throw new IllegalArgumentException("ref is not string");
        }

        Fragment rvListFragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_LIST_VIEW);

        AbstractExpandableDataProvider.ChildData dbDataChild = getDataProvider()
                .getChildItem(groupPosition, childPosition);

        // Guards against a length picker result being written into a non-time child after the list
        // has changed.
        if (dbDataChild.getChildType()!=RayDataProvider.CHILD_TYPE_TIME) {
            throw new IllegalArgumentException("Time is set to a child which is NOT TIME");
        }
        String result = (String) ref;


        getDataProvider().putChildText(groupPosition, childPosition, result);
        try {
            ((RayRecyclerListViewFragment)rvListFragment).notifyChildItemChanged(groupPosition,childPosition);
        } catch (Exception e) {
            e.printStackTrace();
        }

        getDataProvider().recalculateStartTimes();

        updateDBAsync();

        // Every group row from here on shows a new start time.
        crudeNotifyAllDataChanged();

    }

	/**
	 * The saved painting is applied through onPickerButtonClicked as child 0, the image child.
	 */
	@Override
	public void onBitmapSavedToGallery(int groupPos,Uri uri) {
        onPickerButtonClicked(groupPos,0,uri);
	}
	
//Image setting and renovation
	@Override
	public void onPickerButtonClicked(int groupPosition, int childPosition, Object ref) {
        // Only a Uri payload updates the card; a Bitmap payload is only logged.
        Uri uri=(Uri) ref;
        MyDebugger.log("MainActivity onPickerButtonClicked: Uri = "+uri);
        if (ref instanceof Uri) {
            MyDebugger.log("MainActivity onPickerButtonClicked: setting Image...");
            setImageAndRenew (groupPosition,uri);
        } else
        if (ref instanceof Bitmap) {
            MyDebugger.log("MainActivity onPickerButtonClicked: bitmap");
        }

    }


    /**
     * Points the card at the new URI, then appends EXIF text to its extras, either from the
     * camera's direct extra or, after a 500 ms delay, from the image's own EXIF tags; the save and
     * refresh at the end run at once in both cases.
     */
    private void setImageAndRenew(final int groupPosition, final Uri uri){
        MyDebugger.log("setImageAndRenew "+uri.getPath());
        AbstractExpandableDataProvider dbData = getDataProvider();
        InputStream inputStream = null;

        String purposefulText="";
        // The cached bitmap is cleared so the card loads its picture from the new URI.
        dbData.putGroupImage(groupPosition, null);
        dbData.putGroupImageUri(groupPosition, uri);


        // create the exif reference data
        if (exifDataDirect==null) {
            // When the stream cannot be opened or parsed, the IOException is ignored and the image
            // is still set without EXIF text.
            try {
                inputStream = getContentResolver().openInputStream(uri);
                // ExifInterface reads the attributes while it is constructed, so closing the
                // stream in finally before the delayed task runs still leaves them available.
                final ExifInterface exif = new ExifInterface(inputStream);


                // The EXIF text is added 500 ms later through navigationView's message queue.
                navigationView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String makeStr = exif.getAttribute(ExifInterface.TAG_MAKE);
                        String flenStr = exif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH);
                        String dateStr = exif.getAttribute(ExifInterface.TAG_DATETIME);
                        String exifUCStr = exif.getAttribute(ExifInterface.TAG_USER_COMMENT);

                        // Text is appended only when make, focal length, date and user comment are
                        // all present; one missing tag adds nothing.
                        if (makeStr == null || flenStr == null || dateStr == null || exifUCStr == null) {
                            return;
                        }

                        // Focal length is a rational string: "35/1" is shown as "f = 35mm" and
                        // "4250/1000" as "f = 4.25mm".
                        flenStr = BigDecimal.valueOf(exif.getAttributeDouble(ExifInterface.TAG_FOCAL_LENGTH, 0)).stripTrailingZeros().toPlainString();
                        // The block is appended to the existing extras text, so applying another
                        // image to the same card adds a second block.
                        String purposefulText = getDataProvider().getChildItem(groupPosition, RayDataProvider.EXTRAS_TYPE_CHILD_POSITION).getText()
                                + "\n[exif data]\n" +
                                makeStr + '\n' +
                                "f = " + flenStr + "mm\n" +
                                dateStr + '\n' + exifUCStr
                                ;


                        // setChildText already saves and refreshes; the posted task below repeats
                        // this and also redraws the card's rows.
                        setChildText(groupPosition, RayDataProvider.EXTRAS_TYPE_CHILD_POSITION, purposefulText);

                        handlerUI.post(new Runnable() {
                            @Override
                            public void run() {
                                updateDBAsync();
                                crudeNotifyAllDataChanged();


                                fineNotifyGroupItemChanged(groupPosition);

                                MyDebugger.log("MainActivity onPickerButtonClicked: setImageAndRenew finished");
                            }
                        });
                    }
                }, 500);
            }
            catch (IOException e)
            {
            }
            finally {
                if (inputStream!=null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						
					}
				}
            }
        } else {
            // Camera-supplied EXIF text is appended as it is, after the same header line.
            purposefulText = getDataProvider().getChildItem(groupPosition, RayDataProvider.EXTRAS_TYPE_CHILD_POSITION).getText()
                    + "\n[exif data]\n" + exifDataDirect;
            setChildText(groupPosition, RayDataProvider.EXTRAS_TYPE_CHILD_POSITION, purposefulText);

            handlerUI.post(new Runnable() {
                @Override
                public void run() {
                    updateDBAsync();
                    crudeNotifyAllDataChanged();
                    fineNotifyGroupItemChanged(groupPosition);

                    MyDebugger.log("MainActivity onPickerButtonClicked: setImageAndRenew finished");
                }
            });
        }


        // finally, signal to refresh
        updateDBAsync();
        // Runs right away, before the delayed EXIF task, so the new image shows at once.
        crudeNotifyAllDataChanged();
        fineNotifyGroupItemChanged(groupPosition);
        MyDebugger.log("MainActivity onPickerButtonClicked: setImageAndRenew finished");

    }

    /**
     * Rebinds every list row; any failure, such as the list fragment not being attached yet, is
     * printed and ignored.
     */
    public void crudeNotifyAllDataChanged(){
        try {
            RayRecyclerListViewFragment rayListFragment = (RayRecyclerListViewFragment)
                    getSupportFragmentManager().findFragmentByTag(FRAGMENT_LIST_VIEW);
            rayListFragment.notifyDataSetChanged();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posted to the UI handler; redraws the card row and its child rows 0 to 4, the five children
     * each card is built with.
     */
    public void fineNotifyGroupItemChanged(final int gPos){
    handlerUI.post(new Runnable() {
        @Override
        public void run() {
            Fragment rvListFragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_LIST_VIEW);
            try {
                ((RayRecyclerListViewFragment)rvListFragment).notifyGroupItemChanged(gPos);
                ((RayRecyclerListViewFragment)rvListFragment).notifyChildItemChanged(gPos,0);
                ((RayRecyclerListViewFragment)rvListFragment).notifyChildItemChanged(gPos,1);
                ((RayRecyclerListViewFragment)rvListFragment).notifyChildItemChanged(gPos,2);
                ((RayRecyclerListViewFragment)rvListFragment).notifyChildItemChanged(gPos,3);
                ((RayRecyclerListViewFragment)rvListFragment).notifyChildItemChanged(gPos,4);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    });
}

    /**
     * Posted version of notifyChildItemChanged for a single child row.
     */
    public void fineNotifyChildItemChanged(final int gPos,final int chPos){
        handlerUI.post(new Runnable() {
            @Override
            public void run() {
                Fragment rvListFragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_LIST_VIEW);
                try {
                    ((RayRecyclerListViewFragment)rvListFragment).notifyChildItemChanged(gPos,chPos);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Restores the most recent removal; the provider returns a packed position, or -1 when there
     * is nothing to restore.
     */
    private void onItemUndoActionClicked() {
        Fragment rvListFragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_LIST_VIEW);


        long result = getDataProvider().undoLastRemoval();
        if (result == -1) {
            return;
        }
        // A packed position whose child part is -1 stands for a whole card, so the card row is
        // restored instead of one child.
        int groupPosition = RecyclerViewExpandableItemManager.getPackedPositionGroup(result);
        int childPosition = RecyclerViewExpandableItemManager.getPackedPositionChild(result);

        if (childPosition == -1) {
            // group item
            try {
                ((RayRecyclerListViewFragment)rvListFragment).notifyGroupItemRestored(groupPosition);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // child item
            try {
                ((RayRecyclerListViewFragment)rvListFragment).notifyChildItemRestored(groupPosition, childPosition);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        getDataProvider().recalculateStartTimes();

        // Forced save so the restored card is written back in place of the removal.
        updateDBAsync();
    }

    /**
     * Values below -1 are clamped to -1, meaning no card; a position past the last card throws
     * IndexOutOfBoundsException.
     */
    public void setLastActiveGroup(int gPosition) {
        if (gPosition < -1) {
            gPosition = -1;
        }
        if (gPosition > getDataProvider().getGroupCount()-1) {
            throw new IndexOutOfBoundsException("Last Active Group = "+gPosition+", while groupCount is "+getDataProvider().getGroupCount());
        }
        mLastActiveGroupPosition = gPosition;
    }

    /**
     * Applies the pinned state chosen in the dialog and redraws that row; childPosition -1 marks a
     * card rather than a child.
     */
    @Override
    public void onNotifyExpandableItemPinnedDialogDismissed(int groupPosition, int childPosition, boolean pinned) {
        Fragment rvListFragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_LIST_VIEW);

        if (childPosition == -1) {
            // group item
            getDataProvider().getGroupItem(groupPosition).setPinnedToSwipeLeft(pinned);
            try {
                ((RayRecyclerListViewFragment)rvListFragment).notifyGroupItemChanged(groupPosition);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // child item
            getDataProvider().getChildItem(groupPosition, childPosition).setPinnedToSwipeLeft(pinned);
            try {
                ((RayRecyclerListViewFragment)rvListFragment).notifyChildItemChanged(groupPosition, childPosition);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the provider from the fragment tagged FRAGMENT_TAG_DATA_PROVIDER, or null until that
     * fragment is added; most card methods check for null.
     */
    public AbstractExpandableDataProvider getDataProvider() {
        Fragment rvDataFragment;
        FragmentManager fm = getSupportFragmentManager();

        rvDataFragment = fm.findFragmentByTag(FRAGMENT_TAG_DATA_PROVIDER);
        if (rvDataFragment!=null) {
            return ((RayDataProviderFragment) rvDataFragment).getDataProvider();
        }
        return null;
    }

    /**
     * Asks the media scanner to index the photo file so it appears in the gallery; the path is
     * parsed as a URI to extract its file path.
     */
    public void galleryAddPic(String photoPath) {
        try {
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            File f = new File(Uri.parse(photoPath).getPath());
            Uri contentUri = Uri.fromFile(f);
            mediaScanIntent.setData(contentUri);
            this.sendBroadcast(mediaScanIntent);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure is rethrown as a RuntimeException, so it propagates to the caller,
            // onActivityResult.
            throw new RuntimeException("galleryAddPic ERROR: "+e.getMessage());
        }
    }


}
