/*
 * Stores and reads project slots through a single shared Realm instance. rlm() opens that instance
 * on demand, lookups go by slot number, and each write runs in its own transaction. Slot search,
 * catalog building and property loading all go through getSlotByIndex or the sorted query. Writes
 * use copyToRealmOrUpdate, so writing into a taken slot replaces its row instead of adding a
 * second one.
 */
package net.galdero.dev.raystoryboard.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.core.util.Pair;

import java.util.ArrayList;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;
import io.realm.Sort;
import net.galdero.dev.raystoryboard.MainActivity;
import net.galdero.dev.raystoryboard.R;
import net.galdero.dev.raystoryboard.UserManager;
import net.galdero.dev.raystoryboard.data.ProjectSlotPropeties;
import net.galdero.dev.raystoryboard.data.RLMProjectSlotProperties;
import net.galdero.dev.raystoryboard.data.RLMStoryboardListObject;

/**
 * The project slots in Realm: one RLMProjectSlotProperties per occupied slot, keyed by slot
 * number, holding the project's properties and cards. One Realm instance stays open from init
 * until onDestroy.
 */
public class RLMDataBaseManager {

    private static final String TAG = "RLMDataBaseManager";
    /**
     * The placeholder every string field of a new RLMProjectSlotProperties holds.
     */
    private static final String EMPTY_FIELD = new RLMProjectSlotProperties().getScenarioName();
    private static Realm realm;

    public static void init(Context context) {
        // Realm.init runs on every call, but the instance is opened only once, so calling init
        // again keeps the same instance.
        Realm.init(context);
        if (realm == null) realm = Realm.getDefaultInstance();
    }

    public static void onDestroy() {
        // Clearing the field after closing lets rlm() open a fresh instance if the slots are used
        // again.
        if (realm != null) realm.close();
        realm = null;
    }

    /**
     * The open instance; a call before init (or after onDestroy) opens one for the main activity.
     */
    private static Realm rlm() {
        // This depends on MainActivity.main_activity already being set.
        if (realm == null) init(MainActivity.main_activity);
        return realm;
    }

    /**
     * The query returns null when no row has this slot number, and every emptiness check depends
     * on that.
     */
    public static RLMProjectSlotProperties getSlotByIndex(int slot) {
        return rlm().where(RLMProjectSlotProperties.class)
                .equalTo(RLMProjectSlotProperties.slotNumberName, slot).findFirst();
    }

    public static boolean isEmptySlot(int slot) {
        return getSlotByIndex(slot) == null;
    }

    /**
     * The lowest empty slot below UserManager.getMaxProjectsNumber(), or -1 when all are taken.
     */
    public static int findFirstEmptySlot() {
        // Slots are tested in order from 0. For example, with a maximum of 4 and slots 0, 1 and 3
        // taken, it returns 2.
        for (int i = 0; i < UserManager.getMaxProjectsNumber(); i++) if (isEmptySlot(i)) return i;
        return -1;
    }

    public static boolean checkAvailableSlots() {
        return findFirstEmptySlot() != -1;
    }

    /**
     * A null string gives false, because equals is called on the placeholder.
     */
    public static boolean isEmptyField(String s) {
        return EMPTY_FIELD.equals(s);
    }

    /**
     * Writes the properties into the slot, with headImagePath as its catalog image. An existing
     * slot keeps its cards; a new one gets an empty card list.
     */
    public static void writeIntoSlot(int slot, ProjectSlotPropeties props, String headImagePath) {
        // The old card list is read before the row is replaced, so that rewriting the properties
        // does not lose the project's cards.
        RLMProjectSlotProperties old = getSlotByIndex(slot);
        RLMStoryboardListObject cards = old == null ? null : old.getCardList();
        if (cards == null) {
            cards = new RLMStoryboardListObject();
            cards.realmSet$cardList(new RealmList<>());
        }
        // A new object is filled and copied in; copyToRealmOrUpdate then replaces any row with the
        // same slot number.
        RLMProjectSlotProperties s = new RLMProjectSlotProperties();
        s.setSlotNumber(slot);
        s.setScenarioName(props.getScenarioName());
        s.setScenarioAuthor(props.getScenarioAuthor());
        s.setScenarioExtraData(props.getScenarioExtraData());
        s.setDBName(props.getDBName());
        s.setIsEditable(props.isEditable());
        s.setIsChildStoryboard(props.isChildStoryboard());
        s.setAvatarUri(headImagePath);
        s.setCards(cards);
        // rlm() is called first so that realm is open before the next two lines use the field
        // directly.
        rlm().beginTransaction();
        realm.copyToRealmOrUpdate(s);
        realm.commitTransaction();
        MyDebugger.log(TAG + ": Written into Slot = " + slot);
    }

