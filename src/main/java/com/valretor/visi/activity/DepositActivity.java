/*
 * Lets the user top up a deposit balance. An entered amount is sent to the server as either a
 * bank-transfer deposit or a payment-link deposit, and a transfer can then be confirmed with
 * sender details or cancelled. The balance and the deposit history are loaded on start, and again
 * whenever a local "doCmd" broadcast carries the "saldo" command. Every server call goes through
 * VisiUtils with a callback that dismisses the shared progress dialog and shows either an error
 * dialog or the parsed result. selectedTransId links the steps: a new deposit or a tapped history
 * row sets it, and confirm and cancel read it, while screen states are switched by toggling panel
 * visibility.
 */
package com.valretor.visi.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.valretor.visi.R;
import com.valretor.visi.adapter.ActionItemAdapter;
import com.valretor.visi.model.FormData;
import com.valretor.visi.utils.VisiUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DepositActivity extends AppCompatActivity  {
    /**
     * Same instance as this. It is assigned in onCreate before initViews runs, so every helper and
     * callback that passes it as a Context gets a non-null value.
     */
    DepositActivity activity;
    /**
     * One non-cancelable spinner shared by all server calls. Each call shows it before the
     * request, and its callback dismisses it first thing.
     */
    private MaterialDialog progressDialog;
    Spinner bankSpinner;
    AutoCompleteTextView amountInput;
    /**
     * Transaction id that the confirm and cancel requests act on. It starts empty and is set from
     * the adddeposit response or from a tapped history row; cancelDeposit refuses to run while it
     * is empty.
     */
    String selectedTransId = "";

    /**
     * Builds the progress dialog, fills the bank spinner and wires every button. It must run after
     * setContentView and before loadDeposits, because loadDeposits shows progressDialog.
     */
    private void initViews() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.content("Loading...");
        builder.progress(true, 0);
        builder.progressIndeterminateStyle(false);
        builder.cancelable(false);
        progressDialog = builder.build();

        bankSpinner = findViewById(R.id.bank_spinner);
        ArrayList<String> items = new ArrayList<>();
        // Placeholder at position 0. confirmDeposit treats that position as no bank chosen, so
        // real accounts start at position 1.
        items.add("Pilih Bank Tujuan");
        for (int i = 0; i < VisiUtils.bankAccounts.length(); i++) {
            try {
                JSONObject data = VisiUtils.bankAccounts.getJSONObject(i);
                // Each entry reads as bank, colon, account number, a/n, holder, and this exact
                // text is what confirmDeposit later sends as bankto. An account missing any of the
                // three keys is skipped instead of aborting the list.
                items.add(data.getString("bank") + ": " + data.getString("norek") +  " a/n " + data.getString("nama"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, items);
        bankSpinner.setAdapter(adapter);

        AutoCompleteTextView dropdown = findViewById(R.id.input_nama_rek);
        // Prefills the account-name field with the stored user id.
        dropdown.setText(VisiUtils.getPref(activity, "userid"));

        findViewById(R.id.btn_add_deposit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Code 0 asks for a bank-transfer deposit, whose instructions are then shown on
                // this screen.
                addDeposit(0);
            }
        });

        findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            // Shows the form area again and hides the add button and message that addDeposit left
            // visible.
            findViewById(R.id.scrollView2).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_add).setVisibility(View.GONE);
            findViewById(R.id.tv_message).setVisibility(View.GONE);
            }
        });

        findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the positive button calls confirmDeposit; the negative one just dismisses
                // the dialog.
                VisiUtils.showYesNoDialog(activity,"Lakukan konfirmasi deposit?", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        confirmDeposit();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int  i) {
                        dialog.dismiss();
                    }
                });
            }
        });

        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns to the amount-entry state: hides the form area and confirm panel, shows
                // the amount panel and message, then reloads history so it reflects any change
                // just made. cancelDeposit and addDeposit call performClick on this button to
                // reuse the same reset.
                findViewById(R.id.scrollView2).setVisibility(View.GONE);
                findViewById(R.id.btn_add).setVisibility(View.GONE);
                findViewById(R.id.tv_message).setVisibility(View.VISIBLE);
                findViewById(R.id.layout_amount).setVisibility(View.VISIBLE);
                findViewById(R.id.layout_confirm).setVisibility(View.GONE);
                loadDeposits();
            }
        });

        findViewById(R.id.btn_cancel_deposit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the yes button cancels. The no listener is empty, so the dialog simply
                // closes.
                VisiUtils.showYesNoDialog(activity,"Batalkan deposit?", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        cancelDeposit();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int  i) {

                    }
                });
            }
        });

        amountInput = findViewById(R.id.amount);
        // Adds live thousands grouping; addDeposit strips the commas again before sending.
        amountInput.addTextChangedListener(createAmountWatcher());

        // Pairs with the unregister in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(cmdReceiver, new IntentFilter("doCmd"));


        findViewById(R.id.btn_add_va).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Code 1 asks for a payment-link deposit, and the URL in the response is opened
                // with an ACTION_VIEW intent.
                addDeposit(1);
            }
        });

        // First history load. The balance is loaded separately by onCreate after this method
        // returns.
        loadDeposits();
    }

    /**
     * Installs the toolbar as the action bar with a back icon. Presses on that icon are handled in
     * onOptionsItemSelected.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.back);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("Top-Up Deposit");
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
    }

    // Formats the amount with thousands separators while typing
    private TextWatcher createAmountWatcher() {
        // Reformats the whole text on every change. Example: typing 1234567 parses to 1234567 and
        // is written as 1,234,567. Typing another 8 gives 1,234,5678, which is stripped to
        // 12345678 and written as 12,345,678.
        return new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Detaches itself first because setText below fires this same callback again,
                // which would otherwise recurse without end. It is reattached after the try.
                amountInput.removeTextChangedListener(this);
                try {
                    String originalString = s.toString();

                    if (originalString.contains(",")) {
                        originalString = originalString.replaceAll(",", "");
                    }
                    // Empty input counts as 0 and is written back as 0. Text that is not a plain
                    // integer, including values beyond the long range, throws
                    // NumberFormatException and the field is left as typed.
                    long longval = originalString.isEmpty() ? 0 : Long.parseLong(originalString);
                    // Locale.ENGLISH fixes the grouping separator to a comma, which is the
                    // character stripped above and in addDeposit.
                    DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance(Locale.ENGLISH);
                    formatter.applyPattern("#,###,###,###");
                    String formattedString = formatter.format(longval);
                    amountInput.setText(formattedString);
                    // Moves the cursor to the end, since replacing the text would otherwise move
                    // it.
                    amountInput.setSelection(amountInput.getText().length());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                amountInput.addTextChangedListener(this);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        };
    }

    /**
     * Deletes the deposit named by selectedTransId on the server. The response has ok equal to 1
     * with okmsg on success, and any other value with errmsg; a missing key falls into the
     * JSONException branch as an invalid response.
     */
    public void cancelDeposit() {
        if (selectedTransId.isEmpty()) {
            VisiUtils.showOkDialog(activity, "Pilih deposit");
        } else {
            progressDialog.show();
            HashMap<String, String> params = new HashMap<>();
            params.put("idtrans", selectedTransId);

            VisiUtils.enqueueApiRequest(activity, "deldeposit", params, new AsyncHttpClient.JSONObjectCallback() {
                @Override
                public void onCompleted(Exception e, AsyncHttpResponse response, JSONObject data) {
                    progressDialog.dismiss();
                    if (e != null) {
                        // An exception may carry no message, so a fixed text replaces null.
                        String msg = e.getMessage() == null ? "Error connecting" : e.getMessage();
                        VisiUtils.showOkDialog(activity, msg);
                    } else {
                        try {
                            String ok = data.getString("ok");
                            if (!ok.equals("1")) {
                                String errmsg = data.getString("errmsg");
                                VisiUtils.showOkDialog(activity, errmsg);
                            } else {
                                String okmsg = data.getString("okmsg");
                                VisiUtils.showMessageDialog(activity, okmsg, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // After the user acknowledges, reuses the cancel button's
                                        // handler to reset the panels and reload history, so the
                                        // deleted entry disappears.
                                        findViewById(R.id.btn_cancel).performClick();
                                    }
                                });
                            }
                        } catch (JSONException ex) {
                            String errmsg = "Invalid server response";
                            VisiUtils.showOkDialog(activity, errmsg);
                        }
                    }
                }
            });
        }

    }

    /**
     * Sends the transfer confirmation for selectedTransId. It needs a real bank (spinner position
     * above 0), a non-empty amount and a non-empty sender name, but the source account number may
     * be empty. On success the activity closes once the message is acknowledged.
     */
    public void confirmDeposit() {
        if (bankSpinner.getSelectedItemPosition() == 0) {
            VisiUtils.showOkDialog(activity, "Pilih bank tujuan transfer");
        } else {
            AutoCompleteTextView norek = findViewById(R.id.input_norek);
            AutoCompleteTextView pengirim = findViewById(R.id.input_pengirim);
            AutoCompleteTextView jumlah = findViewById(R.id.input_jumlah);

            String norek_sumber = norek.getText().toString().trim();
            String atas_nama = pengirim.getText().toString().trim();
            String amount = jumlah.getText().toString().trim();

            if (amount.isEmpty() || atas_nama.isEmpty()) {
                VisiUtils.showOkDialog(activity, "Data tidak lengkap");
            } else {
                // The spinner text built in initViews is what the server receives, not an id.
                String bank_tujuan = bankSpinner.getSelectedItem().toString();

                progressDialog.show();
                HashMap<String, String> params = new HashMap<>();
                params.put("bankto", bank_tujuan);
                params.put("idtrans", selectedTransId);
                params.put("sender", atas_nama);
                params.put("norekfrom", norek_sumber);
                params.put("jumlah", amount);
                // The remark is always sent empty.
                params.put("keterangan", "");

                VisiUtils.enqueueApiRequest(activity, "savedeposit", params, new AsyncHttpClient.JSONObjectCallback() {
                    @Override
                    public void onCompleted(Exception e, AsyncHttpResponse response, JSONObject data) {
                        progressDialog.dismiss();
                        if (e != null) {
                            String msg = e.getMessage() == null ? "Error connecting" : e.getMessage();
                            VisiUtils.showOkDialog(activity, msg);
                        } else {
                            try {
                                String ok = data.getString("ok");
                                if (!ok.equals("1")) {
                                    String errmsg = data.getString("errmsg");
                                    VisiUtils.showOkDialog(activity, errmsg);
                                } else {
                                    String okmsg = data.getString("okmsg");
                                    VisiUtils.showMessageDialog(activity, okmsg, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            finish();
                                        }
                                    });
                                }
                            } catch (JSONException ex) {
                                String errmsg = "Invalid server response";
                                VisiUtils.showOkDialog(activity, errmsg);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Fetches the deposit history. If ok equals 1, the data array is passed to showDeposits; any
     * other value leaves the list as it was. A missing data array throws before ok is checked and
     * is reported as a load error.
     */
    void loadDeposits() {
        progressDialog.show();

        VisiUtils.requestApi(activity, "getdeposit", new AsyncHttpClient.JSONObjectCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse response, JSONObject data) {
                progressDialog.dismiss();
                if (e != null) {
                    VisiUtils.showOkDialog(activity, "Error loading laporan: " + e.getMessage());
                } else {
                    try {
                        String so = data.getString("ok");
                        JSONArray rdata = data.getJSONArray("data");
                        if (so.equals("1")) {
                            // Builds the views inside runOnUiThread, so the list is touched on the
                            // main thread whichever thread delivers the callback.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showDeposits(rdata);
                                }
                            });
                        }
                    } catch (JSONException ex) {
                        VisiUtils.showOkDialog(activity, "Error loading laporan: " + ex.getMessage());
                    }
                }
            }
        });
    }

    // paycode 1 opens the payment page, otherwise the transfer instructions are shown
    public void addDeposit(int paycode) {
        // Reads the formatted amount and removes the grouping commas, so 1,500,000 is sent as
        // 1500000. Only an empty field is rejected here.
        String amount_dep = ((AutoCompleteTextView) findViewById(R.id.amount)).getText().toString().replace(",", "").trim();

        if (amount_dep.isEmpty()) {
            VisiUtils.showOkDialog(activity, "Isikan jumlah deposit");
        } else {
            progressDialog.show();
            HashMap params = new HashMap();
            params.put("jumlah", amount_dep);
            // Sent as the string 0 or 1.
            params.put("paycode", "" + paycode);

            VisiUtils.enqueueApiRequest(activity, "adddeposit", params, new AsyncHttpClient.JSONObjectCallback() {
                @Override
                public void onCompleted(Exception e, AsyncHttpResponse response, JSONObject data) {
                    progressDialog.dismiss();
                    if (e != null) {
                        String msg = e.getMessage() == null ? "Error connecting" : e.getMessage();
                        VisiUtils.showOkDialog(activity, msg);
                    } else {
                        try {
                            String ok = data.getString("ok");
                            if (!ok.equals("1")) {
                                String errmsg = data.getString("errmsg");
                                VisiUtils.showOkDialog(activity, errmsg);
                            } else {
                                // All view and field changes happen on the main thread. A missing
                                // key inside is reported as an invalid response.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // Stored first, in both branches, so a later confirm
                                            // or cancel targets this new deposit.
                                            selectedTransId = data.getString("idtrans");
                                            if (paycode == 1) {
                                                String laurl = data.getString("laurl");
                                                // Resets the panels and reloads history before
                                                // opening the payment URL, so the new entry is
                                                // listed when the user comes back.
                                                findViewById(R.id.btn_cancel).performClick();
                                                Intent i = new Intent(Intent.ACTION_VIEW);
                                                i.setData(Uri.parse(laurl));
                                                DepositActivity.this.startActivity(i);
                                            } else {
                                                TextView messageView = (AppCompatTextView) findViewById(R.id.tv_message);
                                                // The server message is HTML. It is rendered with
                                                // Html.fromHtml and made selectable so its text can
                                                // be copied.
                                                messageView.setText(Html.fromHtml(data.getString("pesan")));
                                                messageView.setTextIsSelectable(true);
                                                ((AutoCompleteTextView) findViewById(R.id.input_jumlah)).setText(data.getString("jumlah"));
                                                ((AutoCompleteTextView) findViewById(R.id.amount)).setText("");

                                                // Switches to the confirm state: the amount panel
                                                // and history are hidden, the confirm form is shown,
                                                // and the add button is offered to start over.
                                                findViewById(R.id.layout_amount).setVisibility(View.GONE);
                                                findViewById(R.id.layout_confirm).setVisibility(View.VISIBLE);
                                                findViewById(R.id.btn_add).setVisibility(View.VISIBLE);
                                                findViewById(R.id.layout_history).setVisibility(View.GONE);
                                            }
                                        } catch (JSONException e) {
                                            VisiUtils.showOkDialog(activity, "Invalid server response");
                                        }
                                    }
                                });
                            }
                        } catch (JSONException ex) {
                            String errmsg = "Invalid server response";
                            VisiUtils.showOkDialog(activity, errmsg);
                        }
                    }
                }
            });
        }
    }

    /**
     * Turns the server array into adapter rows and installs the click handling. Parsing is all or
     * nothing: a row missing any key shows a toast and returns before the adapter is replaced, so
     * the previous list stays on screen.
     */
    void showDeposits(JSONArray deposits) {
        List<FormData> rdata = new ArrayList<>();
        // Row 0 is a header that reuses FormData text fields as column titles. The click handler
        // ignores position 0, so server row i sits at position i+1 of rdata.
        final FormData header = new FormData("", "", "Keterangan", true);
        header.address = "Jumlah";
        header.email = "Tanggal";
        header.label = "Status";
        rdata.add(header);
        FormData r;
        try {
            for (int i = 0; i < deposits.length(); i++) {
                JSONObject data = deposits.getJSONObject(i);
                r = new FormData(
                        data.getString("id"),
                        data.getString("tanggal"),
                        "Rp " + data.getString("nominal"),
                        false
                );
                // Fields are repurposed: code holds the confirmed flag, value the server message,
                // type the payment code, format the transid, unit the transfer amount, hint the
                // payment URL and label the status.
                r.code = data.getString("confirmed");
                r.value = data.getString("pesan");
                r.type = data.getString("kodebayar");
                r.format = data.getString("transid");
                r.unit = data.getString("jumlah");
                r.hint = data.getString("laurl");
                r.label = data.getString("status");
                rdata.add(r);
            }
        } catch (JSONException e) {
            Toast.makeText(activity, "Cannot load data", Toast.LENGTH_SHORT).show();
            return;
        }

        final ActionItemAdapter aa = new ActionItemAdapter(activity, rdata);
        aa.setClickListener(new ActionItemAdapter.ClickListener() {
            @Override
            public void onItemClick(View view, FormData armodel, int position) {
                if (position == 0) {
                    return;
                } else {
                    FormData s = rdata.get(position);
                    // Takes the row's name field as the transaction id for a later confirm or
                    // cancel.
                    selectedTransId = s.name;

                    // Payment code 1 marks a payment-link deposit, and its dialog either deletes
                    // it or reopens its stored URL from hint. Any other code is treated as a
                    // transfer and handled below by its confirmed flag.
                    if (s.type.equals("1")) {
                        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                        alertDialogBuilder
                                .setMessage("Pilih action")
                                .setCancelable(true)
                                .setNegativeButton("Hapus Topup", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        cancelDeposit();
                                    }
                                })
                                .setPositiveButton("Lanjutkan Topup", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        String laurl = s.hint;
                                        Intent i = new Intent(Intent.ACTION_VIEW);
                                        i.setData(Uri.parse(laurl));
                                        DepositActivity.this.startActivity(i);
                                    }
                                });
                        final AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    } else {
                        // An unconfirmed transfer (confirmed equal to 0) opens the confirm form
                        // prefilled with its amount. Any other value only shows the row's server
                        // message.
                        if (s.code.equals("0")) {
                            findViewById(R.id.layout_amount).setVisibility(View.GONE);
                            findViewById(R.id.tv_message).setVisibility(View.GONE);
                            findViewById(R.id.layout_confirm).setVisibility(View.VISIBLE);
                            findViewById(R.id.btn_add).setVisibility(View.GONE);
                            findViewById(R.id.scrollView2).setVisibility(View.VISIBLE);
                            findViewById(R.id.layout_history).setVisibility(View.GONE);
                            ((AutoCompleteTextView) findViewById(R.id.input_jumlah)).setText(s.unit);
                        } else {
                            VisiUtils.showOkDialog(activity, s.value);
                        }
                    }
                }
            }
        });
        final RecyclerView actionList = (RecyclerView) this.findViewById(R.id.rvforms);
        actionList.setLayoutManager(new LinearLayoutManager(this));
        actionList.setAdapter(aa);
        // Uses the server array length, not rdata, because rdata always holds the header. An empty
        // history hides both the list and its section.
        if (deposits.length() > 0) {
            actionList.setVisibility(View.VISIBLE);
            findViewById(R.id.layout_history).setVisibility(View.VISIBLE);
        } else {
            actionList.setVisibility(View.GONE);
            findViewById(R.id.layout_history).setVisibility(View.GONE);
        }
    }

    /**
     * Shows the cached balance at once, then asks the server. If ok equals 1, the new value is
     * cached and shown. A network error leaves the cached value without notice, while a malformed
     * response shows a dialog.
     */
    public void loadBalance() {
        TextView saldoTV = findViewById(R.id.saldo);
        // With %s, a null preference value is shown as the text null instead of throwing.
        saldoTV.setText(String.format("%s", VisiUtils.getPref(activity, "saldo")));

        VisiUtils.requestApi(activity, "getsaldo", new AsyncHttpClient.JSONObjectCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse response, JSONObject data) {
                try {
                    if (e == null) {
                        String so = data.getString("ok");
                        if (so.equals("1")) {
                            String vsaldo = data.getString("saldo");
                            // Cached so that the read at the top of this method shows the latest
                            // value the next time it runs.
                            VisiUtils.savePref(activity, "saldo", vsaldo);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    saldoTV.setText(String.format("%s", vsaldo));
                                }
                            });
                        }
                    }
                } catch (JSONException ex) {
                    VisiUtils.showOkDialog(activity, "Error loading saldo: " + ex.getMessage());
                }
            }
        });
    }

    // Reloads balance and deposit list when a "saldo" command is broadcast
    private BroadcastReceiver cmdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String cmd = intent.getStringExtra("cmd");
            // Only the saldo command is acted on; any other value passes through the switch with
            // no effect.
            switch (cmd) {
                case "saldo":
                    loadBalance();
                    loadDeposits();
                    break;
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only logs the request and result codes; no result is acted on.
        Log.d("LOG RES: ", "" + requestCode);
        Log.d("RES STAT: ", "" + resultCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topup);

        // Must come before initViews and loadBalance, which pass activity as the Context for
        // dialogs and preferences.
        activity = this;

        // The toolbar is set up first so the action bar title and back icon exist before the rest
        // of the UI is wired.
        setupToolbar();
        initViews();
        loadBalance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items.
        return true;
    }

    @Override
    public void onDestroy() {
        // Removes the receiver registered in initViews before the activity is destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cmdReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar back icon closes the screen; any other item only shows its title in a
            // toast.
            finish();
        } else {
            Toast.makeText(getApplicationContext(), item.getTitle(), Toast.LENGTH_SHORT).show();
        }
        return super.onOptionsItemSelected(item);
    }
}
