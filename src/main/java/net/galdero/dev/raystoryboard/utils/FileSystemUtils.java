/*
 * Keeps a table of numbered project slots in the "RAY_SB_PREFS" shared preferences, and finds
 * folders and image files under public Pictures storage. Each slot is five string keys, each built
 * as a label plus "_" plus the slot index. A slot counts as empty when both its project-name and
 * table-name keys hold EMPTY_NAME_LABEL, which every reader also returns for a missing key.
 * Listing, finding and filling slots all go through the per-slot readers; the filled-slot count
 * comes from Application and the upper bound from UserManager. All preference access and the
 * Snackbar errors go through the static MainActivity.main_activity, so that activity must be set
 * before these methods run.
 */
package net.galdero.dev.raystoryboard.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.util.Pair;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import net.galdero.dev.raystoryboard.Application;
import net.galdero.dev.raystoryboard.MainActivity;
import net.galdero.dev.raystoryboard.R;
import net.galdero.dev.raystoryboard.UserManager;
import net.galdero.dev.raystoryboard.data.ComplexFileLocator;
import net.galdero.dev.raystoryboard.data.ProjectSlotPropeties;

public class FileSystemUtils {

    /*
     Static data:
      - projects_number -- total counter
      - project_name_slot_i -- name of project for slot with number i or "_c_Razy_Strin_g_toAv_oid_any_COIN_cid_ence"
      - table_name_slot_i
      - author_name_slot_i
      - extra_text_slot_i
      - avatar_uri_slot_i
     */

    public static final String EMPTY_NAME_LABEL = "_c_Razy_Strin_g_toAv_oid_any_COIN_cid_ence";

    public static final String PROJECTS_NUMBER_LABEL = "projects_number";
    /**
     * Each slot label gets "_" and the slot index appended, so slot 3's table name is stored under
     * "table_name_slot_3".
     */
    static final String PROJECT_NAME_LABEL = "project_name_slot";
    static final String TABLE_NAME_LABEL = "table_name_slot";
    static final String AUTHOR_NAME_LABEL = "author_name_slot";
    static final String EXTRA_TEXT_LABEL = "extra_text_slot";
    static final String AVATAR_URI_LABEL = "avatar_uri_slot";

    /**
     * parseDBname strips this prefix from a link to get the database name.
     */
    public static final String authorityAndPath = "http://storyboard.example/raystoryboard/";

    Context mContext;

    private static String TAG = "FileSystem";


    /**
     * The two media type codes below are compared in getSpecificFolder: GENERIC_EXPORT_MEDIA_TYPE
     * picks the Export subfolder, and CURRENT_FOLDER_IMAGE_MEDIA_TYPE picks a folder named after
     * the current slot's database name.
     */
    public  static String GENERIC_EXPORT_DIR_NAME = "Export";
    public  static int    GENERIC_EXPORT_MEDIA_TYPE = 503;
    public  static int    CURRENT_FOLDER_IMAGE_MEDIA_TYPE = 504;


    /**
     * link must be non-null. A link that starts with the prefix returns everything after it, so
     * prefix plus "RSB_x" gives "RSB_x". Any other link shows a toast and returns null.
     */
    public static String parseDBname(String link) {
        if( ! link.startsWith(authorityAndPath) ) {
            MessagesUtils.messageToUser("The link is not correct.");
            return null;
        }
        try {
            return link.substring(authorityAndPath.length());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * True only for the exact sentinel that unset or cleared slot fields hold. field must be
     * non-null.
     */
    public static boolean LEGACY_isEmptyField(String field) {
        return field.equals(FileSystemUtils.EMPTY_NAME_LABEL);
    }

    /**
     * Takes the context from MainActivity.main_activity as it is when the object is built.
     */
    public FileSystemUtils() {
        mContext = MainActivity.main_activity;
    }

    /**
     * The pattern gives 15 characters, and substring(2) drops the first two year digits, leaving
     * yyMMdd_HHmmss. The name is "RSB_" + those 13 characters + "_" + the first four hex digits of
     * a random UUID, 22 characters in all. Two names made in the same second differ only in those
     * four digits. The default locale and time zone apply.
     */
    public static String generateDBName() {
        String DATE_FORMAT = "yyyyMMdd_HHmmss";
        SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT);
        String str_date = formatter.format(new Date());

        String table_name = "RSB_"+str_date.substring(2)+"_";

        // random part of table name
        String r_part = UUID.randomUUID().toString();
        table_name += r_part.substring(0, 4);

        return table_name;
    }

    /*
      Для пользователя корень /Pictures/
      Создаем тут папку /RayStoryBoard/Export/
     */
    public static File getBaseFolder() {
        // Returns the public Pictures directory. If external storage is not mounted, it shows a
        // Snackbar and returns null. Nothing is created here.
        File f = null;
        try {
            if( ! isExternalStorageWritable() ) {
                throw new Exception("no access to external memory");
            }

            f = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES
            );
        } catch (Exception e) {
            Snackbar.make(MainActivity.main_activity.container, "There was an error accessing the memory...", Snackbar.LENGTH_LONG)
                    .setAction(null, null).show();
        }
        return f;
    }

