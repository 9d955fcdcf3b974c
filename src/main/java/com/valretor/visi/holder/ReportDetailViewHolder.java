/*
 * Renders one report line with date, name and status, shows disabled items as white text on gray,
 * and stripes enabled rows by adapter position; taps pass the bound model back through
 * ItemClickListener with type 1.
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

public class ReportDetailViewHolder extends BaseViewHolder {

    private TextView dateView, statusView, categoryView;

    public ReportDetailViewHolder(View itemView) {
        super(itemView);
        dateView = (TextView) itemView.findViewById(R.id.report_name);
        categoryView = (TextView) itemView.findViewById(R.id.report_code);
        statusView = (TextView) itemView.findViewById(R.id.login);
    }

    public void bind(Context context, final JsonModel model, final ItemClickListener listener) {
        // The model must be a ReportItem or the cast throws ClassCastException.
        ReportItem reportItem = (ReportItem) model;

        dateView.setText(reportItem.date);
        categoryView.setText(reportItem.name);
        statusView.setText(reportItem.status);
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(model, view, 1);
            }
        });


        // Both branches set every color because a recycled row keeps the colors of the item it
        // showed before; setting only the disabled case would leave gray cards on later enabled
        // rows.
        if (reportItem.disabled) {
            dateView.setTextColor(Color.WHITE);
            categoryView.setTextColor(Color.WHITE);
            statusView.setTextColor(Color.WHITE);
            cardView.setBackgroundColor(Color.GRAY);
        } else {
            // Enabled rows get black text and a striped card: position 0 is light gray, 1 white, 2
            // light gray; getAdapterPosition returns -1 when the position is unknown, and -1 % 2
            // is -1 in Java, so such a row gets white.
            dateView.setTextColor(Color.BLACK);
            categoryView.setTextColor(Color.BLACK);
            statusView.setTextColor(Color.BLACK);
            // Alternate row background by position
            cardView.setBackgroundColor(getAdapterPosition() % 2 == 0 ? Color.LTGRAY : Color.WHITE);
        }

    }

}
