/*
 * Binds FormData statement rows to three text columns for display only, with no tap handling.
 * onBindViewHolder copies name, address and email into the date, description and amount views, and
 * makes every column of a header row bold. The list is held by reference, so the caller must
 * notify the adapter after changing it.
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
 * Statement rows: date from name, description from address and amount from email. Rows with
 * active set are the header and are shown bold.
 */
public class PlainListAdapter extends RecyclerView.Adapter<PlainListAdapter.ViewHolder> {

    private final List<FormData> items;

    public PlainListAdapter(List<FormData> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_plain_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        FormData data = items.get(position);
        // Both faces are set explicitly, because a recycled holder that last showed the header
        // would otherwise stay bold.
        int style = data.active ? Typeface.BOLD : Typeface.NORMAL;
        holder.dateView.setText(data.name);
        holder.dateView.setTypeface(null, style);
        holder.descriptionView.setText(data.address);
        holder.descriptionView.setTypeface(null, style);
        holder.amountView.setText(data.email);
        holder.amountView.setTypeface(null, style);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView dateView, descriptionView, amountView;

        ViewHolder(View itemView) {
            // The views are found once for each inflated row; after that, binding only sets their
            // text and face.
            super(itemView);
            dateView = (TextView) itemView.findViewById(R.id.row_mutasi_date);
            descriptionView = (TextView) itemView.findViewById(R.id.row_mutasi_description);
            amountView = (TextView) itemView.findViewById(R.id.row_mutasi_amount);
        }
    }
}
