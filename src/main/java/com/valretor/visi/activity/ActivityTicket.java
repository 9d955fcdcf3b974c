/*
 * Manages problem reports called tickets: lists them, closes open ones and files new ones under a
 * category from the server. loadTickets requests "getticket" and builds a list that starts with a
 * fixed header row followed by the parsed ReportItems. It also refreshes the parallel category id
 * and name lists from "cat" and installs a TicketAdapter. Tapping a row opens a popup that either
 * opens ActivityTicketDetail, which reloads on RESULT_OK, or closes an open ticket after
 * confirmation. The add menu item opens a form whose spinner lists categoryNames and submits
 * through addTicket. closeTicket and addTicket reload the list after the user acknowledges the
 * server's success message.
 */
package com.valretor.visi.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpResponse;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.valretor.visi.R;
import com.valretor.visi.adapter.TicketAdapter;
import com.valretor.visi.model.JsonModel;
import com.valretor.visi.model.ReportItem;
import com.valretor.visi.utils.ItemClickListener;
import com.valretor.visi.utils.VisiUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityTicket extends AppCompatActivity  {
    /**
     * Set in onCreate and used as the Context for requests, dialogs, popups and intents inside
     * callbacks.
     */
    ActivityTicket activity;
    /**
     * Shared by loadTickets, closeTicket and addTicket. Each shows it before enqueuing and
     * dismisses it first in its callback.
     */
    private MaterialDialog progressDialog;
    /**
     * Index 0 always holds the header row built in loadTickets, and real tickets start at index 1.
     */
    ArrayList<ReportItem> tickets = new ArrayList<>();
    RecyclerView recyclerView;
    ItemClickListener clickListener;
    /**
     * Parallel lists: the same index gives a category's id and its name. They are empty until the
     * first successful load.
     */
    ArrayList<String> categoryIds = new ArrayList<>(), categoryNames = new ArrayList<>();

    /**
     * Marks the ticket with id tid as finished through "closeticket". A network error shows its
     * message or "Error connecting". An "ok" other than "1" shows errmsg. Success shows okmsg and
     * reloads the list once the user taps that dialog's button.
     */
    private void closeTicket(String tid) {
        HashMap<String, String> p = new HashMap<>();
        p.put("tid", tid);
        progressDialog.show();
        VisiUtils.enqueueApiRequest(activity, "closeticket", p, new AsyncHttpClient.JSONObjectCallback() {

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
                        // getString turns the value into a string, so only an exact "1" counts as
                        // success. Missing "ok", "errmsg" or "okmsg" keys land in the "Invalid
                        // server response" branch.
                        if(!jo.getString("ok").equals("1")) {
                            String errmsg = jo.getString("errmsg");
                            VisiUtils.showOkDialog(activity, errmsg);
                        }
                        else {
                            String okmsg = jo.getString("okmsg");
                            VisiUtils.showMessageDialog(activity, okmsg, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // loadTickets touches views, so the reload is posted with
                                    // runOnUiThread.
                                    activity.runOnUiThread(() -> {
                                        loadTickets();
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

    /**
     * Files a new report. The description goes out as "laporan" and the category id as "catid".
     * The form handler below checks that both are non-empty before calling this. The reply is
     * handled the same way as in closeTicket, with the list reloaded after the success dialog.
     */
    private void addTicket(String description, String catid) {
        HashMap<String, String> p = new HashMap<>();
        p.put("catid", catid);
        p.put("laporan", description);
        progressDialog.show();
        VisiUtils.enqueueApiRequest(activity, "addticket", p, new AsyncHttpClient.JSONObjectCallback() {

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
                        if(!jo.getString("ok").equals("1")) {
                            String errmsg = jo.getString("errmsg");
                            VisiUtils.showOkDialog(activity, errmsg);
                        }
                        else {
                            String okmsg = jo.getString("okmsg");
                            VisiUtils.showMessageDialog(activity, okmsg, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    activity.runOnUiThread(() -> {
                                        loadTickets();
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
            ab.setTitle("Laporan Kendala");
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
        }
    }

    /**
     * Rebuilds the row click listener, looks up recyclerView, and fetches both the tickets and the
     * categories in one request. onCreate, pull-to-refresh, a successful close or add, and a
     * RESULT_OK return from the detail screen all call this.
     */
    private void loadTickets() {
        progressDialog.show();

        clickListener = new ItemClickListener() {
            @Override
            public void onItemClick(JsonModel item, View view, int position) {
                // The popup is anchored to the tapped row's view, so it appears next to that row.
                PopupMenu popupMenu = new PopupMenu(activity, view);

                ReportItem report = (ReportItem)item;
                // Only the header row built in loadTickets is given id 0 here, so a tap on it
                // returns before any menu item is added.
                if(report.id == 0) return;
                // Item 1 is always offered. Item 2 is added only when status is exactly "Terbuka",
                // because equals is case-sensitive, so other statuses get only the view option.
                popupMenu.getMenu().add(0, 1, 1, "Lihat Laporan");
                if(report.status.equals("Terbuka")) {
                    popupMenu.getMenu().add(0, 2, 2, "Sudah selesai");
                }
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        switch(menuItem.getItemId()) {
                            case 1:
                                Intent i = new Intent(activity, ActivityTicketDetail.class);
                                i.putExtra("tid", ""+report.id);
                                i.putExtra("status", report.status);
                                // 526 is the request code that onActivityResult checks before
                                // reloading. The ticket id goes as a string, along with its
                                // current status.
                                startActivityForResult(i, 526);
                                break;
                            case 2:
                                // The close request is sent only on the positive answer. The
                                // negative button just dismisses the dialog.
                                VisiUtils.showYesNoDialog(activity, "Tutup laporan sebagai selesai?", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        closeTicket(""+report.id);
                                    }
                                },new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                break;
                        }
                        // Returns true for every menu item, including ids not matched by the
                        // switch.
                        return true;
                    }
                });
                popupMenu.show();
            }
        };

        recyclerView = findViewById(R.id.recyclerView);

        // Unlike the other calls here, this request sends no parameters.
        VisiUtils.requestApi(activity,"getticket", new AsyncHttpClient.JSONObjectCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse r, JSONObject jo) {
                progressDialog.dismiss();
                if(e == null) {
                    try {
                        JSONArray data = jo.getJSONArray("data");
                        tickets = new ArrayList<>();
                        // First row is the column header
                        ReportItem header = new ReportItem();
                        // Marked disabled with id 0, which the click handler uses to ignore taps
                        // on this row. Its fields hold the column titles.
                        header.disabled = true;
                        header.id = 0;
                        header.name = "Kategori";
                        header.date = "Tanggal";
                        header.status = "Status";
                        tickets.add(header);
                        for(int index = 0; index < data.length(); index++) {
                            JSONObject ticketJson = data.getJSONObject(index);
                            ReportItem ticket = new ReportItem();
                            ticket.parseJson(ticketJson);
                            // Every parsed ticket is set to enabled, whatever parseJson left in
                            // disabled.
                            ticket.disabled = false;
                            tickets.add(ticket);
                        }
                        // "cat" is read only after all tickets parse. If it is missing, the catch
                        // below reports the error and no adapter is installed.
                        JSONArray cat = jo.getJSONArray("cat");
                        // Both lists are replaced, not cleared. An add dialog built earlier keeps
                        // an adapter over the old names list.
                        categoryIds = new ArrayList<>();
                        categoryNames = new ArrayList<>();
                        for(int i = 0; i < cat.length(); i++) {
                            JSONObject jtik = cat.getJSONObject(i);
                            // Name and id are appended in the same iteration, so index i refers to
                            // the same category in both lists. For example, a category named
                            // "Jaringan" with id "3" at position 0 gives categoryNames.get(0) ==
                            // "Jaringan" and categoryIds.get(0) == "3".
                            categoryNames.add(jtik.getString("nama"));
                            categoryIds.add(jtik.getString("id"));
                        }

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                TicketAdapter sa = new TicketAdapter(activity, tickets, clickListener);
                                TextView textInfo = findViewById(R.id.textInfo);
                                ViewGroup container = findViewById(R.id.swipeView);
                                // The threshold is 1, not 0, because the header is always present.
                                // With zero data rows the size is 1, and the empty-state text
                                // appears instead of the list.
                                if(tickets.size() > 1) {
                                    recyclerView.setAdapter(sa);
                                    if(container != null) container.setVisibility(View.VISIBLE);
                                    textInfo.setVisibility(View.GONE);
                                } else {
                                    if(container != null) container.setVisibility(View.GONE);
                                    // The text shown here was set to "Belum ada laporan" in
                                    // onCreate. Only visibility changes at this point.
                                    textInfo.setVisibility(View.VISIBLE);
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads only for the detail screen's request code and only when it returned RESULT_OK.
        // Other results leave the list as it is.
        if(requestCode == 526) {
            if(resultCode == RESULT_OK) {
                loadTickets();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Adds the close animation to normal back behavior. The up arrow goes through here as
        // well.
        overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This screen uses the session list layout, so the swipe container, recyclerView and
        // textInfo ids are the same. The empty-state text is then set for reports.
        setContentView(R.layout.activity_session);
        AppCompatTextView textInfo = findViewById(R.id.textInfo);
        textInfo.setText("Belum ada laporan");

        // This must be set before loadTickets, whose listener and callbacks use activity as their
        // Context.
        activity = this;

        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        // An indeterminate spinner that the user cannot cancel, dismissed only by the request
        // callbacks.
        builder.content("Processing...").progress(true, 0).progressIndeterminateStyle(false).cancelable(false);
        progressDialog = builder.build();

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowTitleEnabled(true);
        }

        setTitle("Laporan Kendala");

        // The progress dialog built above must exist first, because loadTickets shows it right
        // away.
        loadTickets();
        setupToolbar();

        final SwipeRefreshLayout pullToRefresh = findViewById(R.id.swipeView);
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe indicator stops at once, and the progress dialog covers the reload
                // instead.
                pullToRefresh.setRefreshing(false);
                loadTickets();
            }
        });

    }

    /**
     * Inflates R.menu.ticket, which supplies the miAdd item handled in onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.ticket, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id) {
            case android.R.id.home:
                onBackPressed();
                break;
            // Opens the new-report form. Its category spinner reflects whatever the last
            // successful loadTickets stored.
            case R.id.miAdd:
                MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
                builder.title("Tambah Laporan")
                        .customView(R.layout.layout_spin_report, true)
                        .positiveText("Laporkan").negativeText("Batal").onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // If the dialog has no custom view, it closes without sending anything.
                        View view = dialog.getCustomView();
                        if(view == null) return;
                        AppCompatEditText etDescription = (AppCompatEditText) view.findViewById(R.id.etDescription);
                        AppCompatSpinner spinner = (AppCompatSpinner)view.findViewById(R.id.spinCat);
                        // The description is trimmed, so input made only of spaces counts as
                        // empty.
                        String des = etDescription.getText().toString().trim();
                        // The selected position indexes categoryIds. With no category loaded
                        // nothing is selected, and the form counts as incomplete.
                        int catpos = spinner.getSelectedItemPosition();
                        String catid = catpos < 0 ? "" : categoryIds.get(catpos);
                        // Both fields must be present. For example, with des "  " (trimmed to "")
                        // or catpos -1 (catid ""), the user sees "Data tidak lengkap" and no
                        // request is sent.
                        if(des.isEmpty() || catid.isEmpty()) {
                            VisiUtils.showOkDialog(activity, "Data tidak lengkap");
                            return;
                        }
                        addTicket(des, catid);
                    }
                });
                // The dialog is built before it is shown, so its custom view already exists and
                // the spinner can get its adapter first.
                MaterialDialog dialog = builder.build();
                View v = dialog.getCustomView();

                // The adapter wraps the categoryNames list current at this moment. Positions match
                // categoryIds, which the submit handler relies on.
                ArrayAdapter dataAdapter = new ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, categoryNames);
                AppCompatSpinner catSpin = (AppCompatSpinner) v.findViewById(R.id.spinCat);
                catSpin.setAdapter(dataAdapter);
                dialog.show();
                break;
        }
        // The super result is returned for every item, including after the up arrow and the add
        // dialog are handled.
        return super.onOptionsItemSelected(item);
    }
}
