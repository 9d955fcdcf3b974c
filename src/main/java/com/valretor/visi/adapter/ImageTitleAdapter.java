/*
 * Binds ListRecord menu entries to tiles with a remotely loaded icon and a label, and passes taps
 * to an optional listener. onBindViewHolder sets the label from subtitle, starts an Ion load from
 * iconUrl and attaches a listener that captures that record. The inflater comes from the parent's
 * context, so the adapter holds only the list and the listener.
 */
package com.valretor.visi.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.koushikdutta.ion.Ion;
import com.valretor.visi.R;
import com.valretor.visi.model.ListRecord;

import java.util.List;

/**
 * Menu tiles: the icon from title and the label from subtitle. Clicks report the tile's record
 * and position.
 */
public class ImageTitleAdapter extends RecyclerView.Adapter<ImageTitleAdapter.ViewHolder> {

    public interface ClickListener {
        void onItemClick(View view, ListRecord record, int position);
    }

    private final List<ListRecord> items;
    /**
     * Null until setClickListener is called; taps made before then are ignored.
     */
    private ClickListener clickListener;

    public ImageTitleAdapter(List<ListRecord> items) {
        this.items = items;
    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_image_title, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final ListRecord record = items.get(position);
        holder.labelView.setText(record.subtitle);
        // The icon is loaded from iconUrl; ic_android_rubicon shows while it loads and stays if
        // the load fails.
        Ion.with(holder.iconView)
                .placeholder(R.drawable.ic_android_rubicon).error(R.drawable.ic_android_rubicon)
                .load(record.iconUrl);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    // The position is read when the tile is tapped, so a tile that moved after
                    // binding reports its current index.
                    clickListener.onItemClick(view, record, holder.getAdapterPosition());
                }
            }
        });
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView iconView;
        final TextView labelView;

        ViewHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.row_tile_icon);
            labelView = (TextView) itemView.findViewById(R.id.row_tile_label);
        }
    }
}
