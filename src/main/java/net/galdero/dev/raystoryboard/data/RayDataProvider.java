/*
 * Holds a storyboard as an ordered list of groups, each paired with a list of five typed children
 * (image, action, sound, duration, extras) at fixed positions, for an expandable, swipeable
 * RecyclerView adapter. groupItemFactory builds a new group with its children, and callers insert
 * that pair with addGroupItem; the put methods then fill in child text, child images, group images
 * and image URIs by position. Each group's start time is derived: recalculateStartTimes walks the
 * groups in list order and adds each group's duration child to its start time to get the next
 * group's start. Only the most recent removal of a group or a child is remembered, so
 * undoLastRemoval restores one step and returns a packed adapter position.
 */
package net.galdero.dev.raystoryboard.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.core.util.Pair;

import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemConstants;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.galdero.dev.raystoryboard.MainActivity;
import net.galdero.dev.raystoryboard.utils.MyDebugger;

public class RayDataProvider extends AbstractExpandableDataProvider {
    /**
     * These positions are fixed indexes into each group's child list, set by groupItemFactory; the
     * image child uses index 0 as a literal there.
     */
    public static final int EXTRAS_TYPE_CHILD_POSITION = 4 ;
    public static final String CHILD_TYPE_EXTRAS = "EXTRAS";
    public static final int SOUND_TYPE_CHILD_POSITION = 2 ;
    public static final int TIME_TYPE_CHILD_POSITION = 3 ;
    public static final int ACTION_TYPE_CHILD_POSITION = 1 ;
    /**
     * Number of children groupItemFactory creates for every group, one per index 0 to 4.
     */
    public static final int CHILD_TYPE_COUNT =  5 ;
    public static final String GROUP_POSITION_LABEL = "GROUP_POSITION";
    public static final String CHILD_POSITION_LABEL = "CHILD_POSITION";
    public static final String CHILD_TEXT_LABEL = "CHILD_TEXT";
    private final Context mContext;
    private final MainActivity hostApp;
    public static final String CHILD_TYPE_IMAGE = "IMAGE";
    public static final String CHILD_TYPE_SOUND = "SOUND";
    public static final String CHILD_TYPE_ACTION = "ACTION";
    public static final String CHILD_TYPE_TIME = "TIME";
    public static final String TAG = "RayDataProvider";
    public static final String SECTION_TITLE_SEPARATOR = ": ";
    /**
     * Each Pair holds a group and its children; the list order is both the display order and the
     * order in which start times are accumulated.
     */
    private List<Pair<GroupData, List<ChildData>>> mData;

    // for undo group item
    private Pair<GroupData, List<ChildData>> mLastRemovedGroup;
    /**
     * A value of -1 means no group removal is pending.
     */
    private int mLastRemovedGroupPosition = -1;

    // for undo child item
    private ChildData mLastRemovedChild;
    /**
     * The parent is recorded by group id rather than by position, so undo still finds the group
     * after groups are moved; if that group is gone, undo returns -1.
     */
    private long mLastRemovedChildParentGroupId = -1;
    private int mLastRemovedChildPosition = -1;

    // next group id; never reused, so ids stay unique after removals
    private long mNextGroupId;

    public RayDataProvider(Context context, MainActivity hostApp) {
        mContext = context;
        this.hostApp = hostApp;
        mData = new LinkedList<>();
    }

    @Override
    public void erase() {
        // Only the list is replaced; the undo fields and mNextGroupId are left as they are, so
        // group ids keep rising after an erase.
        mData = new LinkedList<>();
    }

    @Override
    public int getGroupCount() {
        return mData.size();
    }

    @Override
    public int getChildCount(int groupPosition) {
        // No bounds check here; an out-of-range position throws from List.get.
        return mData.get(groupPosition).second.size();
    }


    // getGroupItem and getChildItem return references to the stored objects, so changes made through them propagate to the source data
    @Override
    public GroupData getGroupItem(int groupPosition) {
        if (groupPosition < 0 || groupPosition >= getGroupCount()) {
            throw new IndexOutOfBoundsException("groupPosition = " + groupPosition);
        }

        return mData.get(groupPosition).first;
    }

