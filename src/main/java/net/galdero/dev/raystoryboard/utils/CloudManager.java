/*
 * Uploads the open storyboard to Firestore and downloads one back into a new project, showing
 * progress in a shared ProgressDialog. Saving goes saveStoryBoard, then a uniqueness query on a
 * fresh uid, then a header document named from that uid, then one document per frame in its
 * sub-collection; each step starts inside the previous step's Firestore callback. Loading goes
 * loadStoryBoard, then a query that must find exactly one header, then a new local project filled
 * from it, then an ordered frame query whose images are written to device files. All state is
 * static (the context set by the constructor, the dialog and the last header map), and the casts
 * and the media scan expect that context to be the MainActivity.
 */
package net.galdero.dev.raystoryboard.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Base64;
import android.util.Pair;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.galdero.dev.raystoryboard.Application;
import net.galdero.dev.raystoryboard.MainActivity;
import net.galdero.dev.raystoryboard.R;
import net.galdero.dev.raystoryboard.data.AbstractExpandableDataProvider;
import net.galdero.dev.raystoryboard.data.ComplexFileLocator;
import net.galdero.dev.raystoryboard.data.ProjectSlotPropeties;
import net.galdero.dev.raystoryboard.data.RayDataProvider;
import net.galdero.dev.raystoryboard.data.RayDataProviderFragment;

/**
 * Only static members do work; the constructor just stores the context they share, and the class
 * also holds the plan constants and the checks that decode a tariff plan integer.
 */
public class CloudManager {

    /**
     * Prefix for the debug log lines written while storing downloaded images.
     */
    public static final String TAG = "CloudManager";
    // Firestore fields:
    public static final String GFS_STORYBOARDS_COLLECTION_KEY = "GFS_Storyboards";
    /**
     * Name of the sub-collection under each header that holds one document per frame.
     */
    public static final String FRAMES_KEY = "SB_frames";
    /**
     * Frame field that holds the JPEG image as a Base64 string.
     */
    public static final String IMAGE_KEY = "frame_bitmap";
    /**
     * Header field in epoch milliseconds, written on save and refreshed on every successful load.
     */
    public static final String LAST_ACCESS_DATE_MILLIS_KEY = "last_access_date_millis";

    /**
     * Static, yet written by the instance constructor; later cast to MainActivity, so it has to be
     * that activity.
     */
    static private Context mContext;

    /**
     * Shared by the save and load paths; it stays null when no context was set, which is why most
     * dismissals check it first.
     */
    static ProgressDialog dialog = null;
    /**
     * Header of the latest save, rebuilt on every prepareSaveDataProvider call.
     */
    static Map<String, Object> mStoryBoard;

    /**
     * Target width in pixels for free-plan uploads; only images wider than this are scaled.
     */
    public static final int UPLOADING_FREE_WIDTH_THRESHOLD = 480;
    // Plans:
    public static final int CLOUD_PLAN_FREE = 0;
    public static final int CLOUD_PLAN_STANDARD = 1;
    public static final int CLOUD_PLAN_ADVANCED = 2;
    public static final int CLOUD_PLAN_ULTIMATE = 3;
    /**
     * Maps each plan constant to a display name and a Which value; filled once by the static block
     * below.
     */
    public static final Map<Integer, Pair<String, Integer>> planTable =
            new HashMap<Integer, Pair<String, Integer>>();
    static {
        planTable.put(CLOUD_PLAN_FREE, new Pair<String, Integer>("Free", Which.MIN_FREE));
        planTable.put(CLOUD_PLAN_STANDARD, new Pair<String, Integer>("Standard", Which.MIN_STANDARD));
        planTable.put(CLOUD_PLAN_ADVANCED, new Pair<String, Integer>("Advanced", Which.MIN_ADVANCED));
        planTable.put(CLOUD_PLAN_ULTIMATE, new Pair<String, Integer>("Ultimate", Which.MIN_ULTIMATE));
    }

    //---------------------------------------------------------------------------------------------

    public CloudManager(Context context) {
        // Writes the static field, so the newest instance's context is the one every static call
        // uses.
        this.mContext = context ;
    }

