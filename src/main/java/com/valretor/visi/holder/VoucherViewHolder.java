/*
 * Binds a voucher to its list row: the code, the nominal amount formatted by
 * VisiUtils.formatNumber, and the expiry string, with card taps reported to the ItemClickListener
 * as type 1.
 */
package com.valretor.visi.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.valretor.visi.R;
import com.valretor.visi.model.JsonModel;
import com.valretor.visi.model.Voucher;
import com.valretor.visi.utils.ItemClickListener;
import com.valretor.visi.utils.VisiUtils;

public class VoucherViewHolder extends BaseViewHolder {

    private TextView codeView, nominalView, expiryView;

    public VoucherViewHolder(View itemView) {
        super(itemView);
        codeView = (TextView) itemView.findViewById(R.id.voucher_code);
        nominalView = (TextView) itemView.findViewById(R.id.nominal);
        expiryView = (TextView) itemView.findViewById(R.id.expired);
    }

    public void bind(Context context, final JsonModel model, final ItemClickListener listener) {
        // The model must be a Voucher; a different JsonModel subtype makes the cast throw
        // ClassCastException.
        final Voucher voucher = (Voucher) model;
        codeView.setText(voucher.code);
        nominalView.setText(String.format("Nominal: Rp %s", VisiUtils.formatNumber(voucher.nominal)));
        expiryView.setText(String.format("Berlaku sampai: %s", voucher.expiry));

        // Replaced on each bind, so the listener always refers to the voucher currently shown.
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(voucher, view, 1);
            }
        });
    }
}