    @Override
    public ChildData getChildItem(int groupPosition, int childPosition) {
        // Unlike getGroupItem, out-of-range positions return null instead of throwing.
        if (groupPosition < 0 || groupPosition >= getGroupCount()) {
            return null;
        }

        final List<ChildData> children = mData.get(groupPosition).second;


        if (childPosition < 0 || childPosition >= children.size()) {
            return null;
        }

        return children.get(childPosition);
    }

    @Override
    public void putChildText(int groupPosition, int childPosition, String dataText_in){
        // Out-of-range positions are silently ignored.
        if (groupPosition < 0 || groupPosition >= getGroupCount()) {
            return;
        }

        final List<ChildData> children = mData.get(groupPosition).second;

        if (childPosition < 0 || childPosition >= children.size()) {
            return;
        }

        ConcreteChildData childrenImage = ((ConcreteChildData) children.get(childPosition));
        childrenImage.mText = dataText_in;

        if (childrenImage.getChildType()== CHILD_TYPE_IMAGE){
            throw new IllegalArgumentException("Text has been assigned to IMAGE child");
        }
    }
    @Override
    public void putChildImage(int groupPosition, int childPosition, Bitmap dataImage){
        // Unlike putChildText and putGroupImage, out-of-range positions throw here.
        if (groupPosition < 0 || groupPosition >= getGroupCount()) {
            throw new IndexOutOfBoundsException("groupPosition = " + groupPosition);
        }

        final List<ChildData> children = mData.get(groupPosition).second;

        if (childPosition < 0 || childPosition >= children.size()) {
            throw new IndexOutOfBoundsException("childPosition = " + childPosition);
        }

        ConcreteChildData child = ((ConcreteChildData) children.get(childPosition));
        child.mImage = Bitmap.createBitmap(dataImage);
        if ( child.getChildType() != CHILD_TYPE_IMAGE){
            throw new IllegalArgumentException("Image has been assigned to non IMAGE child");
        }
    }

    @Override
    public void recalculateStartTimes(){
        // Starting from group 0 restarts the whole chain at 00:00.
        recalculateStartTimes(0);
    }
    @Override
    public void recalculateStartTimes(int groupPosition){
        if (getGroupCount()==0){
            return;
        }

        if (groupPosition < 0 || groupPosition >= getGroupCount()) {
            throw new IndexOutOfBoundsException("groupPosition = " + groupPosition);
        }
        // The first group starts at 0:00 also when it is the only one, where the loop never runs.
        if (groupPosition == 0) setStartTime(0, new RayTime(0, 0));
        RayTime currentTime;
        RayTime startTime;
        RayTime duration;
        List<ChildData> currentGroupChildrenList;
        while (groupPosition < getGroupCount()-1){
            currentGroupChildrenList = mData.get(groupPosition).second;
            if (groupPosition == 0) {
                startTime = new RayTime(0, 0);
                setStartTime(groupPosition, startTime);
            } else
                startTime = getStartTime(groupPosition);
            // The duration is read from whatever child sits at index 3 and parsed with the
            // "DURATION: " header; the String constructor of RayTime falls back to 00:00 if
            // parsing throws.
            duration = new RayTime(currentGroupChildrenList.get(TIME_TYPE_CHILD_POSITION).getText(), RayTime.TIME_HEADER_STRING);
            currentTime = startTime.plus(duration);
            groupPosition += 1;
            setStartTime (groupPosition, currentTime);
        }
    }

    @Override
    public void setStartTime(int groupPosition, RayTime startTime_in){
        if (groupPosition < 0 || groupPosition >= getGroupCount()) {
            throw new IndexOutOfBoundsException("groupPosition = " + groupPosition);
        }
        // The cast relies on every stored group being a ConcreteGroupData, as groupItemFactory
        // creates.
        ConcreteGroupData groupData = (ConcreteGroupData) mData.get(groupPosition).first;
        groupData.setStartTime(startTime_in);
    }

    @Override
    public RayTime getStartTime(int groupPosition){
        if (groupPosition < 0 || groupPosition >= getGroupCount()) {
            throw new IndexOutOfBoundsException("groupPosition = " + groupPosition);
        }
        ConcreteGroupData groupData = (ConcreteGroupData) mData.get(groupPosition).first;
        // Can return null, because ConcreteGroupData.getStartTime logs and swallows a parse
        // failure.
        return groupData.getStartTime();
    }

    @Override
    public void putGroupImage(int groupPosition, Bitmap dataImage){
        // Out-of-range positions are silently ignored.
        if (groupPosition < 0 || groupPosition >= getGroupCount()) {
            return;
        }
            ((ConcreteGroupData) mData.get(groupPosition).first).setGroupImage(dataImage);
    }

