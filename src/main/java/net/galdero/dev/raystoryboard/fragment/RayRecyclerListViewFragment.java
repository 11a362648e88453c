/*
 * Shows the storyboard as an expandable list. Its adapter, ItemAdapter, reads everything from the
 * data provider of the hosting MainActivity and is wrapped in turn by the expandable, drag and
 * swipe managers of the advrecyclerview library. onViewCreated builds and attaches that chain, and
 * onDestroyView releases it. A single ViewHolder class serves group rows and both child layouts.
 * Its click handler and the adapter's swipe and drag callbacks turn gestures into provider changes
 * and calls back to MainActivity. Refreshes that depend on positions are posted to the view's
 * queue, so they run after the caller's own changes.
 */
package net.galdero.dev.raystoryboard.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.animator.SwipeDismissItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.expandable.ExpandableDraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.expandable.ExpandableItemState;
import com.h6ah4i.android.widget.advrecyclerview.expandable.ExpandableItemViewHolder;
import com.h6ah4i.android.widget.advrecyclerview.expandable.ExpandableSwipeableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultAction;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionDefault;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionMoveToSwipedDirection;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionRemoveItem;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableSwipeableItemViewHolder;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import net.galdero.dev.raystoryboard.MainActivity;
import net.galdero.dev.raystoryboard.R;
import net.galdero.dev.raystoryboard.data.AbstractExpandableDataProvider;
import net.galdero.dev.raystoryboard.data.RayDataProvider;
import net.galdero.dev.raystoryboard.data.RayTime;
import net.galdero.dev.raystoryboard.utils.ImageLoader;
import net.galdero.dev.raystoryboard.widget.MyLinearLayoutManager;

/**
 * The storyboard list: a group row per frame (image, number, title, start time) with its five
 * child rows. A tap expands or collapses a group; its number is the handle that drags it to a new
 * place. A group swiped right is removed, a group or child swiped left is pinned. Every action is
 * reported to MainActivity, whose data provider backs the list.
 */
public class RayRecyclerListViewFragment extends Fragment {
    /**
     * Image heights in dp: group images are multiplied by mAvatarSizeIndex, while child images
     * keep the fixed CHILD_IMAGE_DP.
     */
    private static final int GROUP_IMAGE_DP = 64;
    private static final int CHILD_IMAGE_DP = 120;

    private RecyclerView mRecyclerView;
    /**
     * The outermost wrapper; it is what the RecyclerView gets and what releaseAll takes apart.
     */
    private RecyclerView.Adapter mWrappedAdapter;
    /**
     * Created with the fragment, before any view exists; its group count reads zero while there is
     * no activity or provider.
     */
    private final ItemAdapter mAdapter = new ItemAdapter();
    private RecyclerViewExpandableItemManager mExpandableManager;
    private RecyclerViewDragDropManager mDragDropManager;
    private RecyclerViewSwipeManager mSwipeManager;
    /**
     * Multiplier for group image height; 1 keeps the 64 dp default.
     */
    private float mAvatarSizeIndex = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recycler_list_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mRecyclerView = view.findViewById(R.id.list_recycler_view);
        // No saved state is passed, so each new view starts with every group collapsed.
        mExpandableManager = new RecyclerViewExpandableItemManager(null);
        mDragDropManager = new RecyclerViewDragDropManager();
        mSwipeManager = new RecyclerViewSwipeManager();
        // The expandable wrapper is innermost, then the drag wrapper, with the swipe wrapper
        // outermost; only the outermost adapter is set on the view.
        mWrappedAdapter = mSwipeManager.createWrappedAdapter(
                mDragDropManager.createWrappedAdapter(mExpandableManager.createWrappedAdapter(mAdapter)));

        SwipeDismissItemAnimator animator = new SwipeDismissItemAnimator();
        // Change animations would make a pinned row flicker.
        animator.setSupportsChangeAnimations(false);
        mRecyclerView.setLayoutManager(new MyLinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        mRecyclerView.setAdapter(mWrappedAdapter);
        mRecyclerView.setItemAnimator(animator);

        // The managers see touches in this order: swipe, drag, expand.
        mSwipeManager.attachRecyclerView(mRecyclerView);
        mDragDropManager.attachRecyclerView(mRecyclerView);
        mExpandableManager.attachRecyclerView(mRecyclerView);
    }

