/*
 * Binds a list of Voucher items into rows inflated from recycler_view_invoice, each held by a
 * VoucherViewHolder. The row count is the size of the list given to the constructor. Binding
 * stores the item on the holder, then hands the activity and the listener to holder.bind, which
 * sets up the row.
 */
package com.valretor.visi.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.valretor.visi.R;
import com.valretor.visi.holder.VoucherViewHolder;
import com.valretor.visi.model.JsonModel;
import com.valretor.visi.model.Voucher;
import com.valretor.visi.utils.ItemClickListener;

import java.util.List;

public class InvoiceAdapter extends RecyclerView.Adapter<VoucherViewHolder> {

    private final Activity activity;
    private final List<Voucher> items;
    private final ItemClickListener listener;

    public InvoiceAdapter(Activity activity,List<Voucher> items,ItemClickListener listener) {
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
    public void onBindViewHolder(VoucherViewHolder holder, int position) {
     // The item is assigned to holder.item before bind runs, so the holder always carries the
     // current row.
     JsonModel item = holder.item = items.get(position);
     holder.bind(activity,item,listener);
    }

    @Override
    public VoucherViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_view_invoice, parent, false);
        return new VoucherViewHolder(view);
    }
}
