/*
 * Shows one support ticket with its replies and lets the user reply to it or close it. onCreate
 * reads the ticket id and status from the launching intent, builds one modal progress dialog
 * shared by every request, and calls loadTicketDetail. Swipe-to-refresh and an acknowledged reply
 * call that load again. sendReply and closeTicket each post a request keyed by the ticket id and
 * answer the server's ok/errmsg/okmsg reply with a dialog, setting RESULT_OK on success so the
 * caller can tell the ticket changed. The reply and close actions come from a menu that is only
 * inflated when the status extra is "Terbuka".
 */
package com.valretor.visi.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpResponse;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.valretor.visi.R;
import com.valretor.visi.adapter.TicketReplyAdapter;
import com.valretor.visi.model.ReportItem;
import com.valretor.visi.utils.VisiUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityTicketDetail extends AppCompatActivity {
    /**
     * Holds this activity so the anonymous callbacks below can pass it as a context and call
     * runOnUiThread on it; inside those classes, this names the callback object instead. Assigned
     * in onCreate before the first request is sent.
     */
    ActivityTicketDetail activity;
        RecyclerView recyclerView;
        /**
         * Rows for the reply adapter. Index 0 is always a disabled header row, so a ticket with no
         * replies still yields a list of one element.
         */
        ArrayList<ReportItem> items = new ArrayList<>();
        /**
         * Modal progress dialog shared by all three requests. Each request shows it before
         * sending, and each callback dismisses it as its first step, whatever the outcome.
         */
        private MaterialDialog progressDialog;

    String ticketId;
    /**
     * Overwritten in onCreate by the "status" extra, which may be null; onCreateOptionsMenu calls
     * equals on the literal, so null simply means no menu.
     */
    String status = "";

    /**
     * Asks the server to close the ticket. If the reply's ok field is not "1", errmsg is shown and
     * the screen stays open. If it is "1", okmsg is shown and tapping the dialog returns RESULT_OK
     * and finishes. A reply missing any of these fields ends in the "Invalid server response"
     * dialog.
     */
    private void closeTicket(){

        HashMap<String, String> params = new HashMap<>();
        params.put("tid", ticketId);
        progressDialog.show();
        VisiUtils.enqueueApiRequest(activity,
                "closeticket", params, new AsyncHttpClient.JSONObjectCallback() {
                    @Override
                    public void onCompleted(Exception error, AsyncHttpResponse response, JSONObject
                            jsonObject) {
                        progressDialog.dismiss();
                        if (error != null) {
                            // A transport error can carry no message, so a fixed text is shown in
                            // place of null.
                            String msg = error.getMessage() == null ? "Error connecting" :
                                    error.getMessage();
                            VisiUtils.showOkDialog(activity, msg);
                        } else {
                            try {
                                if (!jsonObject.getString("ok").equals("1")) {
                                    //terjadi eror
                                    String errMsg = jsonObject.getString("errmsg");
                                    VisiUtils.showOkDialog(activity, errMsg);
                                } else {
                                    //selesai
                                    String okMsg = jsonObject.getString("okmsg");
                                    VisiUtils.showMessageDialog(activity, okMsg, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The result is set only once the user acknowledges,
                                            // just before finish, so the caller receives it as
                                            // this screen closes.
                                            setResult(RESULT_OK);
                                            finish();
                                        }
                                    });

                                }
                            } catch (JSONException ex) {
                                VisiUtils.showOkDialog(activity, "Invalid server response");
                            }
                        }
                    }
                });
    }

    /**
     * Posts a reply for the current ticket, with the text under the key "laporan". The caller has
     * already rejected blank text. On success the ticket is reloaded so the new reply appears in
     * the list.
     */
    private void sendReply(String message ){

        HashMap<String, String> params = new HashMap<>();
        params.put("tid", ticketId);
        params.put("laporan", message);
        progressDialog.show();
        VisiUtils.enqueueApiRequest(activity,
                "replyticket", params, new AsyncHttpClient.JSONObjectCallback() {
                    @Override
                    public void onCompleted(Exception error, AsyncHttpResponse response, JSONObject
                            jsonObject) {
                        progressDialog.dismiss();
                        if (error != null) {
                            String msg = error.getMessage() == null ? "Error connecting" :
                                    error.getMessage();
                            VisiUtils.showOkDialog(activity, msg);
                        } else {
                            try {
                                if (!jsonObject.getString("ok").equals("1")) {
                                    //terjadi eror
                                    String errMsg = jsonObject.getString("errmsg");
                                    VisiUtils.showOkDialog(activity, errMsg);
                                } else {
                                    //selesai
                                    String okMsg = jsonObject.getString("okmsg");
                                    // Set at once rather than in the dialog click, so the caller
                                    // learns of the new reply even if the user leaves without
                                    // tapping the dialog.
                                    setResult(RESULT_OK);
                                    VisiUtils.showMessageDialog(activity, okMsg, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The reload is posted through runOnUiThread because
                                            // loadTicketDetail shows the progress dialog and
                                            // changes views.
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    loadTicketDetail(ticketId);
                                                }
                                            });

                                        }
                                    });

                                }
                            } catch (JSONException ex) {
                                VisiUtils.showOkDialog(activity, "Invalid server response");
                            }
                        }
                    }
                });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applies the slide animation pair for leaving; it follows super.onBackPressed, which
        // starts finishing the activity.
        overridePendingTransition(R.anim.slideable_act_in_underpressed,R.anim.slideable_act_out_pressed);
    }

    /**
     * Installs the layout's toolbar as the action bar with a back icon; a tap on that icon reaches
     * onOptionsItemSelected as android.R.id.home.
     */
    private void setupToolbar(){
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_actionbar_back);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null){
            ab.setTitle("Detail Tiket");
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
        }
    }


    /**
     * Fetches the ticket and its replies, then fills the header fields and the reply list. The
     * response must hold a "data" array and a "ticket" object. If either is missing, or a reply
     * entry is malformed, a JSONException is thrown before any view changes, and the user sees the
     * error, then the screen finishes on tap. A connection error also finishes the screen, since
     * there is nothing to show. All view updates run inside runOnUiThread.
     */
    private void loadTicketDetail(String tid) {
        progressDialog.show();

        recyclerView = findViewById(R.id.recycler_view);

        HashMap<String, String> params = new HashMap<>();
        params.put("tid",tid);

        VisiUtils.enqueueApiRequest(activity,
                "getticketitem",params, new AsyncHttpClient.JSONObjectCallback() {
                    @Override
                    public void onCompleted(Exception error, AsyncHttpResponse response, JSONObject jsonObject)  {
                        progressDialog.dismiss();
                        if (error == null){
                            try {
                                JSONArray jsonArray = jsonObject.getJSONArray("data");

                                // Built afresh on every load, so a refresh never doubles the rows
                                // of an earlier load.
                                items = new ArrayList<>();
                                // header row of the reply list
                                ReportItem header = new ReportItem();
                                // The header is marked disabled while every reply row is set
                                // enabled; how that flag is drawn is up to TicketReplyAdapter.
                                header.disabled = true;
                                header.report = "Balasan";
                                header.date = "Tanggal";
                                items.add(header);

                                for (int i = 0; i < jsonArray.length(); i++) {
                                    ReportItem item = new ReportItem();
                                    item.parseJson(jsonArray.getJSONObject(i));
                                    item.disabled = false;
                                    items.add(item);
                                }

                                // Read outside the UI runnable so a missing ticket object fails in
                                // the outer catch and closes the screen, rather than leaving the
                                // header fields blank.
                                JSONObject ticket = jsonObject.getJSONObject("ticket");



                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A missing field inside the ticket object only prints a
                                        // stack trace. Fields set before it show the new text,
                                        // later ones keep the old text, and the reply list below
                                        // is still updated.
                                        try {
                                            AppCompatTextView tvTanggal = findViewById(R.id.tv_tanggal);
                                            tvTanggal.setText(ticket.getString("tanggal"));
                                            AppCompatTextView tvNoTiket = findViewById(R.id.tv_no);
                                            tvNoTiket.setText(ticket.getString("id"));
                                            AppCompatTextView tvNama = findViewById(R.id.tv_nama);
                                            tvNama.setText(ticket.getString("nama"));
                                            AppCompatTextView tvStatus = findViewById(R.id.tv_status);
                                            tvStatus.setText(ticket.getString("status"));

                                            AppCompatTextView tvLaporan = findViewById(R.id.tv_laporan);
                                            tvLaporan.setText(ticket.getString("laporan"));
                                        } catch (JSONException ex) {
                                            ex.printStackTrace();
                                        }

                                        TicketReplyAdapter pAdp = new TicketReplyAdapter(activity,items, null);
                                        TextView noTicketTV = findViewById(R.id.tv_no_items);
                                        SwipeRefreshLayout mSwipeRefreshLayout = findViewById(R.id.swipeContainer);

                                        // The test is greater than one because the header row is
                                        // always present. Two replies give a size of 3, so the
                                        // list is shown. An empty data array gives a size of 1, so
                                        // the list container is hidden and the "Belum ada laporan"
                                        // text set in onCreate appears.
                                        if (items.size() > 1) {
                                            recyclerView.setAdapter(pAdp);
                                            if (mSwipeRefreshLayout != null) {
                                                mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                                            }
                                            noTicketTV.setVisibility(View.GONE);
                                        } else {
                                            if (mSwipeRefreshLayout != null) {
                                                mSwipeRefreshLayout.setVisibility(View.GONE);
                                            }
                                            noTicketTV.setVisibility(View.VISIBLE);
                                        }
                                    }
                                });
                            } catch (JSONException ex){
                                VisiUtils.showMessageDialog(activity,
                                        "Error loading: " + ex.getMessage(),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                finish();
                                            }
                                        });
                            }
                        } else {
                            // Prefixes the transport error text. The dialog's only action closes
                            // the screen, because the ticket could not be loaded.
                            String errMsg = "Connection error: " + error.getMessage();
                            VisiUtils.showMessageDialog(activity, errMsg, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                        }
                    }
                });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ticket_detail);
        // The empty-state text is set once here; loadTicketDetail only toggles its visibility.
        AppCompatTextView noTicketTV = findViewById(R.id.tv_no_items);
        noTicketTV.setText("Belum ada laporan");

        activity = this;

        // The ticket id is required. A missing or empty extra finishes the activity and returns
        // before the progress dialog, toolbar or refresh listener are set up.
        ticketId = getIntent().getStringExtra("tid");
        if (ticketId == null) ticketId = "";
        if (ticketId.isEmpty()) {
            finish();
            return;
        }
        status = getIntent().getStringExtra("status");

        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.content("Processing...");
        builder.progress(true, 0);
        builder.progressIndeterminateStyle(false);
        // Not cancelable, so the user cannot dismiss it while a request is running; only the
        // request callbacks close it.
        builder.cancelable(false);
        progressDialog = builder.build();

        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null){
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setDisplayShowTitleEnabled(true);
        }
        setTitle("Detail Tiket");
        // Starts the first load here. Its callback only touches the ticket fields and reply list,
        // not the toolbar that is set up next.
        loadTicketDetail(ticketId);

        setupToolbar();

        final SwipeRefreshLayout mSwipeRefreshLayout = findViewById(R.id.swipeContainer);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner is stopped at once because the modal progress dialog shown by
                // loadTicketDetail already signals the reload.
                mSwipeRefreshLayout.setRefreshing(false);
                loadTicketDetail(ticketId);
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The reply and close actions are offered only when the status extra is exactly "Terbuka";
        // any other or absent status leaves the menu empty.
        if ("Terbuka".equals(status))
        getMenuInflater().inflate(R.menu.ticket_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
// Handle item selection
        int id = item.getItemId();
        switch (id){
            case android.R.id.home:
                // The toolbar back arrow behaves like the back key, including the exit animation.
                onBackPressed();
                break;
            // Opens a reply dialog built from dialog_reply. Its text field is found by the id
            // tv_laporan inside that custom view, not in the activity layout.
            case R.id.menu_reply:
                MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);

                builder.title("Kirim Balasan");
                builder.customView(R.layout.dialog_reply, true);
                builder.positiveText("Kirim");
                builder.negativeText("Batal");
                builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        View view = dialog.getCustomView();
                        if (view == null) {
                            return;
                        }

                        AppCompatEditText etReply = view.findViewById(R.id.tv_laporan);
                        String message = etReply.getText().toString().trim();
                        // Text that is blank after trimming, such as "   ", is rejected with a
                        // message before any request is sent.
                        if (message.isEmpty()) {
                            VisiUtils.showOkDialog(activity, "Balasan masih kosong");
                            return;
                        }
                        sendReply(message);
                    }
                });
                builder.build().show();
                break;
            case R.id.menu_close:
                // Closing needs a yes from the user; the no button only dismisses the
                // confirmation.
                VisiUtils.showYesNoDialog(activity, "Tutup laporan sebagai selesai?", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        closeTicket();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                break;
        }
        // Handled items still fall through to the superclass, and its return value is what this
        // method returns.
        return super.onOptionsItemSelected(item);
    }

}