    @Override
    public void onDestroyView() {
        // The managers are released before the adapter is detached, and the wrapper chain is then
        // released, so none of them is left holding the destroyed view.
        mDragDropManager.release();
        mSwipeManager.release();
        mExpandableManager.release();
        mRecyclerView.setAdapter(null);
        WrapperAdapterUtils.releaseAll(mWrappedAdapter);
        super.onDestroyView();
    }

    /**
     * Scales the group rows' images; 1 is the normal size. It shows from the next binding on.
     */
    public void setAvatarSizeIndex(float avatarSizeIndex) {
        // Nothing is notified here; call notifyDataSetChanged to apply the new size at once.
        mAvatarSizeIndex = avatarSizeIndex;
    }

    /**
     * Posted, so a caller can add the group and notify the list after this call.
     */
    public void scrollToGroupItem(final int groupPosition) {
        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                // Converts a group position to a flat adapter position, which also counts the
                // child rows of expanded groups before it. For example, with group 0 expanded to
                // five children and group 1 collapsed, group 2 is at flat position 7.
                mRecyclerView.scrollToPosition(mExpandableManager.getFlatPosition(
                        RecyclerViewExpandableItemManager.getPackedPositionForGroup(groupPosition)));
            }
        });
    }

    public void expandGroup(int groupPosition) {
        mExpandableManager.expandGroup(groupPosition);
    }

    public void notifyGroupItemChanged(int groupPosition) {
        mExpandableManager.notifyGroupItemChanged(groupPosition);
    }

    public void notifyChildItemChanged(int groupPosition, int childPosition) {
        mExpandableManager.notifyChildItemChanged(groupPosition, childPosition);
    }

    /**
     * For a group that was put back: insert it, scroll to it, then rebind every later group,
     * because their numbers (position + 1) and start times have shifted.
     */
    public void notifyGroupItemRestored(int groupPosition) {
        mExpandableManager.notifyGroupItemInserted(groupPosition);
        scrollToGroupItem(groupPosition);
        refreshGroupsFrom(groupPosition + 1);
    }

    public void notifyChildItemRestored(int groupPosition, int childPosition) {
        mExpandableManager.notifyChildItemInserted(groupPosition, childPosition);
    }

    public void notifyDataSetChanged() {
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Posted, so the start times the caller recalculates next are the ones shown.
     */
    private void refreshGroupsFrom(final int groupPosition) {
        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                // The group count is read when the runnable runs, not when it is posted, so groups
                // added or removed in between are covered.
                for (int i = groupPosition; i < mAdapter.getGroupCount(); i++) {
                    mExpandableManager.notifyGroupItemChanged(i);
                }
            }
        });
    }

    private MainActivity host() {
        // The cast assumes MainActivity is the host; getActivity returns null once the fragment is
        // detached.
        return (MainActivity) getActivity();
    }

    private AbstractExpandableDataProvider data() {
        return host().getDataProvider();
    }

    /**
     * Shows the frame's image at the given height: its bitmap, else the one loaded from its URI
     * (the loader sets it on the view when it arrives), else the empty-image placeholder.
     */
    private void showImage(ImageView view, AbstractExpandableDataProvider.GroupData group, float heightDp) {
        // Converts dp to pixels. For example, 64 dp at density 2 gives 128 px, and a loaded bitmap
        // is then requested at 256 by 128.
        int height = Math.round(heightDp * getResources().getDisplayMetrics().density);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = height;
        view.setLayoutParams(params);
        Bitmap bitmap = group.getGroupImage();
        if (bitmap == null) {
            // The view is handed to the loader so a bitmap that arrives later can be set on it;
            // until then the result here may be null.
            bitmap = ImageLoader.getInstance(getActivity()).loadIntoBitmap(group.getGroupImageUri(), height * 2, height, view);
        }
        view.setImageBitmap(ImageLoader.replaceNullWithImage(bitmap));
    }

    private static void bindSwipe(ViewHolder holder, AbstractExpandableDataProvider.BaseData item) {
        // A row may slide left by at most half its width. A pinned row is bound already shifted by
        // that half, so it stays open after every rebind.
        holder.setMaxLeftSwipeAmount(-0.5f);
        holder.setSwipeItemHorizontalSlideAmount(item.isPinnedToSwipeLeft() ? -0.5f : 0);
    }

    private void setPinned(AbstractExpandableDataProvider.BaseData item, int groupPosition, int childPosition, boolean pinned) {
        item.setPinnedToSwipeLeft(pinned);
        // Rebinds just that row, so bindSwipe applies the new slide amount to it.
        if (childPosition < 0) notifyGroupItemChanged(groupPosition);
        else notifyChildItemChanged(groupPosition, childPosition);
    }

    /**
     * Whether a touch at x, y of the group row is on its number, the drag handle. There a move
     * drags the row instead of swiping it.
     */
    private static boolean onDragHandle(ViewHolder holder, int x, int y) {
        View container = holder.getSwipeableContainerView();
        // Adds the container's swipe translation, so the handle is found where it is drawn even on
        // a shifted, pinned row. The result is in the item view's coordinates, like x and y.
        int left = container.getLeft() + Math.round(container.getTranslationX()) + holder.number.getLeft();
        int top = container.getTop() + holder.number.getTop();
        // Left and top edges count as inside, right and bottom edges do not.
        return x >= left && x < left + holder.number.getWidth() && y >= top && y < top + holder.number.getHeight();
    }

    /**
     * A left swipe pins the row and reports it; any other end of a swipe unpins a pinned row. A
     * child position of -1 means the group row.
     */
    private SwipeResultAction pinAction(int result, final int groupPosition, final int childPosition) {
        // A negative child position selects the group item, any other value selects that child.
        final AbstractExpandableDataProvider.BaseData item = childPosition < 0
                ? data().getGroupItem(groupPosition) : data().getChildItem(groupPosition, childPosition);
        // A left swipe leaves the row slid to the left: the data is pinned during the action, and
        // the host is told only after the slide animation ends.
        if (result == RecyclerViewSwipeManager.RESULT_SWIPED_LEFT) {
            return new SwipeResultActionMoveToSwipedDirection() {
                @Override
                protected void onPerformAction() {
                    setPinned(item, groupPosition, childPosition, true);
                }

                @Override
                protected void onSlideAnimationEnd() {
                    if (childPosition < 0) host().onGroupItemPinned(groupPosition);
                    else host().onChildItemPinned(groupPosition, childPosition);
                }
            };
        }
        // A row that was not pinned gets no action for a swipe in any other direction.
        if (!item.isPinnedToSwipeLeft()) return null;
        return new SwipeResultActionDefault() {
            @Override
            protected void onPerformAction() {
                setPinned(item, groupPosition, childPosition, false);
            }
        };
    }

    /**
     * One holder for the three row layouts; the views a layout lacks stay null. The root of each
     * layout holds the swipe background, its only child is the part that slides.
     */
    class ViewHolder extends AbstractDraggableSwipeableItemViewHolder
            implements ExpandableItemViewHolder, View.OnClickListener {
        /**
         * Holds the expand flags that the expandable manager writes and reads through the three
         * methods below.
         */
        final ExpandableItemState expandState = new ExpandableItemState();
        final ImageView image;
        final TextView number, title, time, text;

        ViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.list_image);
            number = view.findViewById(R.id.list_number);
            title = view.findViewById(R.id.list_title);
            time = view.findViewById(R.id.list_time);
            text = view.findViewById(R.id.list_text);
            // The click goes on the sliding child, not on the root, which only carries the swipe
            // background colour.
            getSwipeableContainerView().setOnClickListener(this);
            View paint = view.findViewById(R.id.list_paint);
            // Only layouts that contain a list_paint view get the painter click.
            if (paint != null) paint.setOnClickListener(this);
        }

        @Override
        public View getSwipeableContainerView() {
            // Relies on every row layout's root being a ViewGroup whose first child is the sliding
            // part.
            return ((ViewGroup) itemView).getChildAt(0);
        }

        @Override
        public void setExpandStateFlags(int flags) {
            expandState.setFlags(flags);
        }

        @Override
        public int getExpandStateFlags() {
            return expandState.getFlags();
        }

        @Override
        public ExpandableItemState getExpandState() {
            return expandState;
        }

        @Override
        public void onClick(View view) {
            // NO_POSITION means the row is leaving or has not been laid out yet, so the click is
            // dropped.
            int flatPosition = getAdapterPosition();
            if (flatPosition == RecyclerView.NO_POSITION) return;
            // Unpacks the flat position. For a group row the child part equals NO_POSITION, which
            // routes the click to the group branch below.
            long position = mExpandableManager.getExpandablePosition(flatPosition);
            int groupPosition = RecyclerViewExpandableItemManager.getPackedPositionGroup(position);
            int childPosition = RecyclerViewExpandableItemManager.getPackedPositionChild(position);
            if (view.getId() == R.id.list_paint) {
                // A tap on the paint view opens the painter for the row's frame, whether the row
                // is a group or a child.
                host().startAction_FingerPainter(groupPosition);
            } else if (childPosition != RecyclerView.NO_POSITION) {
                host().onChildItemClicked(groupPosition, childPosition);
            } else {
                // A tap on a pinned group only unpins it (MainActivity does that).
                if (!data().getGroupItem(groupPosition).isPinnedToSwipeLeft()) {
                    if (mExpandableManager.isGroupExpanded(groupPosition)) mExpandableManager.collapseGroup(groupPosition);
                    else mExpandableManager.expandGroup(groupPosition);
                }
                // MainActivity hears of every group tap, pinned or not.
                host().onGroupItemClicked(groupPosition);
            }
        }
    }

    class ItemAdapter extends AbstractExpandableItemAdapter<ViewHolder, ViewHolder>
            implements ExpandableSwipeableItemAdapter<ViewHolder, ViewHolder>,
            ExpandableDraggableItemAdapter<ViewHolder, ViewHolder> {
        ItemAdapter() {
            // The wrapping managers follow rows by these ids, which come from the provider's group
            // and child ids.
            setHasStableIds(true);
        }

        @Override
        public int getGroupCount() {
            // Zero while detached or before the provider exists, so an early layout binds nothing;
            // the other getters assume a provider is present.
            return getActivity() == null || data() == null ? 0 : data().getGroupCount();
        }

        @Override
        public int getChildCount(int groupPosition) {
            return data().getChildCount(groupPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return data().getGroupItem(groupPosition).getGroupId();
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return data().getChildItem(groupPosition, childPosition).getChildId();
        }

        @Override
        public int getChildItemViewType(int groupPosition, int childPosition) {
            // Image children get view type 1 and the image layout; every other child gets 0 and
            // the text layout.
            return RayDataProvider.CHILD_TYPE_IMAGE.equals(data().getChildItem(groupPosition, childPosition).getChildType()) ? 1 : 0;
        }

        @Override
        public ViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_group_item, parent, false));
        }

        @Override
        public ViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(viewType == 1 ? R.layout.list_item_image : R.layout.list_item_text, parent, false));
        }

        @Override
        public void onBindGroupViewHolder(ViewHolder holder, int groupPosition, int viewType) {
            AbstractExpandableDataProvider.GroupData group = data().getGroupItem(groupPosition);
            RayTime startTime = group.getStartTime();
            // Frame numbers are 1-based positions, so they change whenever groups move or are
            // removed.
            holder.number.setText(getString(R.string.list_frame_number, groupPosition + 1));
            holder.title.setText(group.getText());
            // A frame without a start time shows an empty time.
            holder.time.setText(startTime == null ? "" : startTime.toString(RayTime.START_TIME_HEADER_STRING));
            showImage(holder.image, group, GROUP_IMAGE_DP * mAvatarSizeIndex);
            bindSwipe(holder, group);
        }

        @Override
        public void onBindChildViewHolder(ViewHolder holder, int groupPosition, int childPosition, int viewType) {
            AbstractExpandableDataProvider.ChildData child = data().getChildItem(groupPosition, childPosition);
            // Text layouts have a text view; image layouts instead show the group's image at the
            // fixed child height.
            if (holder.text != null) holder.text.setText(child.getText());
            else showImage(holder.image, data().getGroupItem(groupPosition), CHILD_IMAGE_DP);
            bindSwipe(holder, child);
        }

        @Override
        public boolean onCheckCanExpandOrCollapseGroup(ViewHolder holder, int groupPosition, int x, int y, boolean expand) {
            // The row's click listener expands and collapses, so pinned rows can be told apart.
            return false;
        }

        @Override
        public int onGetGroupItemSwipeReactionType(ViewHolder holder, int groupPosition, int x, int y) {
            // On the handle, swiping is blocked so the drag manager gets the move; anywhere else
            // the provider decides which directions the row allows.
            return onDragHandle(holder, x, y) ? RecyclerViewSwipeManager.REACTION_CAN_NOT_SWIPE_ANY
                    : data().getGroupItem(groupPosition).getSwipeReactionType();
        }

        @Override
        public int onGetChildItemSwipeReactionType(ViewHolder holder, int groupPosition, int childPosition, int x, int y) {
            return data().getChildItem(groupPosition, childPosition).getSwipeReactionType();
        }

        @Override
        public void onSwipeGroupItemStarted(ViewHolder holder, int groupPosition) {
            notifyDataSetChanged();
        }

        @Override
        public void onSwipeChildItemStarted(ViewHolder holder, int groupPosition, int childPosition) {
            notifyDataSetChanged();
        }

        @Override
        public void onSetGroupItemSwipeBackground(ViewHolder holder, int groupPosition, int type) {
            setSwipeBackground(holder, type);
        }

        @Override
        public void onSetChildItemSwipeBackground(ViewHolder holder, int groupPosition, int childPosition, int type) {
            setSwipeBackground(holder, type);
        }

        private void setSwipeBackground(ViewHolder holder, int type) {
            // One colour behind a right swipe and another behind a left swipe; any other type
            // clears the background to transparent.
            holder.itemView.setBackgroundColor(type == RecyclerViewSwipeManager.DRAWABLE_SWIPE_RIGHT_BACKGROUND ? 0xFFE53935
                    : type == RecyclerViewSwipeManager.DRAWABLE_SWIPE_LEFT_BACKGROUND ? 0xFF607D8B : 0);
        }

        @Override
        public SwipeResultAction onSwipeGroupItem(ViewHolder holder, final int groupPosition, int result) {
            // Every group swipe other than a right swipe goes to pinAction, with -1 standing for
            // the group row.
            if (result != RecyclerViewSwipeManager.RESULT_SWIPED_RIGHT) return pinAction(result, groupPosition, -1);
            return new SwipeResultActionRemoveItem() {
                @Override
                protected void onPerformAction() {
                    // The provider is changed first, then the manager is told, so data and list
                    // agree when the removal animates.
                    data().removeGroupItem(groupPosition);
                    mExpandableManager.notifyGroupItemRemoved(groupPosition);
                }

                @Override
                protected void onSlideAnimationEnd() {
                    // After the slide, the host is told, and every group from the removed position
                    // on is rebound, since each now has a number one lower.
                    host().onGroupItemRemoved(groupPosition);
                    refreshGroupsFrom(groupPosition);
                }
            };
        }

        @Override
        public SwipeResultAction onSwipeChildItem(ViewHolder holder, int groupPosition, int childPosition, int result) {
            // Children are never removed by a swipe; they can only be pinned or unpinned.
            return pinAction(result, groupPosition, childPosition);
        }

        @Override
        public boolean onCheckGroupCanStartDrag(ViewHolder holder, int groupPosition, int x, int y) {
            // Only the number starts a drag, matching the swipe block on the same area.
            return onDragHandle(holder, x, y);
        }

        @Override
        public boolean onCheckChildCanStartDrag(ViewHolder holder, int groupPosition, int childPosition, int x, int y) {
            return false;
        }

        @Override
        public ItemDraggableRange onGetGroupItemDraggableRange(ViewHolder holder, int groupPosition) {
            // No range is given, so a group can be dragged anywhere in the list.
            return null;
        }

        @Override
        public ItemDraggableRange onGetChildItemDraggableRange(ViewHolder holder, int groupPosition, int childPosition) {
            return null;
        }

        /**
         * The provider's moveGroupItem reports the move to MainActivity.onGroupItemMoved.
         */
        @Override
        public void onMoveGroupItem(int fromGroupPosition, int toGroupPosition) {
            data().moveGroupItem(fromGroupPosition, toGroupPosition);
        }

        @Override
        public void onMoveChildItem(int fromGroupPosition, int fromChildPosition, int toGroupPosition, int toChildPosition) {
        }

        @Override
        public boolean onCheckGroupCanDrop(int draggingGroupPosition, int dropGroupPosition) {
            // Any group position accepts a dropped group, while children can neither start a drag
            // nor be dropped.
            return true;
        }

        @Override
        public boolean onCheckChildCanDrop(int draggingGroupPosition, int draggingChildPosition, int dropGroupPosition, int dropChildPosition) {
            return false;
        }

        @Override
        public void onGroupDragStarted(int groupPosition) {
            notifyDataSetChanged();
        }

        @Override
        public void onChildDragStarted(int groupPosition, int childPosition) {
        }

        @Override
        public void onGroupDragFinished(int fromGroupPosition, int toGroupPosition, boolean result) {
            // Shows the numbers and start times of the new order.
            notifyDataSetChanged();
        }

        @Override
        public void onChildDragFinished(int fromGroupPosition, int fromChildPosition, int toGroupPosition, int toChildPosition, boolean result) {
        }
    }
}