    /**
     * Throws ClassCastException if the stored context is not a MainActivity.
     */
    private static MainActivity getHostActivity(){
        return (MainActivity)mContext ;
    }
    /**
     * Finds the data fragment by the "data provider" tag through the static activity reference
     * rather than mContext; if no fragment has that tag, the next call throws
     * NullPointerException.
     */
    private static AbstractExpandableDataProvider getDataProvider(){
        RayDataProviderFragment dataFragment =
                (RayDataProviderFragment) MainActivity.main_activity.getSupportFragmentManager().findFragmentByTag("data provider");
        return dataFragment.getDataProvider() ;
    }
    /**
     * Called with the new uid once saving has run, so the caller can show a link to it.
     */
    public interface SavedEventReceiver {
        public void displaySavedLink(String new_uid);
    }
    public interface ProgressCircleControl {
        public void setProgressCircle(boolean newState);
    }
    /**
     * Errors thrown before the first Firestore request is sent are reported here and close the
     * dialog; errors after that are handled inside the callbacks.
     */
    public static void saveStoryBoard(SavedEventReceiver savedLinkMessageReceiver){

        try {
            // Without a context no spinner is shown, and dialog keeps whatever value it had
            // before.
            if (mContext!=null) {
                // progress circle
                dialog = new ProgressDialog(mContext);
                dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                // Not cancelable, so the spinner stays until one of the code paths dismisses it.
                dialog.setCancelable(false);
                dialog.setMessage("Saving...");
                dialog.show();
            }

            findSBIfAlreadyExists(savedLinkMessageReceiver) ;

        }catch(Exception e){
            MessagesUtils.messageToUser( "ERROR: saving failed: " + e.getMessage() );
            if (dialog!=null)
                dialog.dismiss();
        }
    }
    /**
     * Reads the slot through the static activity reference; a null result means there is no local
     * project slot, which prepareSaveDataProvider checks for.
     */
    private static ProjectSlotPropeties getCurrentSlot() throws Exception {
        return MainActivity.main_activity.mCurrentSlot ;
    }
    /**
     * Frames are the data provider's groups, and each group's children hold that frame's text
     * cells.
     */
    public static int getCurrentFrameCount(){
        return getDataProvider().getGroupCount() ;
    }
    // I N T E R N A L S -------------------------------------------------------------------------

