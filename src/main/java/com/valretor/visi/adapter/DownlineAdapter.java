/*
 * Binds a list of Merchant items into rows inflated from recycler_view_downline, each held by a
 * MerchantViewHolder. The adapter keeps the list it is given, and ActivityDownline changes the
 * data shown by building a new adapter. Binding stores the item on the holder, then passes the
 * activity and the click listener to holder.bind.
 */
package com.valretor.visi.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.valretor.visi.R;
import com.valretor.visi.holder.MerchantViewHolder;
import com.valretor.visi.model.JsonModel;
import com.valretor.visi.model.Merchant;
import com.valretor.visi.utils.ItemClickListener;

import java.util.List;

public class DownlineAdapter extends RecyclerView.Adapter<MerchantViewHolder> {

    private final Activity activity;
    private final List<Merchant> items;
    private final ItemClickListener listener;


    public DownlineAdapter(Activity activity, List<Merchant> items, ItemClickListener listener) {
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
    public void onBindViewHolder(MerchantViewHolder holder, int position) {
        // holder.item is set before bind, so the holder holds the current row's item when bind
        // runs.
        JsonModel item = holder.item = items.get(position);
        holder.bind(activity, item, listener);

    }

    @Override
    public MerchantViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_view_downline, parent, false);
        return new MerchantViewHolder(view);
    }
}
