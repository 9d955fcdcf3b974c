/*
 * Lists the phone's already paired Bluetooth devices and returns the one the user taps to the
 * calling activity. Each row holds the device name and its MAC address on separate lines. A tap
 * cancels discovery, cuts the address off the end of the row text, and sets it as the
 * DeviceAddress extra with RESULT_OK before finishing. Leaving without a tap keeps the
 * RESULT_CANCELED set in onCreate.
 */
package com.valretor.visi.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valretor.visi.R;

import java.util.Set;

public class DeviceListActivity extends Activity {
    private BluetoothAdapter bluetoothAdapter;

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            try {
                // Discovery is stopped before the result is returned; nothing in this class starts
                // it.
                bluetoothAdapter.cancelDiscovery();
                // Row text is the name, a newline, then the address, as built in onCreate.
                String info = (((TextView) view).getText().toString());
                // The MAC address is the last 17 characters of the entry
                String address = info.substring(info.length() - 17);
                Bundle bundle = new Bundle();
                bundle.putString("DeviceAddress", address);
                Intent intent = new Intent();
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                DeviceListActivity.this.finish();
            } catch (Exception ex) {
                // The None Paired row is shorter than 17 characters, so substring throws here. The
                // screen then stays open with the cancelled result.
                ex.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_device_list);
        // Default result, so backing out returns RESULT_CANCELED and only a tap replaces it.
        setResult(RESULT_CANCELED);

        ArrayAdapter pairedDevicesArrayAdapter = new ArrayAdapter<>(this, R.layout.device_name);
        ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
        pairedListView.setAdapter(pairedDevicesArrayAdapter);
        pairedListView.setOnItemClickListener(itemClickListener);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

        if (pairedDevices.size() > 0) {
            findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
            for (BluetoothDevice device : pairedDevices) {
                String name = device.getName();
                // Devices with a null or empty name are left out of the list.
                if (name == null || name.isEmpty()) continue;
                pairedDevicesArrayAdapter.add(name + "\n" + device.getAddress());
            }
        } else {
            pairedDevicesArrayAdapter.add("None Paired");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null check because the adapter field is assigned only in onCreate.
        if (bluetoothAdapter != null) bluetoothAdapter.cancelDiscovery();
    }
}