    @Override
    public void putGroupImageUri(int groupPosition, Uri dataUri){


        if (groupPosition < 0 || groupPosition >= getGroupCount() ) {
            return;
        }

        ConcreteGroupData concreteGroupData = ((ConcreteGroupData) mData.get(groupPosition).first);
        // A null URI leaves any existing URI in place.
        if (dataUri != null){
            concreteGroupData.setGroupImageUri(dataUri);
        }
    }

    @Override
    public void addGroupItem(int position, Pair<GroupData, List<ChildData>> _pair ){
        // Nothing is checked here; group ids stay unique only if the pair came from
        // groupItemFactory.
        mData.add(position,_pair);
    }

    @Override
    public void addGroupItem(Pair<GroupData, List<ChildData>> _pair ){
        mData.add(_pair);
    }

    @Override
    public Pair<GroupData, List<ChildData>> groupItemFactory(final String dataText, final String dataImageUri, String[] dataHead){
        final Pair<GroupData, List<ChildData>> pair;
        String text = dataText;
        Uri  dataImageUri_toUri = null;

        if (dataImageUri!=null) {
            dataImageUri_toUri = Uri.parse(dataImageUri);
        }
        // An empty string yields a null URI, the same as a null argument, rather than a Uri parsed
        // from "".
        Uri dataImageUri_toUri_ifNonZero = (dataImageUri != null) && (dataImageUri.length() == 0) ? null : dataImageUri_toUri;
        final ConcreteGroupData group ;
        // Each group gets the next unused id.
        group = new ConcreteGroupData(mNextGroupId++, text, SwipeableItemConstants.REACTION_CAN_SWIPE_BOTH_H, null, dataImageUri_toUri_ifNonZero);
        final List<ChildData> children = new ArrayList<>();

        for (int i = 0; i < CHILD_TYPE_COUNT; i++) {
            ConcreteChildData child ;
            // Child ids come from this group's own counter, so they start at 0 in every group.
            final long id = group.generateNewChildId();
            String childType;
            String prepend;

            switch (i){
                case 0:
                    childType = CHILD_TYPE_IMAGE;
                    prepend = CHILD_TYPE_IMAGE + SECTION_TITLE_SEPARATOR;
                    break;

                case TIME_TYPE_CHILD_POSITION:
                    childType = CHILD_TYPE_TIME;
                    // The default duration child text is a full "DURATION: 00:01" value (one
                    // second), not just a section title, so recalculateStartTimes can parse it.
                    prepend = (new RayTime(0, 1)).toString(RayTime.TIME_HEADER_STRING);
                    break;

                case SOUND_TYPE_CHILD_POSITION:
                    childType = CHILD_TYPE_SOUND;
                    prepend = CHILD_TYPE_SOUND + SECTION_TITLE_SEPARATOR;
                    break;

                case ACTION_TYPE_CHILD_POSITION:
                    childType = CHILD_TYPE_ACTION;
                    prepend = CHILD_TYPE_ACTION + SECTION_TITLE_SEPARATOR;
                    break;

                case EXTRAS_TYPE_CHILD_POSITION:
                    childType = CHILD_TYPE_EXTRAS;
                    prepend = CHILD_TYPE_EXTRAS + SECTION_TITLE_SEPARATOR;
                    break;


                // Never reached, since the cases cover every index from 0 to 4.
                default:
                    childType = "";
                    prepend   = "....";

            }
            // fall back to the default text when dataHead is missing or too short
            try {
                // A null dataHead or one shorter than five entries throws here and lands in the
                // fallback below.
                child = new ConcreteChildData(id, dataHead[i], SwipeableItemConstants.REACTION_CAN_SWIPE_LEFT, childType);
            } catch (Exception e){
                child = new ConcreteChildData(id,prepend, SwipeableItemConstants.REACTION_CAN_SWIPE_LEFT, childType);
            }
            children.add(child);
        }
        pair = new Pair<>(group, children);
        return pair;
    }
    @Override
    public void moveGroupItem(int fromGroupPosition, int toGroupPosition) {
        if (fromGroupPosition == toGroupPosition) {
            return;
        }
        final Pair<GroupData, List<ChildData>> item = mData.remove(fromGroupPosition);
        mData.add(toGroupPosition, item);
        hostApp.onGroupItemMoved(toGroupPosition);
    }

