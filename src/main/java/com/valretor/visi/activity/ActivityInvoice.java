/*
 * Lists the user's invoices from a "getinvoice" API request and lets the user pay one after a
 * yes/no confirmation. loadInvoices shows a blocking progress dialog, replaces the invoices list
 * with the parsed vouchers, and swaps the list for an empty-state text when nothing is returned.
 * Tapping an item calls payInvoice, which sends the invoice id and reloads the list after the
 * success message is dismissed. Pull-to-refresh and the floating search both work on the shared
 * invoices list, and the search filters it by code without a new request.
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
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpResponse;

import com.afollestad.materialdialogs.MaterialDialog;
import com.arlib.floatingsearchview.FloatingSearchView;
import com.valretor.visi.R;
import com.valretor.visi.adapter.InvoiceAdapter;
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

/**
 * Activity activity_invoice.xml
 */
public class ActivityInvoice extends AppCompatActivity {

    /**
     * Set to this in onCreate before any request starts, because the callbacks use it as their
     * Context.
     */
    ActivityInvoice activity;
    private MaterialDialog progressDialog;

    /**
     * Replaced on every loadInvoices call. The search reuses the last one, which is never null
     * because onCreate loads before it installs the search listener.
     */
    ItemClickListener itemClickListener;
    RecyclerView recyclerView;
    ArrayList<Voucher> invoices = new ArrayList<>();

