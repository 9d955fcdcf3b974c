/*
 * Shows the server's list of login sessions for this device and lets the user log out one of them.
 * onCreate builds one non-cancelable progress dialog and then calls loadSessions. loadSessions
 * sends "getsession" with the device's Android id, turns the "data" array into DeviceLogin rows
 * and shows them through a SessionAdapter, or shows an empty-state text if there are none. Tapping
 * an eligible row asks for confirmation and calls deleteSession. deleteSession posts "delsession"
 * and reloads the list once the user acknowledges the server's message. progressDialog must be
 * built before either request starts, because both show it at once.
 */
package com.valretor.visi.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpResponse;

import com.afollestad.materialdialogs.MaterialDialog;
import com.valretor.visi.R;
import com.valretor.visi.adapter.SessionAdapter;
import com.valretor.visi.model.DeviceLogin;
import com.valretor.visi.model.JsonModel;
import com.valretor.visi.utils.ItemClickListener;
import com.valretor.visi.utils.VisiUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySession extends AppCompatActivity {
    /**
     * Set to this in onCreate and used as the Context for requests, dialogs and UI posts inside
     * the anonymous callbacks; it is null before onCreate runs.
     */
    ActivitySession activity;
    /**
     * Shared by loadSessions and deleteSession: each shows it just before enqueuing and dismisses
     * it as the first step of its callback, so every show is paired with one dismiss.
     */
    private MaterialDialog progressDialog;
    /**
     * On each successful load this is replaced with a new list, not cleared, so an adapter built
     * from an earlier load keeps its own list.
     */
    ArrayList<DeviceLogin> sessions = new ArrayList<>();
    RecyclerView recyclerView;
    ItemClickListener clickListener;

    /**
     * Ends the session whose id is tid. A network error shows its message, or "Error connecting"
     * when it has none. An "ok" other than "1" shows the server's errmsg. Success shows okmsg and
     * reloads the list only after the user taps that dialog's button.
     */
    private void deleteSession(String tid) {
        HashMap<String, String> p = new HashMap<>();
        p.put("tid", tid);
        progressDialog.show();
        VisiUtils.enqueueApiRequest(activity, "delsession", p, new AsyncHttpClient.JSONObjectCallback() {

            @Override
            public void onCompleted(Exception e, AsyncHttpResponse r, JSONObject jo) {
                progressDialog.dismiss();
                if(e != null) {
                    String msg = "Error connecting";
                    if(e.getMessage() != null)
                        msg = e.getMessage();
                    VisiUtils.showOkDialog(activity, msg);
                }
                else {
                    try {
                        // getString turns the value into a string, so the only accepted form is
                        // exactly "1". A missing "ok", "errmsg" or "okmsg" key throws and falls
                        // into the JSONException branch below.
                        if(!jo.getString("ok").equals("1")) {
                            String errmsg = jo.getString("errmsg");
                            VisiUtils.showOkDialog(activity, errmsg);
                        }
                        else {
                            String okmsg = jo.getString("okmsg");
                            VisiUtils.showMessageDialog(activity, okmsg, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The reload is posted with runOnUiThread because loadSessions
                                    // touches views and the progress dialog.
                                    activity.runOnUiThread(() -> {
                                        loadSessions();
                                    });
                                }
                            });
                        }
                    } catch (JSONException e2) {
                        VisiUtils.showOkDialog(activity, "Invalid server response");
                    }
                }
            }
        });
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_ios_white_24dp);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle("List Session");
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
        }
    }

    /**
     * Rebuilds clickListener and looks up recyclerView on every call, then fetches this device's
     * sessions. Pull-to-refresh and a successful delete also call this.
     */
    private void loadSessions() {
        progressDialog.show();

        clickListener = new ItemClickListener() {
            @Override
            public void onItemClick(JsonModel item, View view, int position) {
                DeviceLogin dl = (DeviceLogin)item;
                // Taps on rows whose logout field equals 1 are ignored, so the confirmation dialog
                // only appears for other rows.
                if(dl.logout == 1) return;
                VisiUtils.showYesNoDialog(activity, "Logout session ini?", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The int id becomes a string by concatenation. For example, id 42 is sent
                        // as "42".
                        deleteSession(""+dl.id);
                    }
                },new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }
        };

        HashMap<String, String> p = new HashMap<>();
        // The device is identified by VisiUtils.getAndroidId. This is the only parameter of the
        // session query.
        p.put("devid", VisiUtils.getAndroidId(activity));

        recyclerView = findViewById(R.id.recyclerView);

        VisiUtils.enqueueApiRequest(activity,"getsession", p, new AsyncHttpClient.JSONObjectCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse r, JSONObject jsonObject) {
                progressDialog.dismiss();
                // This response is read only for its "data" array. A missing array or a malformed
                // row throws and is reported as "Error loading:" followed by the parser message.
                if(e == null) {
                    try {
                        JSONArray data = jsonObject.getJSONArray("data");
                        // A fresh list is filled here, and the runnable below builds its adapter
                        // from it.
                        sessions = new ArrayList<>();
                        for(int index = 0; index < data.length(); index++) {
                            JSONObject sessionJson = data.getJSONObject(index);
                            DeviceLogin device = new DeviceLogin();
                            device.parseJson(sessionJson);
                            sessions.add(device);
                        }
                        // Adapter and visibility changes are posted with runOnUiThread so they run
                        // on the main thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                SessionAdapter sa = new SessionAdapter(activity, sessions, clickListener);
                                TextView textInfo = findViewById(R.id.textInfo);
                                ViewGroup container = findViewById(R.id.swipeView);

                                // With at least one session the swipe container is shown and the
                                // info text hidden. With none, the container is hidden and the
                                // text reads "Belum ada session". The container lookup is
                                // null-checked here and textInfo is not.
                                if(sessions.size() > 0) {
                                    recyclerView.setAdapter(sa);
                                    if(container != null) container.setVisibility(View.VISIBLE);
                                    textInfo.setVisibility(View.GONE);
                                } else {
                                    if(container != null) container.setVisibility(View.GONE);
                                    textInfo.setVisibility(View.VISIBLE);
                                    textInfo.setText("Belum ada session");
                                }
                            }});
                    } catch (JSONException e2) {
                        VisiUtils.showOkDialog(activity, "Error loading: "+e2.getMessage());
                    }
                } else {
                    VisiUtils.showOkDialog(activity, "Connection error: "+e.getMessage());
                }
            }
        });

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Adds the close animation to the normal back behavior. The toolbar's up arrow goes
        // through this method too.
        overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_session);

        // This must be assigned before loadSessions, whose callbacks use activity as their
        // Context.
        activity = this;

        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        // An indeterminate spinner that the user cannot cancel, so it stays up until the request
        // callback dismisses it.
        builder.content("Processing...").progress(true, 0).progressIndeterminateStyle(false).cancelable(false);
        progressDialog = builder.build();

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowTitleEnabled(true);
        }

        setTitle("List Session");

        // The progress dialog built above must exist before this call, because loadSessions shows
        // it right away.
        loadSessions();
        setupToolbar();

        final SwipeRefreshLayout pullToRefresh = findViewById(R.id.swipeView);
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe indicator is stopped at once, and the progress dialog stands in for it
                // while loadSessions runs.
                pullToRefresh.setRefreshing(false);
                loadSessions();
            }
        });
}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow is routed through onBackPressed so it gets the same close animation. The
        // super result is still returned afterwards.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
