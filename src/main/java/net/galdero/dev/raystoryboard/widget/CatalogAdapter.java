/*
 * Binds the catalog entries to rows and forwards taps to the fragment, which owns the selected
 * position. Each row shows the bitmap and name from the second part of its entry. A row is tinted
 * when its position equals the fragment's current selection at bind time, so the tint changes only
 * when the row is bound again.
 */
package net.galdero.dev.raystoryboard.widget;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.galdero.dev.raystoryboard.R;
import net.galdero.dev.raystoryboard.fragment.ProjectsCatalogFragment;

/**
 * Rows of the projects catalog: each entry's image and name. A tap selects the row through the
 * fragment, a long press opens it; the selected row is tinted.
 */
public class CatalogAdapter extends RecyclerView.Adapter<CatalogAdapter.ViewHolder> {

    /**
     * The list is stored as given, and adapter positions are indexes into it.
     */
    private final ArrayList<Pair<Integer, Pair<Bitmap, String>>> records;
    private final ProjectsCatalogFragment fragment;

    public CatalogAdapter(ArrayList<Pair<Integer, Pair<Bitmap, String>>> records,
                          ProjectsCatalogFragment fragment) {
        this.records = records;
        this.fragment = fragment;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.catalog_item, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time instead of bind time, so it stays right after
                // rows move. NO_POSITION, which appears while the layout is changing, is ignored.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) fragment.setSelectedPosition(position);
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) fragment.openItemSelected(position);
                // Returning true consumes the long press, so it does not also count as a tap.
                return true;
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Pair<Bitmap, String> record = records.get(position).second;
        holder.image.setImageBitmap(record.first);
        holder.name.setText(record.second);
        holder.itemView.setBackgroundColor(position == fragment.getCurrentSelectedPosition()
                ? holder.itemView.getResources().getColor(R.color.catalog_selected) : Color.TRANSPARENT);
    }

    @Override
    public int getItemCount() {
        // A null list counts as no rows.
        return records == null ? 0 : records.size();
    }

    /**
     * Holds the row's image and name views, so binding does not search for them again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView name;

        ViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.catalog_item_image);
            name = view.findViewById(R.id.catalog_item_name);
        }
    }
}
