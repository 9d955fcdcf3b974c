/*
 * Binds a list of FormData records to deposit history rows in a RecyclerView and passes row taps
 * to an optional listener. onCreateViewHolder inflates the row layout, and ViewHolder finds its
 * three text views once. onBindViewHolder fills those views from the record at that position and
 * sets the bold or normal face. The list is held by reference, so a caller that changes it must
 * notify the adapter. setClickListener can be called at any time, because the listener is read
 * only when a tap happens.
 */
package com.valretor.visi.adapter;

import android.app.Activity;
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
 * Deposit history rows: date from email, amount from address and status from label. Rows with
 * active set are the header and are shown bold.
 */
public class ActionItemAdapter extends RecyclerView.Adapter<ActionItemAdapter.ViewHolder> {

    /**
     * Receives the tapped row's view, its record and the row's position at the moment of the tap.
     */
    public interface ClickListener {
        void onItemClick(View view, FormData armodel, int position);
    }

    private final Activity activity;
    private final List<FormData> items;
    private ClickListener clickListener;

    public ActionItemAdapter(Activity activity, List<FormData> items) {
        this.activity = activity;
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
        View view = LayoutInflater.from(activity).inflate(R.layout.row_action_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final FormData data = items.get(position);
        // Both faces are set on every bind, because a recycled holder keeps the style of the row
        // it showed last.
        int style = data.active ? Typeface.BOLD : Typeface.NORMAL;
        holder.dateView.setText(data.email);
        holder.dateView.setTypeface(null, style);
        holder.amountView.setText(data.address);
        holder.amountView.setTypeface(null, style);
        holder.statusView.setText(data.label);
        holder.statusView.setTypeface(null, style);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    // getAdapterPosition is read at tap time, so a row that moved after binding
                    // reports where it is now; while the row is being removed it can be
                    // RecyclerView.NO_POSITION.
                    clickListener.onItemClick(view, data, holder.getAdapterPosition());
                }
            }
        });
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView dateView, amountView, statusView;

        ViewHolder(View itemView) {
            super(itemView);
            dateView = (TextView) itemView.findViewById(R.id.row_deposit_date);
            amountView = (TextView) itemView.findViewById(R.id.row_deposit_amount);
            statusView = (TextView) itemView.findViewById(R.id.row_deposit_status);
        }
    }
}
