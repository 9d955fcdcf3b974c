/*
 * Feeds a list of ReportItem replies into ReportViewHolder rows inflated from the trx header
 * layout. Binding stores the item on the holder, then passes the activity, the item and the shared
 * listener to ReportViewHolder.bind, which fills the row and wires its taps.
 */
package com.valretor.visi.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.valretor.visi.R;
import com.valretor.visi.holder.ReportViewHolder;
import com.valretor.visi.model.JsonModel;
import com.valretor.visi.model.ReportItem;
import com.valretor.visi.utils.ItemClickListener;

import java.util.List;

/**
 * The replies to one ticket: ReportItem rows like TicketAdapter, in the header layout with ReportViewHolder.
 */
public class TicketReplyAdapter extends RecyclerView.Adapter<ReportViewHolder> {

    private final Activity activity;
    private final List<ReportItem> items;
    /**
     * One listener serves every row; it is fixed at construction and passed to each bind.
     */
    private final ItemClickListener listener;

    public TicketReplyAdapter(Activity activity, List<ReportItem> items, ItemClickListener listener) {
        this.activity=activity;
        this.items = items;
        this.listener=listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(ReportViewHolder holder, int position) {
        // Assigned before bind, so handlers that read holder.item see the current position's row.
        JsonModel item = holder.item = items.get(position);
        holder.bind(activity, item, listener);

    }

    @Override
    public ReportViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with the parent's layout params but not attached, because RecyclerView adds the
        // view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_view_trx_header, parent, false);
        return new ReportViewHolder(view);
    }
}
