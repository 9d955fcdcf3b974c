/*
 * Shows ListRecord entries as a name next to a status dot, with no tap handling. onBindViewHolder
 * takes the text from description and picks one of two Android system presence drawables from
 * count. The activity is used only to get the inflater, and the list is held by reference.
 */
package com.valretor.visi.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valretor.visi.R;
import com.valretor.visi.model.ListRecord;

import java.util.ArrayList;

/**
 * Product status rows: the name from description and an image chosen by count, the status
 * (1 shows the online image, any other value the busy one).
 */
public class ImageListAdapter extends RecyclerView.Adapter<ImageListAdapter.ViewHolder> {

    private final Activity activity;
    private final ArrayList<ListRecord> items;

    public ImageListAdapter(Activity activity, ArrayList<ListRecord> items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.row_image_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ListRecord record = items.get(position);
        holder.nameView.setText(record.description);
        // Only count 1 gives the online dot; 0, 2 or any other value gives busy. The image is set
        // on every bind, so a recycled row never keeps an old dot.
        holder.statusView.setImageResource(record.count == 1
                ? android.R.drawable.presence_online : android.R.drawable.presence_busy);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView statusView;
        final TextView nameView;

        /**
         * Both views are found once, when the row is inflated.
         */
        ViewHolder(View itemView) {
            super(itemView);
            statusView = (ImageView) itemView.findViewById(R.id.row_status_icon);
            nameView = (TextView) itemView.findViewById(R.id.row_status_name);
        }
    }
}
