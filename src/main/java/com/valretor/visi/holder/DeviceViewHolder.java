package com.valretor.visi.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.valretor.visi.R;
import com.valretor.visi.model.DeviceLogin;
import com.valretor.visi.model.JsonModel;
import com.valretor.visi.utils.ItemClickListener;

public class DeviceViewHolder extends BaseViewHolder {

    private TextView deviceView, ipView, statusView, loginView;
    private CardView cardView2;

    public DeviceViewHolder(View itemView) {
        super(itemView);
        deviceView = (TextView) itemView.findViewById(R.id.device);
        ipView = (TextView) itemView.findViewById(R.id.ip_address);
        statusView = (TextView) itemView.findViewById(R.id.status);
        loginView = (TextView) itemView.findViewById(R.id.login);
        // Finds the same view as the inherited cardView, using the same id.
        cardView2 = (CardView) itemView.findViewById(R.id.card_view);
    }

    public void bind(Context context, final JsonModel model, final ItemClickListener listener) {
        // Throws ClassCastException unless this holder is given a DeviceLogin.
        final DeviceLogin login = (DeviceLogin) model;

        deviceView.setText(String.format("Perangkat: %s", login.deviceName));
        ipView.setText(String.format("IP Address: %s", login.ipAddress));
        loginView.setText(String.format("Login: %s\nLogout: %s\nLast Access: %s", login.loginTime,
                login.logoutTime, login.lastAccess));
        // No separator is added: status "aktif" with remark "x" shows as "Status: aktifx".
        statusView.setText(String.format("Status: %s%s", login.status, login.remark));
        // The listener is replaced on each bind, so a recycled card reports the item bound last.
        // Type is always 1.
        cardView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(login, view, 1);
            }
        });
    }
}