    /* Checks if external storage is available for read and write */
    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Only the plain MEDIA_MOUNTED state counts, so storage mounted read-only returns false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Builds Pictures/RayStoryBoard and then adds the subfolder for the media type. For example,
     * code 504 with a current slot named "RSB_x" gives Pictures/RayStoryBoard/RSB_x. An unknown
     * code is only logged, and the RayStoryBoard folder itself is returned. No directories are
     * created here.
     */
    public static File getSpecificFolder(int mediaType) {
        File f = null;
        try {
            f = new File(getBaseFolder(), "RayStoryBoard");
        } catch (Exception e) {
            Snackbar.make(MainActivity.main_activity.container, "There was an error accessing the memory...", Snackbar.LENGTH_LONG)
                    .setAction("", null).show();
        }

        if( mediaType == GENERIC_EXPORT_MEDIA_TYPE ) {
            f = new File(f, GENERIC_EXPORT_DIR_NAME);
        } else if( mediaType == CURRENT_FOLDER_IMAGE_MEDIA_TYPE ) {
            // FileSystem un-safe!
            String dbName = getCurrentDirectoryName();
            f = new File(f, dbName);
        } else {
            MyDebugger.log(TAG + " undefined specific directory");
        }
        return f;
    }

    /**
     * Reads the database name of MainActivity's current slot; the per-project image folder is
     * named after it.
     */
    public static String getCurrentDirectoryName() {
        // FileSystem un-safe!
        return MainActivity.main_activity.mCurrentSlot.getDBName();
    }

    /**
     * OLD Create a File  to save an image.
     */
    public static ComplexFileLocator getOutputMediaFile(int mediaType) throws IOException {
        // Creates the target folder with mkdirs when it is missing, returning null if that fails.
        // An IOException from file creation reaches the caller.
        ProtectedUri uriWrapper = new ProtectedUri();

        File f = getSpecificFolder(mediaType);

        // ensure dir exist ...
        if (!f.exists()) {
            if (! f.mkdirs()) {
                MyDebugger.log(TAG + " failed to create directory");
                return null;
            }
        }

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // createTempFile makes a new empty file named prefix + random number + ".jpg", so two
        // calls in the same second still get different files.
        File mediaFile = File.createTempFile("RAY_" + timeStamp, /* prefix */
                ".jpg", /*suffix*/
                f /* directory */
                );
        String string = "file:" + mediaFile.getAbsolutePath();
        Uri uriAndroid = Uri.fromFile(mediaFile);
        if( uriAndroid != null ) {
            uriWrapper.set(uriAndroid);
        }
        // The locator carries three forms of the same file: a "file:" path string, the File, and
        // the wrapped Uri.
        ComplexFileLocator result = new ComplexFileLocator(string, mediaFile, uriWrapper);
        return result;
    }

    /**
     * Paste data from shared preferences to current slot
     */
    public static void loadCurrentSlotFromPrefs(ProjectSlotPropeties props) {
        // Reads the current project from unnumbered keys, not from the slot keys. Missing values
        // become the sentinel, so callers can test them with LEGACY_isEmptyField.
        SharedPreferences sharedPref = MainActivity.main_activity.getSharedPreferences("RAY_SB_PREFS", Context.MODE_PRIVATE);
        props.setScenarioName(sharedPref.getString("scenario_name", FileSystemUtils.EMPTY_NAME_LABEL));
        props.setScenarioAuthor(sharedPref.getString("scenario_author", FileSystemUtils.EMPTY_NAME_LABEL));
        props.setScenarioExtraData(sharedPref.getString("scenario_extra", FileSystemUtils.EMPTY_NAME_LABEL));
        String t = sharedPref.getString("curr_table_name", FileSystemUtils.EMPTY_NAME_LABEL);
        props.setDBName(t);
    }


