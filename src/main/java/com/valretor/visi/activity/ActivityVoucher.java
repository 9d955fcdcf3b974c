/*
 * Lists the user's saved vouchers and lets them add one by code, delete one, show one as a QR
 * dialog, and filter the list by code. loadVouchers rebuilds the row click listener, fetches the
 * list and installs a new adapter on the UI thread. addVoucher and deleteVoucher post their
 * request and reload the list once the user acknowledges success. The vouchers field is shared
 * with the search box, which builds a filtered adapter from it on every query change. A single
 * non-cancelable progress dialog covers every request.
 */
package com.valretor.visi.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpResponse;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.arlib.floatingsearchview.FloatingSearchView;
import com.valretor.visi.R;
import com.valretor.visi.adapter.InvoiceAdapter;
import com.valretor.visi.dialog.QrVoucherDialog;
import com.valretor.visi.model.JsonModel;
import com.valretor.visi.model.Voucher;
import com.valretor.visi.utils.ItemClickListener;
import com.valretor.visi.utils.VisiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityVoucher extends AppCompatActivity {
    /**
     * Keeps this activity for the anonymous callbacks, where this would name the callback object;
     * assigned in onCreate before the first request.
     */
    ActivityVoucher activity;
    RecyclerView recyclerView;
    /**
     * The most recently loaded voucher list. It is replaced, not cleared, on each load, and the
     * search listener reads it unfiltered as its source.
     */
    ArrayList<Voucher> vouchers = new ArrayList<>();
    /**
     * Given to every adapter built here, both after a load and by the search filter, so a row in a
     * filtered list opens the same popup menu. Reassigned on each load.
     */
    ItemClickListener voucherClickListener;
    private MaterialDialog progressDialog;

    /**
     * Deletes the voucher whose id is sent under the key "tid". If ok is "1", okmsg is shown and
     * the list is reloaded when the user taps the dialog; any other value shows errmsg. A response
     * lacking these fields ends in the "Invalid server response" dialog.
     */
    private void deleteVoucher(String tid){

        HashMap<String, String> params = new HashMap<>();
        params.put("tid", tid);
        progressDialog.show();
        VisiUtils.enqueueApiRequest(activity,
                "delvoucher", params, new AsyncHttpClient.JSONObjectCallback() {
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
                                    VisiUtils.showMessageDialog(activity, okMsg, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,  int which) {
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    loadVouchers();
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

    /**
     * Adds a voucher by the code the user typed. Unlike the other requests, it uses sendApiRequest
     * with a string callback and parses the body itself below.
     */
    private void addVoucher(String code){

        HashMap<String, String> params = new HashMap<>();
        params.put("kode", code);
        progressDialog.show();
        VisiUtils.sendApiRequest(activity,
                "addvoucher", params, new AsyncHttpClient.StringCallback() {
                    @Override
                    public void onCompleted(Exception error, AsyncHttpResponse response, String resultObject) {
                        progressDialog.dismiss();
                        if (error != null) {
                            String msg = error.getMessage() == null ? "Error connecting" : error.getMessage();
                            VisiUtils.showOkDialog(activity, msg);
                        } else {
                            try {
                                // Any body that is not a JSON object, including an empty one,
                                // throws here and is reported as an invalid server response.
                                JSONObject jsonObject = new JSONObject(resultObject);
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
                                            // The reload is posted through runOnUiThread because
                                            // loadVouchers shows the progress dialog and changes
                                            // views.
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    loadVouchers();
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

    private void setupToolbar(){
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_actionbar_back);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null){
            ab.setTitle("Voucher Tersimpan");
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
        }
    }

    /**
     * Rebuilds the row click listener, then requests "getvoucher" with no parameters. The
     * response's "data" array is parsed into Voucher objects. A missing array or a malformed entry
     * shows an error dialog and leaves the current list and adapter untouched. On success, the UI
     * runnable installs the new list and either a fresh adapter or the empty text.
     */
    private void loadVouchers() {
        progressDialog.show();

        // Each row click opens a popup anchored on that row, offering delete and use for its
        // voucher. The clicked object is cast to Voucher, so the adapter must pass only Voucher
        // items.
        voucherClickListener = new ItemClickListener() {
            @Override
            public void onItemClick(JsonModel aBaseObject, View itemView, int
                    position) {
                final Voucher voucher = (Voucher) aBaseObject;
                PopupMenu popupMenu = new PopupMenu(activity, itemView);
                popupMenu.getMenuInflater()
                        .inflate(R.menu.voucher_menu, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        int id = item.getItemId();
                        switch (id) {
                            case R.id.menu_delete:
                                // Example: a voucher with code ABC123 gives the prompt "Hapus
                                // voucher ABC123?".
                                String msg = String.format("Hapus voucher %s?", voucher.code);
                                VisiUtils.showYesNoDialog(activity, msg, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The id is turned into a string by concatenation so it
                                        // fits the string parameter map.
                                        deleteVoucher("" + voucher.id);
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                break;
                            case R.id.menu_use:
                                // Shows the voucher's code and nominal in a QR dialog. The window
                                // background is made transparent so only the dialog's own layout
                                // shows, and getWindow is null-checked first.
                                QrVoucherDialog dialog = new QrVoucherDialog(activity, "Gunakan Voucher", voucher.code, voucher.nominal);
                                if (dialog.getWindow() != null)
                                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                                dialog.show();
                                break;
                        }

                        // Returns true for every item, marking the click as handled.
                        return true;
                    }
                });
                popupMenu.show();
            }
        };

        recyclerView = findViewById(R.id.recycler_view);

        VisiUtils.requestApi(activity,
                "getvoucher", new AsyncHttpClient.JSONObjectCallback() {
                    @Override
                    public void onCompleted(Exception error, AsyncHttpResponse response, JSONObject jsonObject)  {
                        progressDialog.dismiss();
                        if (error == null){
                            try {
                                JSONArray jsonArray = jsonObject.getJSONArray("data");

                                // The search filter reads the field on the UI thread, so the
                                // list is filled here and takes its place there. It always
                                // filters the most recently loaded list.
                                final ArrayList<Voucher> loaded = new ArrayList<>();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    Voucher voucher = new Voucher();
                                    voucher.parseJson(jsonArray.getJSONObject(i));
                                    loaded.add(voucher);
                                }
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        vouchers = loaded;
                                        InvoiceAdapter pAdp = new InvoiceAdapter(activity,
                                                vouchers,
                                                voucherClickListener);
                                        TextView emptyText = findViewById(R.id.tv_no_items);
                                        SwipeRefreshLayout mSwipeRefreshLayout = findViewById(R.id.swipeContainer);

                                        // Example: an empty data array gives a size of 0. No
                                        // adapter is set, the list container is hidden, and "Belum
                                        // ada voucher" is shown; any earlier adapter stays
                                        // attached beneath it.
                                        if (vouchers.size() > 0) {
                                            recyclerView.setAdapter(pAdp);
                                            if (mSwipeRefreshLayout != null) {
                                                mSwipeRefreshLayout.setVisibility(View.VISIBLE);

                                            }
                                            emptyText.setVisibility(View.GONE);
                                        } else {
                                            if (mSwipeRefreshLayout != null) {
                                                mSwipeRefreshLayout.setVisibility(View.GONE);

                                            }
                                            emptyText.setVisibility(View.VISIBLE);
                                            emptyText.setText("Belum ada voucher");
                                        }
                                    }
                                });
                            } catch (JSONException ex){
                                // A failed load only shows a dialog; the screen stays open and the
                                // previously loaded list remains.
                                VisiUtils.showOkDialog(activity,
                                        "Error loading: " + ex.getMessage());
                            }
                        } else {
                            VisiUtils.showOkDialog(activity,
                                    "Connection error: " + error.getMessage());
                        }
                    }
                });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_vouchers);
        activity = this;

        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.content("Processing...");
        builder.progress(true, 0);
        builder.progressIndeterminateStyle(false);
        // Not cancelable, so the user cannot dismiss it mid-request; every request callback
        // dismisses it first.
        builder.cancelable(false);
        progressDialog = builder.build();

        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null){
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setDisplayShowTitleEnabled(true);
        }
        setTitle("Voucher Tersimpan");
        // Starts the first load. Its callback reads recyclerView, which loadVouchers assigns
        // before sending, and the voucherClickListener it has just built.
        loadVouchers();

        setupToolbar();

        final SwipeRefreshLayout mSwipeRefreshLayout = findViewById(R.id.swipeContainer);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner is stopped at once because the modal progress dialog shown by
                // loadVouchers signals the reload.
                mSwipeRefreshLayout.setRefreshing(false);
                loadVouchers();
            }
        });

        FloatingSearchView searchView = findViewById(R.id.floating_search_view);
        searchView.setOnQueryChangeListener(new FloatingSearchView.OnQueryChangeListener() {
            @Override
            public void onSearchTextChanged(String oldQuery, String newQuery) {
                // Both the query and each code are lowercased, and the query is trimmed. Example:
                // " AB " becomes "ab" and keeps codes such as "xab1" and "ABC". An empty query
                // keeps every voucher.
                String query = newQuery.toLowerCase().trim();
                List<Voucher> filteredList = new ArrayList<>();
                if(query.isEmpty()) {
                    filteredList.addAll(vouchers);
                } else {

                    for(Voucher voucher: vouchers) {
                        if(voucher.code.toLowerCase().contains(query)) {
                            filteredList.add(voucher);
                        }
                    }
                }
                // A new adapter is built on every query change and shares the one click listener,
                // so popup actions work on filtered rows too.
                InvoiceAdapter pAdp = new InvoiceAdapter(activity,
                        filteredList,
                        voucherClickListener);
                TextView emptyText = findViewById(R.id.tv_no_items);
                SwipeRefreshLayout mSwipeRefreshLayout = findViewById(R.id.swipeContainer);

                // The branch tests the full loaded list, not the filtered one. With three loaded
                // vouchers and a query matching none, an empty adapter is set and the list
                // container stays visible without the empty text.
                if (vouchers.size() > 0) {
                    recyclerView.setAdapter(pAdp);
                    if (mSwipeRefreshLayout != null) {
                        mSwipeRefreshLayout.setVisibility(View.VISIBLE);

                    }
                    emptyText.setVisibility(View.GONE);
                } else {
                    if (mSwipeRefreshLayout != null) {
                        mSwipeRefreshLayout.setVisibility(View.GONE);

                    }
                    emptyText.setVisibility(View.VISIBLE);
                    emptyText.setText("Belum ada voucher");
                }


            }
        });

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.voucher_bar_menu, menu);
        // The scan item from voucher_bar_menu is always hidden, so only the menu's other items are
        // shown.
        menu.findItem(R.id.menu_scan).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