    private static void findSBIfAlreadyExists(SavedEventReceiver savedLinkMessageReceiver) throws Exception {

        // generate a new uid and make sure no storyboard in the Cloud already uses it
        String uid = FileSystemUtils.generateDBName();

        // Matches on the project_uid field, not on the document name, which is "GFS_" followed by
        // the uid.
        Application.firestoreDB.collection(GFS_STORYBOARDS_COLLECTION_KEY)
                .whereEqualTo("project_uid", uid).get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {
                        // A failed query dismisses the dialog and tells the user.
                        if (task.isSuccessful()) {
                            // Any match aborts the save instead of generating another uid, so the
                            // user has to start saving again.
                            if (task.getResult().size() > 0) {
                                MyDebugger.log("Found SBs with the same ID: ");
                                for (DocumentSnapshot document : task.getResult().getDocuments()) {
                                    MyDebugger.log("---: " + document.getId() + document.getData().toString());
                                }
                                // try again
                                MessagesUtils.messageToUser("ERROR: found a duplicate storyboard, ID: " + uid + ". Please try again.");
                                if (dialog!=null)
                                    dialog.dismiss();
                            } else {
                                // no duplicates
                                MyDebugger.log("No duplicates found in the Cloud");
                                // now upload all to Firebase DB
                                try {
                                    // Only a uid that no header uses goes on to the header write.
                                    prepareSaveDataProvider(savedLinkMessageReceiver, uid);
                                } catch (Exception e){
                                    MessagesUtils.messageToUser("ERROR: saving failed: "+ e.getMessage() );
                                    if (dialog!=null)
                                        dialog.dismiss();
                                }
                            }
                        }else{
                            // On a failed query the text of task.getException() is appended to the
                            // message.
                            MessagesUtils.messageToUser("ERROR: saving failed: " + task.getException());
                            if (dialog!=null)
                                dialog.dismiss();
                        }
                    }
                })
        ;

    }
    /**
     * Builds the header from the current slot and writes it with set, which replaces any document
     * of the same name; frames are written only after this write succeeds.
     */
    private static void prepareSaveDataProvider(final SavedEventReceiver savedLinkMessageReceiver, final String uid) throws Exception {
        // A null slot stops the save before anything is written, and the user sees two messages.
        if (getCurrentSlot()==null) {
            if (dialog!=null)
                dialog.dismiss();
            MessagesUtils.messageToUser("ERROR: failed connection to local database" );
            MessagesUtils.messageToUser( "ERROR: saving failed" );
            return;
        }

        // These keys are the ones findStoryBoardObjectAndLoadAll reads back: project_name, author,
        // details and project_uid.
        mStoryBoard = new HashMap<>();
        String scenario_name = getCurrentSlot().getScenarioName();
        String scenario_author = getCurrentSlot().getScenarioAuthor();

        mStoryBoard.put("project_name", scenario_name);
        mStoryBoard.put("author", scenario_author);
        mStoryBoard.put("details", getCurrentSlot().getScenarioExtraData() );
        mStoryBoard.put("project_uid", uid);
        // Epoch milliseconds.
        mStoryBoard.put(LAST_ACCESS_DATE_MILLIS_KEY, new Date().getTime());

        // write the storyboard document first, then its frames into the sub-collection
        Application.firestoreDB.collection(GFS_STORYBOARDS_COLLECTION_KEY).document(
                                        getRSBDocumentName(uid) )
                                .set(mStoryBoard)
                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        MyDebugger.log("OK saving storyboard object");
                                        dialog.setMessage("OK saving StoryBoard Properties to Cloud...");
                                        // so if saved then write the frames
                                        try {
                                            // Started from the success listener, so frames are
                                            // never written under a header that failed to save.
                                            saveAllFields(savedLinkMessageReceiver, uid);
                                        } catch (Exception e) {
                                            MessagesUtils.messageToUser( "ERROR: saving frames failed" );
                                            if (dialog!=null)
                                                dialog.dismiss();
                                        }
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        MyDebugger.log("There was error saving storyboard object");
                                        // errorSaving only shows the message; the dialog is closed
                                        // by the next lines.
                                        CloudManager.errorSaving("Error saving... Check your connection");
                                        if (dialog!=null)
                                            dialog.dismiss();
                                    }
                                });

    }
    /**
     * Example: uid "abc" gives the document name "GFS_abc".
     */
    private static String getRSBDocumentName(String project_uid) throws Exception {
        return "GFS_" + project_uid ;

    }
    /**
     * Builds one frame document per group, in group order, and adds each one to the header's frame
     * sub-collection. Because add generates the document id, the frame's position lives only in
     * the group_position field that loading sorts on.
     */
    private static void saveAllFields(final SavedEventReceiver savedLinkMessageReceiver, final String uid) throws Exception {

        AbstractExpandableDataProvider dataProvider = getDataProvider() ;
        int numberOfFrames = dataProvider.getGroupCount() ;
        // All frames are counted as traffic before any upload starts.
        Application.addFramesTrafficCount(numberOfFrames);
        // show status
        MainActivity.updateCloudFragments();
            // Each frame is written by its own asynchronous add, so this loop only starts the
            // writes.
            for (int i=0;i<numberOfFrames;i++){

                Map<String, Object> frameData = new HashMap<>();
                // Zero-based index; loading orders the frames by this field.
                frameData.put("group_position", i );

                // create data
                frameData.put("action", dataProvider.getChildItem(i, RayDataProvider.ACTION_TYPE_CHILD_POSITION).getText());
                frameData.put("sound", dataProvider.getChildItem(i, RayDataProvider.SOUND_TYPE_CHILD_POSITION).getText());
                frameData.put("time", dataProvider.getChildItem(i, RayDataProvider.TIME_TYPE_CHILD_POSITION).getText());
                frameData.put("extra", dataProvider.getChildItem(i, RayDataProvider.EXTRAS_TYPE_CHILD_POSITION).getText());
                // The title is the group's own text; the four cells above come from its children.
                frameData.put("title", dataProvider.getGroupItem(i).getText());
                Bitmap imageBitmap = dataProvider.getGroupItem(i).getGroupImage();

                // Images are taken from the bitmap held in memory, else loaded from the group's
                // Uri, else from the bundled empty-image drawable.
                if (imageBitmap==null) {
                    Uri uriImage = dataProvider.getGroupItem(i).getGroupImageUri();
                    if (uriImage != null){
                        imageBitmap = ImageLoader.forceRequestImage( uriImage );
                    }else {
                        imageBitmap = BitmapFactory.decodeResource(
                                getHostActivity().getResources(),
                                R.drawable.ray_empty_image);
                    }
                }

                // on the free plan images wider than the threshold are scaled down
                // and compressed harder
                int jpgFactor = 90 ;
                // Only the free plan constant triggers scaling; any other plan value uploads at
                // full size with quality 90.
                if (Application.getCloudTariffPlan()==CloudManager.CLOUD_PLAN_FREE){
                    if (imageBitmap.getWidth() > UPLOADING_FREE_WIDTH_THRESHOLD) {
                        jpgFactor = 75;
                        double bWidth = imageBitmap.getWidth() ;
                        double bHeight = imageBitmap.getHeight() ;
                        // Example: 1920x1080 gives a ratio of about 1.778, so the image becomes
                        // 480x270 (480 / 1.778, truncated) and is compressed at quality 75.
                        double bRatio = bWidth / bHeight ;
                        int bNewWidth = UPLOADING_FREE_WIDTH_THRESHOLD;
                        int bNewHeight = (int) (bNewWidth / bRatio);
                        try {
                            imageBitmap = Bitmap.createScaledBitmap(
                                    imageBitmap, bNewWidth, bNewHeight, true);
                        } catch (Exception se) {
                            // If scaling throws, the frame uploads the empty-image drawable
                            // instead of the original.
                            imageBitmap = BitmapFactory.decodeResource(
                                    getHostActivity().getResources(),
                                    R.drawable.ray_empty_image);
                        }
                    }
                }

                // so, imageBitmap have been got
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Quality is 90, or 75 for scaled free-plan images.
                imageBitmap.compress(Bitmap.CompressFormat.JPEG, jpgFactor, baos);
                byte[] imageBytes = baos.toByteArray();
                // Base64.DEFAULT output contains line breaks; loading decodes with the same flag.
                String imageString = Base64.encodeToString(imageBytes, Base64.DEFAULT);

                // the jpeg is stored as a Base64 string in the frame data
                frameData.put(CloudManager.IMAGE_KEY, imageString);

                // Copied into a final local because the anonymous listeners below can only capture
                // final locals.
                final int group_position_final = i ;
                Application.firestoreDB.collection(GFS_STORYBOARDS_COLLECTION_KEY).document(
                        getRSBDocumentName(uid)
                )
                        .collection(FRAMES_KEY).add(frameData)
                        .addOnCompleteListener(new OnCompleteListener<DocumentReference>() {
                            // Runs on success and on failure alike; the dialog text is updated on
                            // the UI thread.
                            @Override
                            public void onComplete(Task<DocumentReference> task) {

                                ((MainActivity)mContext).runOnUiThread(new Runnable(){
                                    @Override
                                    public void run() {
                                        // Shown one-based, so index 0 reads "Frame# 1".
                                        dialog.setMessage("Frame# " + (group_position_final + 1) + " saved ok");
                                    }
                                });
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                // This message uses the zero-based index.
                                MessagesUtils.messageToUser( "Error saving the frame # " + group_position_final + ": " + e.getMessage() );
                            }
                        })
                ;

            }// f o r next framedata

        // Reached as soon as every add has been issued, so the completion message, the link
        // callback and the dismissal can come before the frame writes finish.
        MyDebugger.log("CLOUD FINISHED");

        MessagesUtils.messageToUser("Uploading completed.");

        // With a null receiver no link is shown.
        if (savedLinkMessageReceiver!=null){
            savedLinkMessageReceiver.displaySavedLink(uid);
        }

        if (dialog!=null)
            dialog.dismiss();

    }

    //---------------------------------------------------------------------------------------------
    // load storyboard
    public static void loadStoryBoard(final String uid) {
        // Same dialog setup as saving; without a context the load still runs, but no spinner is
        // shown.
        if (mContext!=null) {
            // progress circle
            dialog = new ProgressDialog(mContext);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setCancelable(false);
            dialog.setMessage("Loading...");
            dialog.show();
        }

        // The argument is a project_uid value, such as the one passed to displaySavedLink after a
        // save.
        findStoryBoardObjectAndLoadAll(uid);
    }

    /**
     * Finds the header by its project_uid field and requires exactly one match. It then makes a
     * new project, writes name, author and details to its slot, persists them, updates the access
     * time, and appends every frame as a new card.
     */
    private static void findStoryBoardObjectAndLoadAll(final String uid_to_find){

        Application.firestoreDB.collection(GFS_STORYBOARDS_COLLECTION_KEY)
                .whereEqualTo("project_uid", uid_to_find)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {
                        // A failed header query falls to the else branch at the end.
                        if (task.isSuccessful()){
                            if (task.getResult().isEmpty()){
                                CloudManager.errorLoading("There is no storyboard at this link");
                                if (dialog!=null)
                                    dialog.dismiss();
                                return;
                            }
                            if (task.getResult().size()>1){
                                CloudManager.errorLoading("There are several storyboards in the Cloud by that ID");
                                if (dialog!=null)
                                    dialog.dismiss();
                                return;
                            }

                            // Found: the new project is made the way the drawer's "New project"
                            // entry does, and the storyboard is loaded into it.
                            MainActivity.main_activity.onNavigationItemSelected(MainActivity.main_activity.navigationView.getMenu().findItem(R.id.nav_new_project));
                            // The two checks above guarantee that exactly one document is here.
                            DocumentSnapshot doc = task.getResult().getDocuments().get(0);
                            Map<String, Object> dataLoaded = doc.getData();
                            // The String casts assume the field types written by
                            // prepareSaveDataProvider.
                            String scenario_name = (String)dataLoaded.get("project_name");
                            // The name goes through the activity, while author and details are set
                            // on the slot directly below.
                            MainActivity.main_activity.setScenarioNameToCurrentSlot(scenario_name);

                            try {
                                String author = (String) dataLoaded.get("author");
                                // getCurrentSlot is declared to throw, hence the try; any failure
                                // aborts before anything is persisted.
                                getCurrentSlot().setScenarioAuthor( author );
                                String extra_data = (String) dataLoaded.get("details");
                                getCurrentSlot().setScenarioExtraData( extra_data );
                            }catch(Exception e){
                                MessagesUtils.messageToUser( "ERROR: access to database failed" );
                                if (dialog!=null)
                                    dialog.dismiss();
                                return;
                            }

                            try {
                                // Saves the new slot's properties locally before any frame is
                                // added.
                                MainActivity.main_activity.persistCurrentPropertiesAndDB();
                            }catch(Exception e){
                                MessagesUtils.messageToUser( "ERROR: access to database failed" );
                                if (dialog!=null)
                                    dialog.dismiss();
                                return;
                            }

                            // update the last access time
                            String currUid = doc.getId();
                            Map<String, Object> data = new HashMap<>();
                            // The update has no listener, so if it fails, loading still goes on.
                            data.put(LAST_ACCESS_DATE_MILLIS_KEY, new Date().getTime() );

                            // Addresses the header by the id of the document that was found, so it
                            // does not depend on the naming scheme.
                            Application.firestoreDB.collection(GFS_STORYBOARDS_COLLECTION_KEY).document(currUid)
                                    .update(data)
                            ;

                            // now load the frames sub-collection
                            Application.firestoreDB.collection(GFS_STORYBOARDS_COLLECTION_KEY).document(currUid)
                                    .collection(FRAMES_KEY)
                                    .orderBy("group_position", Query.Direction.ASCENDING)
                                    .get()
                                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                        @Override
                                        public void onComplete(Task<QuerySnapshot> frameCollectionTask) {
                                            // If the frame query fails, no message is shown and
                                            // only the dialog is closed.
                                            if (frameCollectionTask.isSuccessful()){
                                                if (frameCollectionTask.getResult().size()>0){
                                                    dialog.setMessage("Reading " + frameCollectionTask.getResult().size() + " frames..." );
                                                    AbstractExpandableDataProvider dataProvider = getDataProvider() ;
                                                    if (dataProvider==null){
                                                        MessagesUtils.messageToUser("ERROR: No access to database");
                                                        if (dialog!=null)
                                                            dialog.dismiss();
                                                        return;
                                                    }

                                                    // Reused for every frame: slots 1 to 4 are
                                                    // overwritten on each pass and slot 0 is never set,
                                                    // so CHILD_TYPE_COUNT must be at least five.
                                                    String[] stringFields = new String[RayDataProvider.CHILD_TYPE_COUNT];
                                                    for (DocumentSnapshot document : frameCollectionTask.getResult().getDocuments()) {

                                                        Map<String, Object> frameData  = document.getData();

                                                        // Firestore returns whole numbers as Long, hence the
                                                        // cast before intValue.
                                                        final int groupPositionF = ((Long)frameData.get("group_position")).intValue() ;
                                                        final String actionCell = (String)frameData.get("action");
                                                        final String soundCell = (String)frameData.get("sound");
                                                        final String timeCell = (String)frameData.get("time");
                                                        final String extraCell = (String)frameData.get("extra");

                                                        // Reverses the upload encoding: Base64 text to JPEG
                                                        // bytes to a Bitmap.
                                                        byte[] decodeValue = Base64.decode((String)frameData.get(IMAGE_KEY), Base64.DEFAULT);
                                                        Bitmap imageBitmap = BitmapFactory.decodeByteArray(decodeValue, 0, decodeValue.length);

                                                        stringFields[1] = actionCell;
                                                        stringFields[2] = soundCell;
                                                        stringFields[3] = timeCell;
                                                        stringFields[4] = extraCell;

                                                        // the image is stored to the device,
                                                        // after that its Uri is available
                                                        ComplexFileLocator complexFileLocator = new ComplexFileLocator(null,null,null);
                                                        // If getOutputMediaFile throws, the locator built
                                                        // above is kept, and the write and scan below run
                                                        // inside their own try blocks.
                                                        try {
                                                            complexFileLocator =
                                                                    FileSystemUtils.getOutputMediaFile(FileSystemUtils.CURRENT_FOLDER_IMAGE_MEDIA_TYPE);
                                                        } catch (IOException e) {
                                                            Snackbar.make(MainActivity.main_activity.container, "There was an error accessing the memory..."  , Snackbar.LENGTH_LONG)
                                                                    .setAction(null, null).show();
                                                            MyDebugger.log(TAG + "getOutputMediaFile ERROR, generated file  = " + complexFileLocator.file + " error = " + e.toString());
                                                        }
                                                        FileOutputStream fos = null ;
                                                        try {
                                                            fos = new FileOutputStream(complexFileLocator.file);
                                                            // Re-encoded at quality 90, so the stored file is
                                                            // not byte-for-byte the uploaded JPEG.
                                                            imageBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        } finally {
                                                            // Flushes, syncs to disk and closes the file, so it
                                                            // is complete before the media scanner reads it.
                                                            if (fos != null) {
                                                                try {
                                                                    fos.flush();
                                                                    fos.getFD().sync();
                                                                    fos.close();
                                                                } catch (IOException e) {
                                                                    e.printStackTrace();
                                                                    MyDebugger.log(TAG + " Error writing media file, check storage permissions");
                                                                }
                                                            }
                                                        }

                                                        // Counts one traffic unit per downloaded frame, even
                                                        // when the file write failed.
                                                        Application.addFramesTrafficCount(1);

                                                        // register the file in the media store and put its Uri to the frame
                                                        try {
                                                            // Scanning is asynchronous, and the Uri is only
                                                            // available in the callback.
                                                            MediaScannerConnection.scanFile(
                                                                    mContext,
                                                                    new String[]{complexFileLocator.file.getAbsolutePath()}, null,
                                                                    new MediaScannerConnection.OnScanCompletedListener() {
                                                                        public void onScanCompleted(String path, Uri uri) {

                                                                            // The in-memory bitmap is cleared so the card draws
                                                                            // from the Uri. The card is found by its stored
                                                                            // group_position, which matches the appended card
                                                                            // only when the cloud positions count up from 0 and
                                                                            // the project started with no cards.
                                                                            getDataProvider().putGroupImage(groupPositionF, null);
                                                                            getDataProvider().putGroupImageUri(groupPositionF, uri);

                                                                            MainActivity.main_activity.fineNotifyGroupItemChanged(groupPositionF);

                                                                            // A null uri is still stored; it is only logged.
                                                                            if (uri == null) {
                                                                                MyDebugger.log("CloudManager Uri registered still is null");
                                                                            }
                                                                        }
                                                                    });
                                                        } catch (Exception e) {
                                                            MyDebugger.log("CloudManager Error broadcasting the image: " + e.getMessage());
                                                        }

                                                        // The image argument is null; the picture reaches
                                                        // the card later through the scan callback.
                                                        final androidx.core.util.Pair<AbstractExpandableDataProvider.GroupData, List<AbstractExpandableDataProvider.ChildData>> dataRecord =
                                                                dataProvider.groupItemFactory(
                                                                        (String)frameData.get("title"),
                                                                        null,
                                                                        stringFields);

                                                        // Cards are appended in ascending group_position
                                                        // order, as the query returns them.
                                                        MainActivity.main_activity.putNewCardAtEnd(
                                                                dataRecord);

                                                    }// next frame
                                                    MainActivity.updateCloudFragments();

                                                    try {
                                                        // A failure here is ignored, because the frames are
                                                        // already in the provider.
                                                        MainActivity.main_activity.allDataWasModified();
                                                    } catch (Exception e){
                                                        // not important
                                                    }

                                                    MessagesUtils.messageToUser("Downloading completed.");
                                                }else{
                                                    // With zero frames the new project keeps only its
                                                    // header properties.
                                                    MessagesUtils.messageToUser("Found no frames");
                                                }
                                            }
                                            // The dialog is closed on every outcome of the frame
                                            // query, including failure.
                                            if (dialog!=null)
                                                dialog.dismiss();
                                        }
                                    });

                        }else{
                            // Branch for a failed header query.
                            MessagesUtils.messageToUser("ERROR loading... Check your connection");
                            if (dialog!=null)
                                dialog.dismiss();
                        }
                    }// onComplete task
                })
        ;
    }

    /**
     * errorSaving and errorLoading both only show the text to the user.
     */
    public static void errorSaving(String s){
        MessagesUtils.messageToUser(s);
    }

    public static void errorLoading(String s){
        MessagesUtils.messageToUser(s);
    }

    /**
     * Checks the last decimal digit: 1, 11, 101 and 111 give true, while 0, 10 and 100 give false;
     * of the plan constants, only CLOUD_PLAN_STANDARD (1) passes.
     */
    public static boolean isStandardPlanActive(int cloud_tariff_plan) {
        return (cloud_tariff_plan % 10) == 1 ;
    }
    public static boolean isAdvancedPlanActive(int cloud_tariff_plan) {
        // Examples: 10 and 11 are left as they are and pass; 110 becomes 10 and 111 becomes 11,
        // both pass; 100 becomes 0 and 101 becomes 1, both fail; 12 becomes -88 and fails.
        if (cloud_tariff_plan > 11) cloud_tariff_plan -= 100 ;
        return (cloud_tariff_plan ) > 9;
    }
    public static boolean isUltimatePlanActive(int cloud_tariff_plan) {
        // True from 100 upward, e.g. 100, 110 and 111; none of the plan constants 0 to 3 passes.
        return (cloud_tariff_plan ) > 99;
    }
}