    /**
     * True only when exactly one project is counted and the first listed slot has index
     * excemption. For example, count 1 with slot 4 filled and excemption 4 gives true. A count of
     * 0 or 2 returns false without reading any slot.
     */
    public static boolean LEGACY_allSlotsEmptyExceptOne(int excemption) {
        SharedPreferences sharedPref = MainActivity.main_activity.getSharedPreferences("RAY_SB_PREFS", Context.MODE_PRIVATE);
        int projectsCount = Application.getProjectsCount();
        if ((projectsCount > 1) || (projectsCount == 0)) {
            return false;
        }
        ArrayList<Pair<Integer, Pair<Bitmap, String>>> mArray = LEGACY_getAllProjectsList();
        return mArray.get(0).first == excemption;
    }


    /**
     * Walks slot indexes upward, skipping empty ones, until it has as many entries as
     * Application.getProjectsCount(). Each entry pairs the slot index with a thumbnail and the
     * project name. For example, count 2 with slots 0 and 2 filled and slot 1 empty yields indexes
     * 0 and 2.
     */
    public static final ArrayList<Pair<Integer, Pair<Bitmap, String>>> LEGACY_getAllProjectsList() {
        ArrayList<Pair<Integer, Pair<Bitmap, String>>> list = new ArrayList<>();
        int projectNum = Application.getProjectsCount();
        if (projectNum == 0) {
            return list;
        }
        int slotIndexField = 0;
        for (int i = 0; i < projectNum; i++) {
            // fields of scenario: project name, table (db) name, author, extra text, avatar uri
            while (FileSystemUtils.LEGACY_isEmptySlot(slotIndexField)) {
                slotIndexField++;

                if( slotIndexField >= UserManager.getMaxProjectsNumber() ) {
                    MyDebugger.log(TAG + " slot number overflow in getAllProjectsList = " + slotIndexField);
                    break;
                }
            }

            String project_name_slot = LEGACY_readProjectNameBySlotNumber(slotIndexField);
            String table_name_slot = FileSystemUtils.readDBNameBySlotNumber(slotIndexField);
            String author_name_slot = FileSystemUtils.readProjectAuthorBySlotNumber(slotIndexField);
            String avatar_uri_slot = FileSystemUtils.readAvatarUriBySlotNumber(slotIndexField);
            // An incomplete slot is only logged; it is still listed.
            if( FileSystemUtils.LEGACY_isEmptyField(table_name_slot)
             || FileSystemUtils.LEGACY_isEmptyField(author_name_slot)
                    || FileSystemUtils.LEGACY_isEmptyField(avatar_uri_slot) ) {
                MyDebugger.log(TAG + " slot is not fully populated with data = " + slotIndexField);
            }

            Uri uri = null;
            if( avatar_uri_slot != null ) {
                uri = Uri.parse(avatar_uri_slot);
            }

            // A null, empty or never stored (sentinel) URI falls back to the placeholder image.
            if( avatar_uri_slot == null || avatar_uri_slot.length() == 0
                    || FileSystemUtils.LEGACY_isEmptyField(avatar_uri_slot) ) {
                uri = null;
            }

            Bitmap thumbnail = null;
            // forceRequestImage decodes at the 640-wide cache key. It returns a cached bitmap when
            // present, and null when decoding fails, so thumbnail can be null here.
            if( uri != null ) {
                thumbnail = ImageLoader.forceRequestImage(uri);
            } else {
                thumbnail = BitmapFactory.decodeResource(MainActivity.main_activity.getResources(),
                        R.drawable.ray_empty_image);
            }

            // pack the data
            Pair<Bitmap, String> inner = new Pair<>(thumbnail, project_name_slot);
            Pair<Integer, Pair<Bitmap, String>> whole = new Pair<>(slotIndexField, inner);
            list.add(whole);

            // Moves past the slot just listed, so the next skip loop starts after it.
            slotIndexField++;
        }
        return list;
    }