    @Override
    public void moveChildItem(int fromGroupPosition, int fromChildPosition, int toGroupPosition, int toChildPosition) {
        if ((fromGroupPosition == toGroupPosition) && (fromChildPosition == toChildPosition)) {
            return;
        }
        final Pair<GroupData, List<ChildData>> fromGroupItem = mData.get(fromGroupPosition);
        final Pair<GroupData, List<ChildData>> toGroupItem = mData.get(toGroupPosition);

        final ChildData item = fromGroupItem.second.remove(fromChildPosition);

        // A child moved into another group gets a fresh id from that group's counter so ids stay
        // unique within it; a move inside one group keeps its id.
        if (toGroupPosition != fromGroupPosition) {
            // assign a new ID
            final GroupData group = toGroupItem.first;
            ((ConcreteChildData) item).setChildId(((ConcreteGroupData)group).generateNewChildId());
        }

        toGroupItem.second.add(toChildPosition, item);
    }

    @Override
    public void removeGroupItem(int groupPosition) {
        // Removing a group clears any pending child undo, so only one removal can be undone.
        mLastRemovedGroup = mData.remove(groupPosition);
        mLastRemovedGroupPosition = groupPosition;

        mLastRemovedChild = null;
        mLastRemovedChildParentGroupId = -1;
        mLastRemovedChildPosition = -1;

    }

    @Override
    public void removeChildItem(int groupPosition, int childPosition) {
        // Removing a child likewise clears any pending group undo.
        mLastRemovedChild = mData.get(groupPosition).second.remove(childPosition);
        mLastRemovedChildParentGroupId = mData.get(groupPosition).first.getGroupId();
        mLastRemovedChildPosition = childPosition;

        mLastRemovedGroup = null;
        mLastRemovedGroupPosition = -1;
    }

    @Override
    public long undoLastRemoval() {
        if (mLastRemovedGroup != null) {
            return undoGroupRemoval();
        } else if (mLastRemovedChild != null) {
            return undoChildRemoval();
        } else {
            return -1;
        }
    }

    private long undoGroupRemoval() {
        int insertedPosition;
        // If the list has shrunk since the removal, the group is appended at the end instead.
        if (mLastRemovedGroupPosition >= 0 && mLastRemovedGroupPosition < mData.size()) {
            insertedPosition = mLastRemovedGroupPosition;
        } else {
            insertedPosition = mData.size();
        }

        mData.add(insertedPosition, mLastRemovedGroup);

        mLastRemovedGroup = null;
        mLastRemovedGroupPosition = -1;

        // Packed form the expandable item manager uses to locate the restored group.
        return RecyclerViewExpandableItemManager.getPackedPositionForGroup(insertedPosition);
    }

    private long undoChildRemoval() {
        Pair<GroupData, List<ChildData>> group = null;
        int groupPosition = -1;

        // find the group
        for (int i = 0; i < mData.size(); i++) {
            if (mData.get(i).first.getGroupId() == mLastRemovedChildParentGroupId) {
                group = mData.get(i);
                groupPosition = i;
                break;
            }
        }

        if (group == null) {
            return -1;
        }

        int insertedPosition;
        // As with groups, a position no longer in range puts the child at the end of its group.
        if (mLastRemovedChildPosition >= 0 && mLastRemovedChildPosition < group.second.size()) {
            insertedPosition = mLastRemovedChildPosition;
        } else {
            insertedPosition = group.second.size();
        }

        group.second.add(insertedPosition, mLastRemovedChild);

            mLastRemovedChildParentGroupId = -1;
            mLastRemovedChildPosition = -1;
            mLastRemovedChild = null;

        return RecyclerViewExpandableItemManager.getPackedPositionForChild(groupPosition, insertedPosition);
    }

    /**
     * The start time is kept as formatted text with the "START TIME: " header and parsed back on
     * every read.
     */
    public static final class ConcreteGroupData extends GroupData {

        private final long mId;
        private final int mSwipeReaction;
        private final String mTitle;
        private       long  mNextChildId;
        private Bitmap mAvatar;
        private Uri    mAvatarUri;
        /**
         * Only set and read here; nothing in this class acts on it.
         */
        private boolean mFound;
        private String mStartTime;

