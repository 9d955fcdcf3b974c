/*
 * Binds FormData contacts to rows with a use button and an edit button, and sends taps to one
 * optional listener. onBindViewHolder fills the three text views and sets the style and button
 * visibility. It then attaches one shared listener to the row and the use button, and a separate
 * listener to the edit button. Every tap passes the pressed view, so the listener can tell which
 * control fired. The list is held by reference, so any change to it must be followed by a notify
 * call.
 */
package com.valretor.visi.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valretor.visi.R;
import com.valretor.visi.model.FormData;

import java.util.List;

/**
 * Contact rows: name from email, number from hint and type from type. The row and its first
 * button report the row's position. The edit button reports position 0 with the row's contact,
 * which ContactActivity opens in its contact form. The header row (active set) is bold and has
 * no buttons.
 */
public class DualButtonAdapter extends RecyclerView.Adapter<DualButtonAdapter.ViewHolder> {

    public interface ClickListener {
        void onItemClick(View view, FormData fd, int pos);
    }

    private final Context context;
    private final List<FormData> items;
    /**
     * Read only at tap time, so it can be set after the rows are bound; while it is null, taps are
     * dropped.
     */
    private ClickListener clickListener;

    public DualButtonAdapter(Context context, List<FormData> items) {
        this.context = context;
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
        View view = LayoutInflater.from(context).inflate(R.layout.row_dual_button, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final FormData fd = items.get(position);
        // Bold and normal are both applied on each bind, because a recycled holder would otherwise
        // keep the previous row's face.
        int style = fd.active ? Typeface.BOLD : Typeface.NORMAL;
        holder.nameView.setText(fd.email);
        holder.nameView.setTypeface(null, style);
        holder.numberView.setText(fd.hint);
        holder.numberView.setTypeface(null, style);
        holder.typeView.setText(fd.type);
        holder.typeView.setTypeface(null, style);
        // INVISIBLE, unlike GONE, keeps the buttons' space, so header columns stay lined up with
        // the rows below. Both values are set on each bind, so a recycled header holder shows its
        // buttons again.
        holder.useButton.setVisibility(fd.active ? View.INVISIBLE : View.VISIBLE);
        holder.editButton.setVisibility(fd.active ? View.INVISIBLE : View.VISIBLE);

        // Built on each bind so it captures this row's record; the position is read at tap time
        // through getAdapterPosition.
        View.OnClickListener rowListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    clickListener.onItemClick(view, fd, holder.getAdapterPosition());
                }
            }
        };
        // The header row gets this listener too, so a tap on it still reaches the listener even
        // though its buttons are hidden.
        holder.itemView.setOnClickListener(rowListener);
        holder.useButton.setOnClickListener(rowListener);
        holder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    clickListener.onItemClick(view, fd, 0);
                }
            }
        });
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView nameView, numberView, typeView;
        final Button useButton, editButton;

        ViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.row_contact_name);
            numberView = (TextView) itemView.findViewById(R.id.row_contact_number);
            typeView = (TextView) itemView.findViewById(R.id.row_contact_type);
            useButton = (Button) itemView.findViewById(R.id.row_contact_use);
            editButton = (Button) itemView.findViewById(R.id.row_contact_edit);
        }
    }
}