    /**
     * The id is sent under the key "kode". The progress dialog cannot be cancelled, so the screen
     * stays blocked until this callback dismisses it.
     */
    private void payInvoice(final String id) {

        HashMap<String, String> args = new HashMap<>();
        args.put("kode", id);

        progressDialog.show();
        VisiUtils.enqueueApiRequest(activity, "payinvoice", args, new AsyncHttpClient.JSONObjectCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse result, JSONObject response) {

                progressDialog.dismiss();
                if (e != null) {
                    // The fallback text is used when the exception carries no message.
                    String errmsg = e.getMessage() == null ? "Error connecting" : e.getMessage();
                    VisiUtils.showOkDialog(activity, errmsg);
                } else {
                    try {
                        // A missing "ok", "errmsg" or "okmsg" key throws a JSONException and ends
                        // in the generic invalid-response dialog. Any "ok" value other than "1",
                        // such as "0", counts as a failure.
                        String ok = response.getString("ok");
                        if (!ok.equals("1")) {
                            VisiUtils.showOkDialog(activity, response.getString("errmsg"));
                        } else {
                            String msg = response.getString("okmsg");
                            // The list reloads only after the user taps the success dialog, so the
                            // paid invoice's new state shows up after that tap.
                            VisiUtils.showMessageDialog(activity, msg, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            loadInvoices();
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

    private void setupToolbar() {

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("Data Tagihan");
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
    }

    /**
     * Each call clears the old listener and list and shows the progress dialog. It is dismissed in
     * the callback whether the request succeeds or fails.
     */
    private void loadInvoices() {

        progressDialog.show();

        // A tap casts the item to Voucher, so the adapter must only hold Voucher objects. The
        // dialog shows the voucher code, while the numeric id, turned into a string, is what gets
        // paid.
        itemClickListener = new ItemClickListener() {

            @Override
            public void onItemClick(JsonModel item, View view, int position) {

                final Voucher voucher = (Voucher) item;

                VisiUtils.showYesNoDialog(activity, String.format("Bayar tagihan %s?", voucher.code),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                payInvoice("" + voucher.id);
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
            }
        };


        recyclerView = findViewById(R.id.recycle_view);
        // Connection errors and parse errors each show an OK dialog and leave the current list and
        // adapter unchanged.
        VisiUtils.requestApi(activity, "getinvoice", new AsyncHttpClient.JSONObjectCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse result, JSONObject response) {

                progressDialog.dismiss();
                if (e == null) {
                    try {

                        // A response without a "data" array throws here, before any voucher is
                        // parsed, so a partial list is never shown.
                        JSONArray data = response.getJSONArray("data");
                        // Every load starts from a new list, so entries from an earlier load are
                        // dropped. It is filled here and takes the place of the old one on the UI
                        // thread, where the search reads it.
                        final ArrayList<Voucher> loaded = new ArrayList<>();
                        for (int i = 0, len = data.length(); i < len; ++i) {
                            Voucher voucher = new Voucher();
                            voucher.parseJson(data.getJSONObject(i));
                            loaded.add(voucher);
                        }

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ActivityInvoice.this.invoices = loaded;

                                InvoiceAdapter invoiceAdapter = new InvoiceAdapter(activity, invoices, itemClickListener);
                                TextView txtEmpty = (TextView) findViewById(R.id.txtEmpty);
                                SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
                                // With zero invoices the whole SwipeRefreshLayout is hidden and
                                // only the empty text shows. A non-empty load sets the layout
                                // visible again and hides the text.
                                if (invoices.size() > 0) {
                                    recyclerView.setAdapter(invoiceAdapter);
                                    if (swipeRefreshLayout != null) {
                                        swipeRefreshLayout.setVisibility(View.VISIBLE);
                                    }
                                    txtEmpty.setVisibility(View.GONE);
                                } else {
                                    if (swipeRefreshLayout != null) {
                                        swipeRefreshLayout.setVisibility(View.GONE);
                                    }
                                    txtEmpty.setVisibility(View.VISIBLE);
                                    txtEmpty.setText("Belum ada tagihan");
                                }
                            }
                        });

                    } catch (JSONException ex) {
                        VisiUtils.showOkDialog(activity, "Error loading: " + ex.getMessage());
                    }
                } else {
                    VisiUtils.showOkDialog(activity, "Connection error: " + e.getMessage());
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoice);

        // Must run before loadInvoices below, whose callbacks read this field.
        activity = this;

        // The dialog is built here, before the first loadInvoices call, because that call shows it
        // straight away.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.content("Processing...");
        builder.progress(true, 0);
        builder.progressIndeterminateStyle(false);
        builder.cancelable(false);
        progressDialog = builder.build();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
        }
        setTitle("Data Tagihan");

        // The first load starts before the toolbar is installed and the listeners are attached. It
        // relies only on the dialog and the activity field set above.
        loadInvoices();
        setupToolbar();

        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        final SwipeRefreshLayout srl = swipeRefreshLayout;
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is stopped at once and the blocking progress dialog from
                // loadInvoices takes its place as the loading sign.
                srl.setRefreshing(false);
                loadInvoices();
            }
        });

        FloatingSearchView searchView = (FloatingSearchView) findViewById(R.id.floating_search_view);

        searchView.setOnQueryChangeListener(new FloatingSearchView.OnQueryChangeListener() {
            @Override
            public void onSearchTextChanged(String oldQuery, String newQuery) {
                // Matching ignores case and outer spaces. For example, "  AB1 " becomes "ab1" and
                // matches a code "XAB12".
                String query = newQuery.toLowerCase().trim();
                List<Voucher> newlist = new ArrayList<>();
                // An empty query shows a copy of every invoice, so the adapter never holds the
                // shared list itself.
                if (query.isEmpty()) {
                    newlist.addAll(invoices);
                } else {
                    for (Voucher voucher : invoices) {
                        if (voucher.code.toLowerCase().contains(query)) {
                            newlist.add(voucher);
                        }
                    }
                }

                // A new adapter is built for each change of the query and reuses the listener from
                // the last load.
                InvoiceAdapter invoiceAdapter = new InvoiceAdapter(activity, newlist, itemClickListener);
                TextView txtEmpty = (TextView) findViewById(R.id.txtEmpty);
                SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
                if (invoices.size() > 0) {
                    recyclerView.setAdapter(invoiceAdapter);
                    if (swipeRefreshLayout != null) {
                        swipeRefreshLayout.setVisibility(View.VISIBLE);
                    }
                    txtEmpty.setVisibility(View.GONE);
                } else {
                    if (swipeRefreshLayout != null) {
                        swipeRefreshLayout.setVisibility(View.GONE);
                    }
                    txtEmpty.setVisibility(View.VISIBLE);
                    txtEmpty.setText("Belum ada tagihan");
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_cart, menu);
        // The menu resource is shared with other screens. Here the cart and delete items are
        // hidden, which leaves search as the item this screen handles.
        menu.findItem(R.id.action_cart).setVisible(false);
        menu.findItem(R.id.action_delete).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            // The search view's visibility is toggled. Hiding it does not clear the query or the
            // filter already applied to the list.
            case R.id.action_search:
                findViewById(R.id.floating_search_view).setVisibility(
                        findViewById(R.id.floating_search_view).getVisibility() == View.GONE ?
                                View.VISIBLE : View.GONE);
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
