/*
 * Shows a status list for a product chosen from a spinner. onCreate fills the spinner and attaches
 * a selection listener before setting the adapter. Android reports the adapter's first item as
 * selected, so the first product loads without a tap. Each selection calls loadStatus, which posts
 * "loadstatus" and, after a successful reply, passes the "data" array to showStatusList on the UI
 * thread. showStatusList maps each row's "nama" and "status" into ListRecord items and installs a
 * new ImageListAdapter each time.
 */
package com.valretor.visi.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpResponse;

import com.afollestad.materialdialogs.MaterialDialog;
import com.valretor.visi.R;
import com.valretor.visi.adapter.ImageListAdapter;
import com.valretor.visi.model.ListRecord;
import com.valretor.visi.utils.VisiUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows per-item status for a product picked from a spinner. The spinner is filled from the "view"
 * field of each VisiUtils.productMenus entry.
 */
public class ActivityStatus extends AppCompatActivity {
    /**
     * Set in onCreate and used as the Context for requests, dialogs and toasts in the callbacks.
     */
    ActivityStatus activity;
    private MaterialDialog progressDialog;

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_ios_white_24dp);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle("Status Produk");
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
        }
    }

    /**
     * Sends product as the "produk" parameter; the spinner passes its displayed text here. A
     * network error shows its message or "Error connecting". An "ok" other than "1" shows errmsg,
     * and a missing key shows "Invalid server response".
     */
    public void loadStatus(String product) {
        progressDialog.show();
        HashMap<String, String> p = new HashMap<>();
        p.put("produk", product);

        VisiUtils.enqueueApiRequest(activity, "loadstatus", p, new AsyncHttpClient.JSONObjectCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse r, JSONObject jo) {
                // Dismissed before any other check, so the dialog is closed on every path through
                // this callback.
                progressDialog.dismiss();
                if(activity == null) return;
                if(e != null) {
                    String msg = "Error connecting";
                    if(e.getMessage() != null)
                        msg = e.getMessage();
                    VisiUtils.showOkDialog(activity, msg);
                }
                else {
                    try {
                        if(!jo.getString("ok").equals("1")) {
                            String errmsg = jo.getString("errmsg");
                            VisiUtils.showOkDialog(activity, errmsg);
                        }
                        else {
                            // The array is read before posting to the UI thread, so a missing
                            // "data" key is still caught by the JSONException handler below.
                            JSONArray data = jo.getJSONArray("data");
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // showStatusList touches the RecyclerView, so it is run with
                                    // runOnUiThread.
                                    showStatusList(data);
                                }});
                        }
                    } catch (JSONException e2) {
                        VisiUtils.showOkDialog(activity, "Invalid server response");
                    }
                }
            }
        });
    }

    /**
     * Parses rows in order until one fails. On a JSONException it shows "Cannot load data" but
     * still installs an adapter with the rows parsed so far. For example, if rows 0 and 1 parse
     * and row 2 lacks "status", the list shows two rows and the toast appears. A call with an
     * empty array installs an empty adapter.
     */
    void showStatusList(JSONArray data) {
        ArrayList<ListRecord> listData = new ArrayList<>();
        try {
            for(int i = 0; i < data.length(); i++) {
                ListRecord record = new ListRecord();
                JSONObject o = data.getJSONObject(i);
                record.description = o.getString("nama");
                // The "status" value is read as an int and stored in the record's count field.
                record.count = o.getInt("status");
                listData.add(record);
            }
        } catch (JSONException e) {
            Toast.makeText(activity, "Cannot load data", Toast.LENGTH_SHORT).show();
        }
        // A new adapter replaces the previous one on each load, so no rows carry over between
        // products.
        ImageListAdapter la = new ImageListAdapter(activity, listData);
        RecyclerView recyclerView = findViewById(R.id.recycleViewImage);
        recyclerView.setAdapter(la);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_status);
        // This must be set before any loadStatus call, since the callbacks use activity as their
        // Context.
        activity = this;

        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.content("Processing...").progress(true, 0).progressIndeterminateStyle(false).cancelable(false);
        // Built before the spinner is wired, because the first selection triggers loadStatus,
        // which shows this dialog right away.
        progressDialog = builder.build();

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowTitleEnabled(true);
        }

        setTitle("Status Produk");
        setupToolbar();

        ArrayList<String> stringList = new ArrayList<>();

        // Entries without "view" are skipped. After a skip, spinner positions no longer match
        // productMenus indexes.
        for(int i = 0; i< VisiUtils.productMenus.length(); i++) {
            try {
                stringList.add(VisiUtils.productMenus.getJSONObject(i).getString("view"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        ArrayAdapter dataAdapter = new ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, stringList);
        AppCompatSpinner productSpinner = (AppCompatSpinner) findViewById(R.id.categorySpin);
        productSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The selected item's text, not its position, becomes the product parameter.
                String selectedItem = parent.getSelectedItem().toString();
                loadStatus(selectedItem);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // The listener was attached above, so the selection Android reports after this call is
        // handled.
        productSpinner.setAdapter(dataAdapter);

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow gets the same close animation as the back button. The super result is
        // returned afterwards.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
