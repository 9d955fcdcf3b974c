/*
 * Binds a list of DeviceLogin items into rows inflated from the generic recycler_view layout, each
 * held by a DeviceViewHolder. The row count follows the size of the list passed in. On each bind
 * the item is stored on the holder, and then the activity and the click listener are passed to
 * holder.bind.
 */
package com.valretor.visi.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.valretor.visi.R;
import com.valretor.visi.holder.DeviceViewHolder;
import com.valretor.visi.model.DeviceLogin;
import com.valretor.visi.model.JsonModel;
import com.valretor.visi.utils.ItemClickListener;

import java.util.List;

public class SessionAdapter extends RecyclerView.Adapter<DeviceViewHolder> {

    private final Activity activity;
    private final List<DeviceLogin> items;
    private final ItemClickListener listener;

    public SessionAdapter(Activity activity, List<DeviceLogin> items, ItemClickListener listener) {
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
    public void onBindViewHolder(DeviceViewHolder holder, int position) {
        // holder.item is assigned before bind, so the holder references this row's item when bind
        // runs.
        JsonModel item = holder.item = items.get(position);
        holder.bind(activity,item,listener);
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_view, parent, false);
        return new DeviceViewHolder(view);
    }
}
