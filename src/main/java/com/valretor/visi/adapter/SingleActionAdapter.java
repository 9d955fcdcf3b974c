/*
 * Binds FormData price rows to three text columns and passes row taps to an optional listener.
 * onBindViewHolder fills the product view from name, the first price view from email and the
 * second from address. It then applies the header style and attaches a listener that captures the
 * bound record. The list is held by reference and needs notify calls when it changes.
 */
package com.valretor.visi.adapter;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valretor.visi.R;
import com.valretor.visi.model.FormData;

import java.util.List;

/**
 * Price rows in three columns: name, email and address. Rows with active set are the header and
 * are shown bold.
 */
public class SingleActionAdapter extends RecyclerView.Adapter<SingleActionAdapter.ViewHolder> {

    public interface ClickListener {
        void onItemClick(View view, FormData data, int position);
    }

    private final List<FormData> items;
    /**
     * Read only at tap time, so setting it late still takes effect; while it is null, taps are
     * ignored.
     */
    private ClickListener clickListener;

    public SingleActionAdapter(List<FormData> items) {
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
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_single_action, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final FormData data = items.get(position);
        // The face is set for both cases on every bind, so a recycled holder loses the bold of a
        // header it showed before.
        int style = data.active ? Typeface.BOLD : Typeface.NORMAL;
        holder.productView.setText(data.name);
        holder.productView.setTypeface(null, style);
        holder.sellPriceView.setText(data.email);
        holder.sellPriceView.setTypeface(null, style);
        holder.buyPriceView.setText(data.address);
        holder.buyPriceView.setTypeface(null, style);
        // Header rows get the listener as well, so the receiver sees taps on them like any other
        // row.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    // getAdapterPosition is read at tap time; it can be RecyclerView.NO_POSITION
                    // while the row is being removed.
                    clickListener.onItemClick(view, data, holder.getAdapterPosition());
                }
            }
        });
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView productView, sellPriceView, buyPriceView;

        ViewHolder(View itemView) {
            super(itemView);
            productView = (TextView) itemView.findViewById(R.id.row_price_product);
            sellPriceView = (TextView) itemView.findViewById(R.id.row_price_first);
            buyPriceView = (TextView) itemView.findViewById(R.id.row_price_second);
        }
    }
}
