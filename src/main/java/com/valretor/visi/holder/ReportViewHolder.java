/*
 * Shows a report's date and text; disabled items get white text on a gray card, while enabled
 * items get black text on a background chosen by userId.
 */
package com.valretor.visi.holder;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.valretor.visi.R;
import com.valretor.visi.model.JsonModel;
import com.valretor.visi.model.ReportItem;
import com.valretor.visi.utils.ItemClickListener;

public class ReportViewHolder extends BaseViewHolder {

    private TextView dateView;
    private TextView detailView;

    public ReportViewHolder(View itemView) {
        super(itemView);
        dateView = (TextView) itemView.findViewById(R.id.report_name);
        detailView = (TextView) itemView.findViewById(R.id.report_detail);
    }

    public void bind(Context context, final JsonModel model, final ItemClickListener listener) {
        ReportItem reportItem = (ReportItem) model;
        dateView.setText(reportItem.date);
        detailView.setText(reportItem.report);
        // Colors are set on both paths so a recycled row never keeps an earlier item's colors.
        if (reportItem.disabled) {
            dateView.setTextColor(Color.WHITE);
            detailView.setTextColor(Color.WHITE);
            cardView.setBackgroundColor(Color.GRAY);
        }
        else {
            dateView.setTextColor(Color.BLACK);
            detailView.setTextColor(Color.BLACK);
            // userId 0 gets the fixed highlight color and any other id gets white; since readInt
            // returns 0 for a missing or non-integer userid, such items are highlighted too.
            cardView.setBackgroundColor(reportItem.userId == 0? Color.parseColor("#00FFFF") : Color.WHITE);
        }


    }

}
