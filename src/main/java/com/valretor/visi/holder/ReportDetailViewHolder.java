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

public class ReportDetailViewHolder extends BaseViewHolder {

    private TextView nameView, valueView, codeView;

    public ReportDetailViewHolder(View itemView) {
        super(itemView);
        nameView = (TextView) itemView.findViewById(R.id.report_name);
        codeView = (TextView) itemView.findViewById(R.id.report_code);
        // The status text goes into the view whose id is login.
        valueView = (TextView) itemView.findViewById(R.id.login);
        cardView = (CardView) itemView.findViewById(R.id.card_view);
    }

    public void bind(Context context, final JsonModel model, final ItemClickListener listener) {
        ReportItem reportItem = (ReportItem) model;

        nameView.setText(reportItem.date);
        codeView.setText(reportItem.name);
        valueView.setText(reportItem.status);
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // model and reportItem are the same object; the listener receives it uncast.
                listener.onItemClick(model, view, 1);
            }
        });


        // Both branches reset all three text colors and the background, because views are
        // recycled.
        if (reportItem.disabled) {
            nameView.setTextColor(Color.WHITE);
            codeView.setTextColor(Color.WHITE);
            valueView.setTextColor(Color.WHITE);
            cardView.setBackgroundColor(Color.GRAY);
        } else {
            nameView.setTextColor(Color.BLACK);
            codeView.setTextColor(Color.BLACK);
            valueView.setTextColor(Color.BLACK);
            // Alternate row background by position
            cardView.setBackgroundColor(getAdapterPosition() % 2 == 0 ? Color.LTGRAY : Color.WHITE);
        }

    }

}
