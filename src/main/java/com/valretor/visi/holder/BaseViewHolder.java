/*
 * Shared base for the list-row holders: it looks up the title, icon and card views once per
 * inflated row, and each subclass adds its own views and a bind method that fills them from a
 * parsed model.
 */
package com.valretor.visi.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.valretor.visi.R;
import com.valretor.visi.model.JsonModel;

public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

    public JsonModel item;
    public TextView titleView;
    public ImageView iconView;
    public CardView cardView;

    BaseViewHolder(View itemView) {
        super(itemView);
        titleView = (TextView) itemView.findViewById(R.id.title);
        iconView = (ImageView) itemView.findViewById(R.id.item_icon);
        cardView = (CardView) itemView.findViewById(R.id.card_view);
    }

    @Override
    public String toString() {
        return super.toString() + " '" + titleView.getText() + "'";

    }
}
