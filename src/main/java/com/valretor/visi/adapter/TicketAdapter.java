/*
 * Binds a list of ReportItem entries into rows inflated from recycler_view_trx, each held by a
 * ReportDetailViewHolder. The row count is the size of the list passed to the constructor. On each
 * bind the entry is stored on the holder, and then the activity and the click listener go to
 * holder.bind.
 */
package com.valretor.visi.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.valretor.visi.R;
import com.valretor.visi.holder.ReportDetailViewHolder;
import com.valretor.visi.model.JsonModel;
import com.valretor.visi.model.ReportItem;
import com.valretor.visi.utils.ItemClickListener;

import java.util.List;

public class TicketAdapter extends RecyclerView.Adapter<ReportDetailViewHolder> {

    private final Activity activity;
    private final List<ReportItem> items;
    private final ItemClickListener listener;

    public TicketAdapter(Activity activity, List<ReportItem> items, ItemClickListener listener) {
        this.activity=activity;
        // Kept by reference, so a later change to this list shows only after a notify call or a
        // new adapter.
        this.items = items;
        this.listener=listener;

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(ReportDetailViewHolder holder, int position) {
        // The entry is assigned to holder.item first, so the holder references the current row
        // when bind runs.
        JsonModel item = holder.item = items.get(position);
        holder.bind(activity, item, listener);

    }

    @Override
    public ReportDetailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_view_trx, parent, false);
        return new ReportDetailViewHolder(view);
    }
}
