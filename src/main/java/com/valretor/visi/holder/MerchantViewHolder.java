/*
 * Fills a merchant list row: bind casts the model to Merchant, shows its name, phone, partner id,
 * balance and transaction count, starts an Ion image load into the inherited icon view, and
 * forwards card taps to the ItemClickListener with type 1.
 */
package com.valretor.visi.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;
import com.valretor.visi.R;
import com.valretor.visi.model.JsonModel;
import com.valretor.visi.model.Merchant;
import com.valretor.visi.utils.ItemClickListener;
import com.valretor.visi.utils.VisiUtils;

public class MerchantViewHolder extends BaseViewHolder {

    private TextView nameView, partnerView, balanceView, transView, phoneView;

    public MerchantViewHolder(View itemView) {
        super(itemView);
        nameView = (TextView) itemView.findViewById(R.id.merchant);
        partnerView = (TextView) itemView.findViewById(R.id.id_mitra);
        balanceView = (TextView) itemView.findViewById(R.id.balance);
        transView = (TextView) itemView.findViewById(R.id.trans);
        phoneView = (TextView) itemView.findViewById(R.id.phone);
    }

    public void bind(Context context, final JsonModel model, final ItemClickListener listener) {
        final Merchant merchant = (Merchant) model;

        nameView.setText(merchant.name);
        phoneView.setText(merchant.phone);
        partnerView.setText(String.format("IDMitra: %s", merchant.partnerId));
        // Balance and transaction count are ints passed through VisiUtils.formatNumber before
        // going into the labels; both are 0 when the JSON lacked the key.
        balanceView.setText(String.format("Saldo: Rp %s", VisiUtils.formatNumber(merchant.balance)));
        transView.setText(String.format("Trx Berhasil: %s", VisiUtils.formatNumber(merchant.transactionCount)));
        // Ion loads the image asynchronously from a fixed host followed by imagePath, showing the
        // same drawable while loading and on failure.
        Ion.with(iconView)
                .placeholder(R.drawable.ic_android_rubicon).error(R.drawable.ic_android_rubicon)
                .load("http://media.example" + merchant.imagePath);

        // Set again on each bind so a recycled row reports the merchant it currently shows.
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(merchant, view, 1);
            }
        });
    }
}
