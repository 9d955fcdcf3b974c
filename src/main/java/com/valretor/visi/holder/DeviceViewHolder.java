/*
 * Shows one device login session in a list row: bind casts the model to DeviceLogin, writes its
 * device name, address, login times and status into the row's text views, and routes card taps to
 * the shared ItemClickListener.
 */
package com.valretor.visi.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.valretor.visi.R;
import com.valretor.visi.model.DeviceLogin;
import com.valretor.visi.model.JsonModel;
import com.valretor.visi.utils.ItemClickListener;

public class DeviceViewHolder extends BaseViewHolder {

    private TextView deviceView, ipView, statusView, loginView;

    public DeviceViewHolder(View itemView) {
        super(itemView);
        deviceView = (TextView) itemView.findViewById(R.id.device);
        ipView = (TextView) itemView.findViewById(R.id.ip_address);
        statusView = (TextView) itemView.findViewById(R.id.status);
        loginView = (TextView) itemView.findViewById(R.id.login);
    }

    /**
     * The model must be a DeviceLogin; any other JsonModel subtype makes the cast throw
     * ClassCastException.
     */
    public void bind(Context context, final JsonModel model, final ItemClickListener listener) {
        final DeviceLogin login = (DeviceLogin) model;

        deviceView.setText(String.format("Perangkat: %s", login.deviceName));
        ipView.setText(String.format("IP Address: %s", login.ipAddress));
        loginView.setText(String.format("Login: %s\nLogout: %s\nLast Access: %s", login.loginTime,
                login.logoutTime, login.lastAccess));
        // Status and remark are joined with no separator, so a missing remark, read as an empty
        // string, leaves just the status text.
        statusView.setText(String.format("Status: %s%s", login.status, login.remark));
        // A new listener is set on every bind and replaces the previous one, so a recycled row
        // reports the session it currently shows, always with type 1.
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(login, view, 1);
            }
        });
    }
}
