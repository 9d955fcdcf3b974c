package com.valretor.visi.holder;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.valretor.visi.R;
import com.valretor.visi.model.JsonModel;
import com.valretor.visi.model.ReportItem;
import com.valretor.visi.utils.ItemClickListener;

public class ReportViewHolder extends BaseViewHolder {

    private TextView nameView;
    private TextView detailView;

    public ReportViewHolder(View itemView) {
        super(itemView);
        nameView = (TextView) itemView.findViewById(R.id.report_name);
        detailView = (TextView) itemView.findViewById(R.id.report_detail);
        cardView = (CardView) itemView.findViewById(R.id.card_view);
    }

    public void bind(Context context, final JsonModel model, final ItemClickListener listener) {
        ReportItem reportItem = (ReportItem) model;
        nameView.setText(reportItem.date);
        detailView.setText(reportItem.report);
        // Both branches set every color, so a recycled view never keeps the previous item's
        // colors.
        if (reportItem.disabled) {
            nameView.setTextColor(Color.WHITE);
            detailView.setTextColor(Color.WHITE);
            cardView.setBackgroundColor(Color.GRAY);
        }
        else {
            nameView.setTextColor(Color.BLACK);
            detailView.setTextColor(Color.BLACK);
            // Enabled items with userId 0 get a cyan card; all others get a white card.
            cardView.setBackgroundColor(reportItem.userId == 0? Color.parseColor("#00FFFF") : Color.WHITE);
        }


    }

}