    /**
     * Will be used in creating new slot
     */
    public static boolean LEGACY_isEmptySlot(int slotIndex) {
        // Both fields must hold the sentinel, so a slot with only one cleared field is still
        // occupied. A never-written slot reads as the sentinel and counts as empty.
        String name = LEGACY_readProjectNameBySlotNumber(slotIndex);
        String tableName = FileSystemUtils.readDBNameBySlotNumber(slotIndex);
        return FileSystemUtils.LEGACY_isEmptyField(name) && FileSystemUtils.LEGACY_isEmptyField(tableName);
    }

    /**
     * Returns the lowest empty index, or -1 once the index passes the max. Because the test is
     * ">", an index equal to the max can be returned; LEGACY_checkAvailableSlots rejects that
     * case.
     */
    private static int LEGACY_findEmptySlot() {
        int slotIndex = 0;
        while (!LEGACY_isEmptySlot(slotIndex)) {
            slotIndex++;

            if( slotIndex > UserManager.getMaxProjectsNumber() ) {
                MyDebugger.log(TAG + " slot number overflow in findFirstEmptySlot = " + slotIndex);
                slotIndex = -1;
                break;
            }
        }

        return slotIndex;
    }

    /**
     * Scans indexes 0 to max-1 and returns the first slot whose table name equals table_name, or
     * -1. table_name must be non-null. Passing the sentinel matches the first cleared or
     * never-written slot.
     */
    public static int LEGACY_findSlotByDBTableName(String table_name) {
        int slotIndex = 0;

        while( slotIndex < UserManager.getMaxProjectsNumber() ) {
            String tName = FileSystemUtils.readDBNameBySlotNumber(slotIndex);
            if( table_name.equals(tName) ) {
                return slotIndex;
            }
            slotIndex++;
        }
        return -1;
    }

    /**
     * Checks availability and then searches for the empty slot again before writing. The project
     * counter is raised only on success. Returns false without writing anything when no slot below
     * the max is empty.
     */
    public static boolean LEGACY_fillNewSLotWithProject(String project_name,
                                                  String table_name, String author_name, String extra_text, String avatar_uri) {
        boolean f = LEGACY_checkAvailableSlots();
        if( f ) {
            int slotNum = LEGACY_findEmptySlot();
            LEGACY_writeIntoSlot(slotNum, project_name, table_name, author_name, extra_text, avatar_uri);

            Application.incrementProjectsNumber();
            return true;
        }
        return false;
    }

    /**
     * Accepts only an empty index from 0 to max-1. Both -1 and an index equal to the max give
     * false.
     */
    public static boolean LEGACY_checkAvailableSlots() {
        int slotNum = LEGACY_findEmptySlot();

        if( slotNum == -1 ) {
            return false;
        }
            if( slotNum >= UserManager.getMaxProjectsNumber() ) {
                MyDebugger.log(TAG + " slot number overflow in createNewProjectSlot = " + slotNum);
                return false;
            }
            return true;
    }