        ConcreteGroupData(long id, String text, int swipeReaction, Bitmap avatar, Uri avatarUri) {
            mId = id;
            mTitle = text;
            mSwipeReaction = swipeReaction;
            mNextChildId = 0;
            mAvatar = avatar;
            mAvatarUri = avatarUri;
            mFound = false;
            // The minutes are written as a single digit here, while setStartTime writes two
            // digits; parse accepts both.
            mStartTime = RayTime.START_TIME_HEADER_STRING + "0:00";
        }

        @Override
        public long getGroupId() {
            return mId;
        }

        @Override
        public boolean isSectionHeader() {
            return false;
        }

        @Override
        public int getSwipeReactionType() {
            return mSwipeReaction;
        }

        @Override
        public String getText() {
            return mTitle;
        }



        @Override
        public Bitmap getGroupImage(){
            return mAvatar;
        }
        @Override
        public void setGroupImage(Bitmap dataImage){
            mAvatar = dataImage;
        }

        @Override
        public RayTime getStartTime() {
            RayTime _startTime=null;
            try {
                // On a parse failure the exception is logged and null is returned.
                _startTime = RayTime.parse(mStartTime, RayTime.START_TIME_HEADER_STRING);
            } catch (Exception e){
                MyDebugger.log(TAG + e.toString());
            }
            return _startTime;
        }


        @Override
        public void setStartTime (RayTime startTime_in) {
            this.mStartTime = startTime_in.toString(RayTime.START_TIME_HEADER_STRING);
        }
        @Override
        public Uri getGroupImageUri(){
            return mAvatarUri;
        }
        @Override
        public void setGroupImageUri(Uri dataImageUri){
            mAvatarUri = dataImageUri;
        }

        @Override
        public boolean getGroupFoundFlag(){
            return mFound;
        }
        @Override
        public void setGroupFoundFlag(boolean dataFlag){
            mFound = dataFlag;
        }

        /**
         * Returns the current counter and then increments it, so the first id is 0.
         */
        public long generateNewChildId() {
            long _mNextChildId = mNextChildId;
            mNextChildId++;
            return _mNextChildId;
        }


        private boolean mPinnedToSwipeLeft;

        @Override
        public void setPinnedToSwipeLeft(boolean pinned) {
            mPinnedToSwipeLeft = pinned;
        }

        @Override
        public boolean isPinnedToSwipeLeft() {
            return mPinnedToSwipeLeft;
        }
    }

    public static final class ConcreteChildData extends ChildData {

        private long mId;
        private final int mSwipeReaction;
        private String mText;
        private Bitmap    mImage;
        private String mChildType;

        ConcreteChildData(long id, String text, int swipeReaction, String childType) {
            mId = id;
            mText = text;
            mSwipeReaction = swipeReaction;
            mImage = null;
            mChildType = childType;
        }

        @Override
        public long getChildId() {
            return mId;
        }

        @Override
        public String getChildType() {
            return mChildType;
        }

        @Override
        public int getSwipeReactionType() {
            return mSwipeReaction;
        }
        @Override
        public String getText() {return mText; }
        @Override
        public void setLengthTime(RayTime dataLength) {
            // Only the TIME child may hold a length; its text is written in "DURATION: mm:ss"
            // form, which getLengthTime and recalculateStartTimes parse back.
            if (mChildType != CHILD_TYPE_TIME){
                throw new IllegalAccessError("RayDataProvider cannot assign length value to a non time child = " + mChildType);
            }
            mText = dataLength.toString(RayTime.TIME_HEADER_STRING);
        }
        @Override
        public RayTime getLengthTime(){
            RayTime retval;
            if (mChildType == CHILD_TYPE_TIME){
                retval = RayTime.parse(mText, RayTime.TIME_HEADER_STRING);
            } else {
                // Children that are not TIME report a length of one second.
                retval = new RayTime(0, 1);
            }
            return retval;
        }
        @Override
        public Bitmap getChildImage(){return mImage;};


        private boolean mPinnedToSwipeLeft;

        @Override
        public void setPinnedToSwipeLeft(boolean pinned) {
            mPinnedToSwipeLeft = pinned;
        }

        @Override
        public boolean isPinnedToSwipeLeft() {
            return mPinnedToSwipeLeft;
        }

        /**
         * Used by moveChildItem to renumber a child moved into another group.
         */
        public void setChildId(long mId) {
            this.mId = mId;
        }
    }
}