// Handle item selection
        int id = item.getItemId();
        switch (id){
            case android.R.id.home:
                onBackPressed();
                break;
            // Opens the add dialog built from dialog_edit_voucher. The code is read from et_kode
            // and trimmed, and a blank code is rejected with a message before any request is sent.
            case R.id.menu_add:
                MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);

                builder.title("Tambah Voucher");
                builder.customView(R.layout.dialog_edit_voucher, true);
                builder.positiveText("Tambah");
                builder.negativeText("Batal");
                builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog,
                                        DialogAction which) {
                        View view = dialog.getCustomView();
                        if (view == null) {
                            return;
                        }

                        AppCompatEditText etCode = view.findViewById(R.id.et_kode);
                        String code = etCode.getText().toString().trim();
                        if (code.isEmpty()) {
                            VisiUtils.showOkDialog(activity, "Kode wajib diisi");
                            return;
                        }
                        addVoucher(code);
                    }
                });
                builder.build().show();
                break;
            case R.id.menu_search:
                View v = findViewById(R.id.floating_search_view);
                // Toggles the search box. A view that is INVISIBLE rather than GONE becomes GONE.
                // Hiding the box does not reset the adapter, so a filtered list stays on screen
                // until the next load or query change.
                v.setVisibility(v.getVisibility() == View.GONE ? View.VISIBLE : View.GONE );
                break;
        }
        // Handled items still fall through to the superclass, and its return value is what this
        // method returns.
        return super.onOptionsItemSelected(item);
    }

}
