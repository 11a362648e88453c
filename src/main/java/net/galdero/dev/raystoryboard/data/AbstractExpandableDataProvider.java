/*
 * Defines the abstract data model behind a two-level list of groups, each owning an ordered list
 * of children, with every item addressed by position. GroupData and ChildData share BaseData's
 * text and swipe state; a group adds an image held both as a Bitmap and a Uri, a start time, a
 * found flag and a section-header flag, while a child adds an image, a type string and a length
 * time. groupItemFactory produces the Pair of one group and its children that addGroupItem
 * accepts.
 */
package net.galdero.dev.raystoryboard.data;

import android.graphics.Bitmap;
import android.net.Uri;

import androidx.core.util.Pair;

import java.util.List;

public abstract class AbstractExpandableDataProvider {
    /**
     * State common to groups and children: display text, whether the item is pinned after a left
     * swipe, and an int swipe reaction type.
     */
    public abstract static class BaseData {
        public abstract String getText();
        public abstract boolean isPinnedToSwipeLeft();
        public abstract void setPinnedToSwipeLeft(boolean isPinned);
        public abstract int getSwipeReactionType();
    }

    /**
     * A group item; its image can be set both as a decoded Bitmap and as a Uri, through separate
     * setters.
     */
    public abstract static  class GroupData extends BaseData {

        public abstract boolean isSectionHeader();

        public abstract long getGroupId();

        public abstract boolean getGroupFoundFlag();
        public abstract void setGroupFoundFlag(boolean found);

        public abstract Bitmap getGroupImage();
        public abstract void setGroupImage(Bitmap img);

        public abstract Uri getGroupImageUri();
        public abstract void setGroupImageUri(Uri uri);

        public abstract RayTime getStartTime();
        public abstract void setStartTime(RayTime time);
    }

    /**
     * A child item; only its length time can be changed through this type.
     */
    public abstract static class ChildData extends BaseData {

        public abstract long getChildId();

        public abstract Bitmap getChildImage();

        public abstract String getChildType();

        public abstract RayTime getLengthTime();
        public abstract void setLengthTime(RayTime time);

    }

    /**
     * Builds an unattached group with its children from an action string, a time string and a text
     * array, ready to pass to addGroupItem.
     */
    public abstract Pair<GroupData, List<ChildData>> groupItemFactory(String action, String time, String[] text);


    //*** Custom Methods
    public abstract void erase();
    /**
     * The no-argument overload takes no position, while the overload below takes one.
     */
    public abstract void recalculateStartTimes();
    public abstract void recalculateStartTimes(int position);
    /**
     * The overload with a position inserts at that group index; the one without takes no index.
     */
    public abstract void addGroupItem(int position, Pair<GroupData, List<ChildData>> newGroup);
    public abstract void addGroupItem(Pair<GroupData, List<ChildData>> newGroup);
    public abstract void putGroupImage(int groupPosition, Bitmap image);
    public abstract void putGroupImageUri(int groupPosition, Uri imageUri);
    public abstract void putChildImage(int groupPosition, int childPosition, Bitmap image);

    public abstract void putChildText(int groupPosition, int childPosition, String text);

    public abstract void removeGroupItem(int groupPosition);
    public abstract void removeChildItem(int groupPosition, int childPosition);

    public  abstract void moveGroupItem(int fromGroupPosition, int toGroupPosition);
    /**
     * A child can move across groups, so both the source and target group positions are needed.
     */
    public  abstract void moveChildItem(int fromGroupPosition, int fromChildPosition, int toGroupPosition, int toChildPosition);
    public  abstract int getGroupCount();

    public  abstract GroupData getGroupItem(int groupPosition);
    public  abstract int getChildCount(int groupPosition);

    public  abstract ChildData getChildItem(int groupPosition, int childPosition);
    public  abstract RayTime getStartTime(int groupPosition);
    public  abstract void  setStartTime(int groupPosition, RayTime startTime);
    /**
     * Returns a long rather than a position.
     */
    public  abstract long undoLastRemoval();
}