    /**
     * Writes the sentinel into all five keys, so readers and LEGACY_isEmptySlot treat the slot as
     * empty. commit writes synchronously. The project counter is not changed here.
     */
    public static void LEGACY_clearOneSlot(int slotNum) {
        int slotIndex = slotNum;

        SharedPreferences sharedPref = MainActivity.main_activity.getSharedPreferences("RAY_SB_PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sharedPref.edit();


        ed.putString(FileSystemUtils.PROJECT_NAME_LABEL + "_" + slotIndex, FileSystemUtils.EMPTY_NAME_LABEL);
        ed.putString(FileSystemUtils.TABLE_NAME_LABEL + "_" + slotIndex, FileSystemUtils.EMPTY_NAME_LABEL);
        ed.putString(FileSystemUtils.AUTHOR_NAME_LABEL + "_" + slotIndex, FileSystemUtils.EMPTY_NAME_LABEL);
        ed.putString(FileSystemUtils.EXTRA_TEXT_LABEL + "_" + slotIndex, FileSystemUtils.EMPTY_NAME_LABEL);
        ed.putString(FileSystemUtils.AVATAR_URI_LABEL + "_" + slotIndex, FileSystemUtils.EMPTY_NAME_LABEL);
        ed.commit();

        MyDebugger.log("Cleaned Slot = " + slotIndex);
    }


    /**
     * Overwrites all five keys of the slot, and commit writes synchronously. A null value passed
     * to putString removes the key, so reading it back gives the sentinel.
     */
    public static void LEGACY_writeIntoSlot(int slotNum, String project_name, String table_name,
                                      String author_name, String extra_text, String avatar_uri) {
        int slotIndex = slotNum;

        SharedPreferences sharedPref = MainActivity.main_activity.getSharedPreferences("RAY_SB_PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sharedPref.edit();


        ed.putString(FileSystemUtils.PROJECT_NAME_LABEL + "_" + slotIndex, project_name);
        ed.putString(FileSystemUtils.TABLE_NAME_LABEL + "_" + slotIndex, table_name);
        ed.putString(FileSystemUtils.AUTHOR_NAME_LABEL + "_" + slotIndex, author_name);
        ed.putString(FileSystemUtils.EXTRA_TEXT_LABEL + "_" + slotIndex, extra_text);
        ed.putString(FileSystemUtils.AVATAR_URI_LABEL + "_" + slotIndex, avatar_uri);
        ed.commit();

        MyDebugger.log(TAG + ": Written into Slot = " + slotIndex);
    }


    /**
     * Logs each slot from 0 to max-1, showing either "empty" or its database name.
     */
    public static void LEGACY_scanProjectsCatalog() {
        int slotIndexField = 0;

        while( slotIndexField < UserManager.getMaxProjectsNumber()) {
            String record = "empty";
            if( ! LEGACY_isEmptySlot(slotIndexField) ) {
                record = "dbName = " + readDBNameBySlotNumber(slotIndexField);
            }
            MyDebugger.log(TAG + " Slot# " + slotIndexField + " -- " + record );
            slotIndexField++;
        }
    }


    /**
     * Each slot reader returns the sentinel for a missing key, so never-written slots look the
     * same as cleared ones.
     */
    public static String LEGACY_readProjectNameBySlotNumber(int slotNumber) {
        SharedPreferences sharedPref = MainActivity.main_activity.getSharedPreferences("RAY_SB_PREFS", Context.MODE_PRIVATE);
        String name = sharedPref.getString(FileSystemUtils.PROJECT_NAME_LABEL + "_" + slotNumber, FileSystemUtils.EMPTY_NAME_LABEL);
        return name;
    }

    public static String readProjectAuthorBySlotNumber(int slotNumber) {
        SharedPreferences sharedPref = MainActivity.main_activity.getSharedPreferences("RAY_SB_PREFS", Context.MODE_PRIVATE);
        String name = sharedPref.getString(FileSystemUtils.AUTHOR_NAME_LABEL + "_" + slotNumber, FileSystemUtils.EMPTY_NAME_LABEL);
        return name;
    }

    public static String readProjectExtraBySlotNumber(int slotNumber) {
        SharedPreferences sharedPref = MainActivity.main_activity.getSharedPreferences("RAY_SB_PREFS", Context.MODE_PRIVATE);
        String text = sharedPref.getString(FileSystemUtils.EXTRA_TEXT_LABEL + "_" + slotNumber, FileSystemUtils.EMPTY_NAME_LABEL);
        return text;
    }

    /**
     * The table name is the field LEGACY_findSlotByDBTableName matches on, and one of the two that
     * decide emptiness.
     */
    public static String readDBNameBySlotNumber(int slotNumber) {
        SharedPreferences sharedPref = MainActivity.main_activity.getSharedPreferences("RAY_SB_PREFS", Context.MODE_PRIVATE);
        String text = sharedPref.getString(FileSystemUtils.TABLE_NAME_LABEL + "_" + slotNumber, FileSystemUtils.EMPTY_NAME_LABEL);
        return text;
    }

    public static String readAvatarUriBySlotNumber(int slotNumber) {
        SharedPreferences sharedPref = MainActivity.main_activity.getSharedPreferences("RAY_SB_PREFS", Context.MODE_PRIVATE);
        String text = sharedPref.getString(FileSystemUtils.AVATAR_URI_LABEL + "_" + slotNumber, FileSystemUtils.EMPTY_NAME_LABEL);
        return text;
    }


        /**
         * helper to retrieve the path of an image URI
         */
    public static String getRealPathFromURI(Context context, Uri uri) {
        // Queries the MediaStore DATA column for uri and returns the value from the first row. Any
        // failure, such as a null cursor, no rows or a missing column, is logged and gives null.
        // The cursor is closed either way.
        String path = null;
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(uri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            path = cursor.getString(column_index);
        } catch (Exception e) {
            Log.d("SLIDE", "error = " + e.getMessage());
        }
        if (cursor != null) {
            cursor.close();
        }
        return path;
    }

}
