/*
 * Shows search matches as rows of an icon and a text, reading from the list that
 * SearchableActivity's background producer fills. Reads of that list take the activity's lock so
 * they do not interleave with the producer's appends. A click on either view of a row sends the
 * row's group position back through activity.goBackWithResult.
 */
package net.galdero.dev.raystoryboard;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.ViewHolder> {

    /**
     * Each entry is (group position, (icon bitmap, matched text)); this is the same list object
     * the producer appends to.
     */
    private ArrayList<Pair<Integer, Pair< Bitmap, String>>> records;
    private MainActivity host;
    SearchableActivity activity;
    View.OnClickListener listener;

    public SearchAdapter(ArrayList<Pair<Integer, Pair< Bitmap, String>>> records, MainActivity host, SearchableActivity activity) {
        this.records = records;
        this.host = host;
        this.activity = activity;

        this.listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is the group position set in onBindViewHolder, so both views of a row
                // report the same value.
                int group_position = (int) v.getTag();
                activity.goBackWithResult(group_position);

            }
        };
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int res_layout = R.layout.search_item_layout;
        // Odd view types select the alternate row layout.
        if (viewType%2 == 1) {
            res_layout = R.layout.search_item_layout_2;
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(res_layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        Pair<Integer, Pair<Bitmap, String>> record;

        // Taking the lock makes this read wait while the producer is adding an entry.
        synchronized (activity.lock) {
            record = records.get(position); //throw if synch broken
            activity.lock.notify();
        }

        holder.text.setText(record.second.second);
        holder.icon.setImageBitmap(record.second.first);
        // Both views carry the group position so the shared listener works whichever one is
        // tapped.
        holder.text.setTag(record.first); //setting group position
        holder.icon.setTag(record.first);
        // Odd rows are tinted to stripe the list; a reused holder bound to an even row loses the tint.
        if (position%2 == 1) {
            holder.text.setBackgroundColor(host.getResources().getColor(R.color.blueGrey_50));
        } else {
            holder.text.setBackground(null);
        }
        holder.icon.setOnClickListener(listener);
        holder.text.setOnClickListener(listener);
    }

    @Override
    public int getItemCount() {
        int itemCount = 0;
        // Counted under the same lock as the producer's add, so the size matches the entries
        // readable in onBindViewHolder; a null list counts as 0.
        synchronized (activity.lock) {
            if (records != null) {
                itemCount = records.size();
            }
            activity.lock.notify();
        }
        return itemCount;
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private TextView text;
        private ImageView icon;

        public ViewHolder(View view) {
            super(view);
            text = view.findViewById(R.id.search_text);
            icon = view.findViewById(R.id.search_avatar);

        }

    }
}
