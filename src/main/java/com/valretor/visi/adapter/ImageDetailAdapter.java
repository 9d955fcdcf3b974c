/*
 * Binds FormData transactions to rows that show a remotely loaded icon and five text fields, and
 * passes row taps to an optional listener. onBindViewHolder sets the texts, formats the amount
 * with VisiUtils.formatNumberString and asks Ion to load the icon. It then attaches a tap listener
 * that captures the bound record. The inflater comes from the parent's context, so the adapter
 * needs no Context of its own.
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
import com.valretor.visi.model.FormData;
import com.valretor.visi.utils.VisiUtils;

import java.util.List;

/**
 * Transaction rows: the icon from placeholder, the name from email, the customer number from
 * address, the date from group, the label and the amount from unit.
 */
public class ImageDetailAdapter extends RecyclerView.Adapter<ImageDetailAdapter.ViewHolder> {

    public interface ClickListener {
        void onItemClick(View v, FormData item, int position);
    }

    private final List<FormData> items;
    /**
     * Checked at tap time; while it is null, taps do nothing.
     */
    private ClickListener clickListener;

    public ImageDetailAdapter(List<FormData> items) {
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
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_image_detail, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final FormData item = items.get(position);
        holder.nameView.setText(item.email);
        holder.customerView.setText(item.address);
        holder.dateView.setText(item.group);
        holder.labelView.setText(item.label);
        // A unit of "250000" shows "Rp 250.000". Text that is not a whole number, such as "-",
        // appears after the prefix unchanged, and an empty unit leaves just "Rp ".
        holder.amountView.setText("Rp " + VisiUtils.formatNumberString(item.unit));
        // The app drawable shows while the image loads and stays if the load fails, so a failed
        // load still leaves an icon in the row.
        Ion.with(holder.iconView)
                .placeholder(R.drawable.ic_android_rubicon).error(R.drawable.ic_android_rubicon)
                .load(item.placeholder);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    // The position comes from getAdapterPosition at tap time rather than from the
                    // bind, so a moved row reports its current place.
                    clickListener.onItemClick(view, item, holder.getAdapterPosition());
                }
            }
        });
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView iconView;
        final TextView nameView, customerView, dateView, labelView, amountView;

        ViewHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.row_trx_icon);
            nameView = (TextView) itemView.findViewById(R.id.row_trx_name);
            customerView = (TextView) itemView.findViewById(R.id.row_trx_customer);
            dateView = (TextView) itemView.findViewById(R.id.row_trx_date);
            labelView = (TextView) itemView.findViewById(R.id.row_trx_label);
            amountView = (TextView) itemView.findViewById(R.id.row_trx_amount);
        }
    }
}
