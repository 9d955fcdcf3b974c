/*
 * Runs a two-step transfer inside one dialog. The user picks or types a target number and an
 * amount, the dialog sends an inquiry to the payment API, and on success it swaps to a
 * confirmation view showing the server's details. There the user either executes with a PIN or
 * cancels. The OK button validates input and sets targetNumber, submitTransfer builds a fresh
 * parameter list whose signature uses that number, and inquireTransfer posts it. The returned
 * trxref is kept in trxRef and used by both the execute and cancel calls, while one blocking
 * loading dialog covers each network call.
 */
package com.valretor.visi.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.koushikdutta.async.http.NameValuePair;
import com.koushikdutta.async.http.body.UrlEncodedFormBody;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpPost;
import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.BasicNameValuePair;

import com.afollestad.materialdialogs.MaterialDialog;
import com.reginald.editspinner.EditSpinner;
import com.valretor.visi.R;
import com.valretor.visi.activity.BluetoothPrinter;
import com.valretor.visi.utils.VisiUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class TransferDialog extends Dialog {
    private Activity   activity;
    /**
     * Built once in the constructor as a non-cancelable indeterminate progress dialog and reused
     * for every request.
     */
    private MaterialDialog loadingDialog;
    /**
     * Read in initViews during onCreate, so it must be set before the dialog is first shown; when
     * it is non-empty, focus starts on the amount field.
     */
    public  String     prefillNumber = "";
    /**
     * trxRef comes from the inquiry response and identifies the pending transaction for execute
     * and cancel; targetNumber is set on OK before the request is signed.
     */
    private String     title, trxRef, targetNumber = "";
    /**
     * Form parameters for the inquiry, replaced by buildRequestParams and then appended to by
     * submitTransfer and inquireTransfer.
     */
    private ArrayList<NameValuePair> params;
    /**
     * Kept parallel to the dropdown labels: entry i here is the number behind label i.
     */
    private ArrayList<String> phoneNumbers = new ArrayList<>();

    public TransferDialog(final Activity activity, String title) {
        super(activity);
        this.activity = activity;
        this.title    = title;

        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
        builder.content("Loading...");
        builder.progress(true, 0);
        builder.progressIndeterminateStyle(false);
        builder.cancelable(false);

        loadingDialog = builder.build();
    }

    /**
     * Starts a new list on each call, so a repeated OK tap carries over no fields from an earlier
     * attempt. The signature is computed from the transaction id, customer id, an empty PIN,
     * targetNumber and the timestamp, so targetNumber must already hold the current target.
     */
    private void buildRequestParams() {
        String trxid = VisiUtils.getCompactTimestamp(),
                custid = VisiUtils.getPref(activity, "mitraid"),
                ts = VisiUtils.getUnixTime();

        params = new ArrayList<>();
        params.add(new BasicNameValuePair("custid", custid));
        // The inquiry step carries an empty PIN; the real PIN is sent only later with the exectrx
        // request.
        params.add(new BasicNameValuePair("pin", ""));
        params.add(new BasicNameValuePair("ts", ts));
        params.add(new BasicNameValuePair("trxid", trxid));
        params.add(new BasicNameValuePair("sign", VisiUtils.buildExtendedSign(trxid, custid, "", targetNumber, ts)));
        params.add(new BasicNameValuePair("produk", "transfer"));
        params.add(new BasicNameValuePair("admin", "0"));
        params.add(new BasicNameValuePair("type", "json"));
    }

    /**
     * Needs params from buildRequestParams; it adds the inquiry type and posts everything as a
     * URL-encoded form. The inquiry counts as accepted only when rc is 00 or 0000; any other rc
     * shows the server's errmsg, and a body that is not JSON or lacks these keys shows the parse
     * error.
     */
    private void inquireTransfer() {
        loadingDialog.show();
        params.add(new BasicNameValuePair("tipe", "inquirytrf"));
        UrlEncodedFormBody reqb = new UrlEncodedFormBody(params);
        AsyncHttpRequest req = new AsyncHttpPost("https://payments.example/api/transapi.php");
        req.setBody(reqb);
        VisiUtils.getHttpClient().executeString(req, new AsyncHttpClient.StringCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse response, final String result) {
                loadingDialog.dismiss();
                if(e != null) {
                    // A connection failure shows the exception message, or a fixed text when the
                    // exception has none.
                    VisiUtils.showOkDialog(activity, e.getMessage() == null? "Error connecting" : e.getMessage());
                } else {
                    try {
                        final JSONObject json = new JSONObject(result);
                        String rc = json.getString("rc");
                        if (!rc.equals("00") && !rc.equals("0000")) {
                            String errmsg = json.getString("errmsg");
                            VisiUtils.showOkDialog(activity, errmsg);
                        } else {
                            // View changes run on the UI thread: the input form and its button bar
                            // are hidden and the confirmation layout and second bar shown, then
                            // the labels are filled.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    findViewById(R.id.layoutTransfer).setVisibility(View.GONE);
                                    findViewById(R.id.buttonBar).setVisibility(View.GONE);
                                    findViewById(R.id.layoutExecTransfer).setVisibility(View.VISIBLE);
                                    findViewById(R.id.buttonBar2).setVisibility(View.VISIBLE);
                                    showTransferInfo(json);
                                }
                            });
                        }
                    } catch (JSONException ex) {
                        VisiUtils.showOkDialog(activity, "Invalid server response: " + ex.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Asks the API to drop the pending transaction. When ok equals 1 the server's okmsg is shown
     * and this dialog closes once the user acknowledges it; otherwise errmsg is shown. The result
     * is only read when the request itself succeeded.
     */
    private void cancelTransaction(String trxref) {
        HashMap<String,String> params = new HashMap<>();
        params.put("trxref", trxref);
        loadingDialog.show();
        VisiUtils.enqueueApiRequest(activity, "canceltrx", params, new AsyncHttpClient.JSONObjectCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse response, JSONObject result) {
                loadingDialog.dismiss();
                if(e == null) {
                    try {
                        if(result.getString("ok").equals("1")) {
                            VisiUtils.showMessageDialog(activity, result.getString("okmsg"), new OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dismiss();
                                }
                            });
                        } else {
                            VisiUtils.showOkDialog(activity, result.getString("errmsg"));
                        }
                    } catch (JSONException ex) {
                        VisiUtils.showOkDialog(activity, "Error loading: " + ex.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Order matters here: params are rebuilt first, then amount, note and target are added, then
     * the optional save flag, and only then does the inquiry send them. The amount arrives already
     * stripped of commas.
     */
    private void submitTransfer(String tujuan, String nominal, String catatan) {
        buildRequestParams();
        params.add(new BasicNameValuePair("nominal", nominal));
        params.add(new BasicNameValuePair("desc", catatan));
        params.add(new BasicNameValuePair("idpel", tujuan));

        boolean saveTrf = ((AppCompatCheckBox)findViewById(R.id.checkSaveTrf)).isChecked();
        // A ticked save box asks the server to store the target under the Transfer type, the same
        // type initViews uses to filter saved contacts.
        if(saveTrf)
            params.add(new BasicNameValuePair("saveidpel", "Transfer"));

        inquireTransfer();
    }

    /**
     * Reads the PIN from the confirmation view and refuses anything shorter than 4 characters
     * after trimming, before any request is made. When ok equals 1 the dialog closes; otherwise
     * the server's errmsg is shown.
     */
    private void executeTransaction(String trxref) {
        String pin = ((AppCompatEditText)findViewById(R.id.transferPin)).getText().toString().trim();

        if(pin.length() < 4) {
            VisiUtils.showOkDialog(activity, "Invalid PIN");
            return;
        }

        HashMap<String,String> params = new HashMap<>();
        params.put("trxref", trxref);
        params.put("pin", pin);

        loadingDialog.show();
        VisiUtils.enqueueApiRequest(activity, "exectrx", params, new AsyncHttpClient.JSONObjectCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse response, JSONObject result) {
                loadingDialog.dismiss();
                if(e != null) {
                    VisiUtils.showOkDialog(activity, "Connection error: " + e.getMessage());
                } else {
                    try {
                        if (result.getString("ok").equals("1")) {
                            TransferDialog.this.dismiss();
                        } else {
                            VisiUtils.showOkDialog(activity, result.getString("errmsg"));
                        }
                    } catch (JSONException ex) {
                        VisiUtils.showOkDialog(activity, "Error loading: " + ex.getMessage());
                    }
                }
            }
        });
    }

    /**
     * trxRef is stored first, so it holds the new reference even if a later key is missing and the
     * catch shows an error. Every key read with getString must be present in the response.
     */
    private void showTransferInfo(JSONObject info) {
        try {
            trxRef = info.getString("trxref");
            ((AppCompatTextView)findViewById(R.id.labelTotal)).setText(String.format("Rp %s", VisiUtils.formatNumberString(info.getString("nominal"))));
            ((AppCompatTextView)findViewById(R.id.layout_transfer_desc)).setText(info.getString("desc"));
            ((AppCompatTextView)findViewById(R.id.labelTrfTo)).setText(info.getString("msisdn"));
            ((AppCompatTextView)findViewById(R.id.labelTrfName)).setText(info.getString("nama"));

            //refresh contact
            if(info.has("reloadcontact")) {
                // Any response that carries reloadcontact, whatever its value, sends a local
                // broadcast asking receivers to refresh contacts.
                Intent intent = new Intent("doCmd");
                intent.putExtra("cmd", "contact");
                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
            }
        } catch (JSONException e) {
            VisiUtils.showOkDialog(activity, "Invalid server response: " + e.getMessage());
        }
    }

    private void initViews() {
        TextView titleLabel = findViewById(R.id.formTitle);
        titleLabel.setText(title);

        final EditSpinner spinPhone = findViewById(R.id.transferTarget);
        ArrayList<String> phoneLabels = new ArrayList<>();
        // Only contacts whose jenis is Transfer are listed. A contact missing nama or nomor throws
        // before either list is added to, so that contact is skipped and labels and numbers stay
        // aligned.
        for (int i = 0; i < VisiUtils.savedContacts.length(); i++) {
            try {
                JSONObject contact = VisiUtils.savedContacts.getJSONObject(i);
                if(contact.getString("jenis").equals("Transfer")) {
                    phoneLabels.add(contact.getString("nama") + " (" +
                            contact.getString("nomor") + ")");
                    phoneNumbers.add(contact.getString("nomor"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item, phoneLabels);
        spinPhone.setAdapter(adapter);
        spinPhone.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Choosing a label puts the bare number into the field, not the label text.
                spinPhone.setText(phoneNumbers.get(position));
            }
        });

        final AppCompatEditText inputNominal = findViewById(R.id.transferNominal);
        spinPhone.setText(prefillNumber);
        if (!prefillNumber.isEmpty())
            inputNominal.requestFocus();

        inputNominal.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // The listener removes itself while rewriting the text; otherwise setText would
                // trigger afterTextChanged again without end. Commas are stripped and the digits
                // regrouped, so typing 1234567 shows 1,234,567 with the cursor at the end. Empty
                // text, or a value too long for a long, fails parsing and is left as typed.
                inputNominal.removeTextChangedListener(this);
                try {
                    String originalString = editable.toString();
                    long longval;
                    if (originalString.contains(",")) {
                        originalString = originalString.replaceAll(",", "");
                    }
                    longval = Long.parseLong(originalString);
                    DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance(Locale.ENGLISH);
                    formatter.applyPattern("#,###,###,###");
                    String formattedString = formatter.format(longval);
                    inputNominal.setText(formattedString);
                    inputNominal.setSelection(inputNominal.getText().length());
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }
                inputNominal.addTextChangedListener(this);
            }
        });

        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TransferDialog.this.dismiss();
            }
        });

        findViewById(R.id.btnCancelTransfer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TransferDialog.this.dismiss();
            }
        });

        Button btnOK = findViewById(R.id.btnTransferOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText numberInput = findViewById(R.id.transferTarget);
                AppCompatEditText amountInput = findViewById(R.id.transferNominal),
                        labelInput  = findViewById(R.id.transferLabel);

                // Kept in the field rather than a local because buildRequestParams signs with it.
                targetNumber = numberInput.getText().toString().trim();
                // Commas added by the formatter are removed, so 1,500 becomes 1500 for parsing and
                // sending.
                String  nominal = amountInput.getText().toString().trim().replace(",", ""),
                        catatan = labelInput.getText().toString().trim();

                // A target shorter than 10 characters is rejected before the amount is checked.
                if(targetNumber.length() < 10) {
                    VisiUtils.showOkDialog(activity, "Cek kembali tujuan transfer");
                    return;
                }

                // An empty or unparsable amount falls below the limit and shows the limit message
                int trxAmount;
                try {
                    trxAmount = Integer.parseInt(nominal);
                } catch (NumberFormatException nfe) {
                    trxAmount = 0;
                }
                String minTrxPref = VisiUtils.getPref(activity, "mintrx"),
                        maxTrxPref = VisiUtils.getPref(activity, "maxtrx");

                int limitMin = minTrxPref.isEmpty() ? 0 : Integer.parseInt(minTrxPref),
                        limitMax = maxTrxPref.isEmpty() ? 0 : Integer.parseInt(maxTrxPref);

                // A missing or zero preference falls back to a default. With no prefs the range is
                // 1000 to 1000000, so 1500 passes, while 500 or 2000000 show the limit message.
                if (limitMin == 0) limitMin = 1000;
                if (limitMax == 0) limitMax = 1000000;

                if(trxAmount < limitMin || trxAmount > limitMax) {
                    VisiUtils.showOkDialog(activity,
                            String.format("Limit transfer Rp %s - Rp %s",
                                    VisiUtils.formatNumber(limitMin),
                                    VisiUtils.formatNumber(limitMax)));
                    return;
                }

                submitTransfer(targetNumber, nominal, catatan);
            }
        });

        findViewById(R.id.btnExecTransfer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Executing needs a yes in the prompt, and the no button only closes the prompt.
                VisiUtils.showYesNoDialog(activity, "Lakukan transfer?",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                executeTransaction(trxRef);
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
            }
        });

        Button btnCancelTrx = findViewById(R.id.btnCancelOrder);
        btnCancelTrx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling also asks first and sends the trxRef from the last successful
                // inquiry.
                VisiUtils.showYesNoDialog(activity, "Batalkan transaksi?", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelTransaction(trxRef);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }
        });

        Button btnPrint = findViewById(R.id.btnExecPrint);
        btnPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView labelResi = findViewById(R.id.layout_transfer_resi);
                // Passes the receipt label's current text to the printer activity under the resi
                // extra.
                Intent printerIntent = new Intent(activity, BluetoothPrinter.class);
                printerIntent.putExtra("resi", labelResi.getText().toString());
                activity.startActivity(printerIntent);
            }
        });

        // btnOK is reused for the second bar's OK button, which only closes the dialog.
        btnOK = findViewById(R.id.btnOK2);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TransferDialog.this.dismiss();
            }
        });
    }

    @Override
    public void dismiss() {
        // Errors from clearing focus are ignored so that hiding the keyboard and dismissing still
        // run.
        View view = this.getCurrentFocus();
        if (view != null) {
            try {
                view.clearFocus();
            } catch (Exception e) {
            }
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
        super.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede setContentView, and initViews follows it because its lookups need the
        // inflated transfer layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.transfer_form);
        initViews();

    }

    @Override
    public void show() {
        super.show();
    }
}