    /**
     * Replaces the slot's cards. An empty slot is left empty.
     */
    public static void saveStoryBoardToRLM(int slot, RLMStoryboardListObject storyboard) {
        RLMProjectSlotProperties s = getSlotByIndex(slot);
        if (s == null) {
            MyDebugger.log(TAG + ": no project in slot " + slot + " to save cards into");
            return;
        }
        // s is a managed object, so setCards must run inside the transaction.
        rlm().beginTransaction();
        s.setCards(storyboard);
        realm.copyToRealmOrUpdate(s);
        realm.commitTransaction();
    }

    public static void clearOneSlot(int slot) {
        RLMProjectSlotProperties s = getSlotByIndex(slot);
        if (s == null) return;
        rlm().beginTransaction();
        // Deleting a managed row also needs an open transaction, which is why getSlotByIndex runs
        // before it.
        s.deleteFromRealm();
        realm.commitTransaction();
        MyDebugger.log(TAG + ": Cleaned Slot = " + slot);
    }

    public static RealmResults<RLMProjectSlotProperties> getAllSlotsSorted() {
        // findAll does not guarantee an order, so the rows are sorted by slot number in ascending
        // order for the catalog.
        return rlm().where(RLMProjectSlotProperties.class).findAll()
                .sort(RLMProjectSlotProperties.slotNumberName, Sort.ASCENDING);
    }

    /**
     * Logs every stored slot and returns how many projects are stored.
     */
    public static int scanProjectsCatalog() {
        RealmResults<RLMProjectSlotProperties> slots = getAllSlotsSorted();
        for (RLMProjectSlotProperties s : slots) {
            MyDebugger.log(TAG + " Slot# " + s.getSlotNumber() + " -- dbName = " + s.getDBName());
        }
        return slots.size();
    }

    /**
     * (slot number, (image, project name)) of every project in slot order. The image is the
     * first card's, the empty-image placeholder when it has none, and the empty-storyboard image
     * when the project has no cards.
     */
    public static ArrayList<Pair<Integer, Pair<Bitmap, String>>> getAllProjectsList() {
        ArrayList<Pair<Integer, Pair<Bitmap, String>>> list = new ArrayList<>();
        // This needs MainActivity.main_activity for its resources, just as rlm() does.
        Resources res = MainActivity.main_activity.getResources();
        for (RLMProjectSlotProperties s : getAllSlotsSorted()) {
            String avatar = s.getAvatarUri();
            Bitmap image;
            // The no-cards test comes first, so a project without cards shows the empty-storyboard
            // image even if it has an avatar.
            if (s.getCardList() == null || s.getCardList().realmGet$cardList().size() == 0) {
                image = BitmapFactory.decodeResource(res, R.drawable.ray_empty_sb);
            } else if (avatar == null || avatar.length() == 0) {
                image = BitmapFactory.decodeResource(res, R.drawable.ray_empty_image);
            } else {
                image = ImageLoader.forceRequestImage(Uri.parse(avatar), ImageLoader.DEFAULT_MIN_WIDTH, ImageLoader.DEFAULT_MIN_HEIGHT);
            }
            // The slot number goes with each entry, so a list position can be mapped back to its
            // slot.
            list.add(new Pair<>(s.getSlotNumber(), new Pair<>(image, s.getScenarioName())));
        }
        return list;
    }

    /**
     * Copies the slot's properties into props; an empty slot leaves props as they are.
     */
    public static void loadCurrentSlotFromRLM(ProjectSlotPropeties props, int slot) {
        RLMProjectSlotProperties s = getSlotByIndex(slot);
        // The fields are copied one by one, so props stays a separate object and does not hold a
        // Realm row.
        if (s == null) return;
        props.setScenarioName(s.getScenarioName());
        props.setScenarioAuthor(s.getScenarioAuthor());
        props.setScenarioExtraData(s.getScenarioExtraData());
        props.setDBName(s.getDBName());
        props.setIsEditable(s.isEditable());
        props.setIsChildStoryboard(s.isChildStoryboard());
    }
}
