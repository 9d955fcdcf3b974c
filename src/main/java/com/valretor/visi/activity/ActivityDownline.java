/*
 * Lists downlines, each parsed into a Merchant, in a RecyclerView. The screen also lets the user
 * search them, add or delete one, transfer balance to one, and share a QR code built from stored
 * ids. loadDownlines fetches the list through VisiUtils.requestApi, replaces the downlines field
 * and sets a new DownlineAdapter. The search listener and the add and delete flows all read or
 * refresh that same field. Add and delete post form data through VisiUtils.enqueueApiRequest and
 * reload the list after the success message is dismissed. A single progress dialog, built in
 * onCreate before the first load, is shown before each request and dismissed in its callback.
 */
package com.valretor.visi.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpResponse;

import com.afollestad.materialdialogs.MaterialDialog;
import com.arlib.floatingsearchview.FloatingSearchView;
import com.valretor.visi.R;
import com.valretor.visi.adapter.DownlineAdapter;
import com.valretor.visi.dialog.TransferDialog;
import com.valretor.visi.model.JsonModel;
import com.valretor.visi.model.Merchant;
import com.valretor.visi.utils.VisiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityDownline extends AppCompatActivity {

    /**
     * Rebuilt on every loadDownlines call. The search listener passes whichever instance is
     * current to each adapter it creates.
     */
    com.valretor.visi.utils.ItemClickListener itemListener;


    /**
     * Each successful load assigns a new list here instead of clearing this one, so an adapter
     * built earlier keeps the old list until a new adapter is set.
     */
    ArrayList<Merchant> downlines = new ArrayList<>();
    /**
     * Holds this activity so anonymous callbacks can use it as a Context and post work to the UI
     * thread.
     */
    ActivityDownline activity;
    RecyclerView recyclerView;
    /**
     * Shared by every request in this screen. It is non-cancelable, so it stays up until a
     * callback dismisses it.
     */
    private MaterialDialog progressDialog;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.push_up_in, R.anim.slide_out_down);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downlines);
        // Set first because loadDownlines and the dialogs below pass activity as their context.
        activity = this;

        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.content("Processing...");
        // Shows an indeterminate spinner with no percentage; the 0 max is unused in indeterminate
        // mode.
        builder.progress(true, 0);
        builder.progressIndeterminateStyle(false);
        builder.cancelable(false);
        progressDialog = builder.build();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
        }
        setTitle("Downline");
        // Here loadDownlines only shows the progress dialog and starts an asynchronous request.
        // The views it fills are looked up again when the response arrives.
        loadDownlines();
        setupToolbar();
        SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner is stopped at once, and the blocking progress dialog from
                // loadDownlines takes over.
                refreshLayout.setRefreshing(false);
                loadDownlines();
            }
        });


        FloatingSearchView searchView = (FloatingSearchView) findViewById(R.id.floating_search_view);
        searchView.setOnQueryChangeListener(new FloatingSearchView.OnQueryChangeListener() {
            @Override
            public void onSearchTextChanged(String oldQuery, String newQuery) {
                // Filters the last loaded list. The query is lowercased and trimmed, then matched
                // as a substring of the lowercased name or of the phone as stored. For example, "
                // 08 " becomes "08" and keeps any merchant whose phone contains 08. An empty query
                // keeps every item.
                String text = newQuery;
                text = text.toLowerCase().trim();
                List<Merchant> filteredList = new ArrayList<>();
                if (text.isEmpty()) {
                    filteredList.addAll(downlines);
                } else {
                    for (Merchant item : downlines) {
                        if (item.name.toLowerCase().contains(text) || item.phone.contains(text)) {
                            filteredList.add(item);
                        }
                    }


                }

                // A new adapter is built on every text change instead of updating the current one.
                DownlineAdapter adapter = new DownlineAdapter(activity, filteredList, itemListener);
                TextView emptyTv = (TextView) findViewById(R.id.emptyView);
                SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
                if (downlines.size() > 0) {
                    recyclerView.setAdapter(adapter);
                    if (refreshLayout != null)
                        refreshLayout.setVisibility(View.VISIBLE);
                    emptyTv.setVisibility(View.GONE);
                } else {
                    if (refreshLayout != null)
                        refreshLayout.setVisibility(View.GONE);
                    emptyTv.setVisibility(View.VISIBLE);
                }


            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cases that break here still fall through to the superclass call at the end of the
        // method.
        switch (item.getItemId()) {
            case R.id.downline_search:
                View searchView = findViewById(R.id.floating_search_view);
                // Toggles the search view; any state other than GONE, including INVISIBLE, becomes
                // GONE.
                searchView.setVisibility(searchView.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                break;
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.downline_add:
                // Uses the dialog_activity_addtrx layout as the form; only its name, email and
                // phone fields are read.
                MaterialDialog.Builder addTrxMd = new MaterialDialog.Builder(activity);
                addTrxMd.title("Tambah Downline");
                addTrxMd.customView(R.layout.dialog_activity_addtrx, true);
                addTrxMd.positiveText("Tambah");
                addTrxMd.negativeText("Batal");
                addTrxMd.onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                        View formView = dialog.getCustomView();
                        // getCustomView can return null, and the add is then skipped without any
                        // message.
                        if (formView == null) return;
                        AppCompatEditText namaEt = (AppCompatEditText) formView.findViewById(R.id.addtrx_etNama);
                        AppCompatEditText emailEt = (AppCompatEditText) formView.findViewById(R.id.addtrx_etEmail);
                        AppCompatEditText phoneEt = (AppCompatEditText) formView.findViewById(R.id.addtrx_etPhone);
                        String customerName = namaEt.getText().toString().trim();
                        String customerEmail = emailEt.getText().toString().trim();
                        String customerPhone = phoneEt.getText().toString().trim();
                        // Email is optional. It is checked only when non-empty, and an invalid
                        // email stops the add before the required-field check runs.
                        if (!customerEmail.isEmpty()) {
                            if (!isValidEmail(customerEmail)) {
                                VisiUtils.showOkDialog(activity, "Email terisi namun tidak valid");
                                return;

                            }
                        }
                        // Name and phone are required. Either one being blank after trimming shows
                        // an error and sends nothing.
                        if (customerName.isEmpty() || customerPhone.isEmpty()) {
                            VisiUtils.showOkDialog(activity, "Data tidak lengkap");
                        } else {
                            addDownline(customerName, customerEmail, customerPhone);

                        }

                    }
                });
                MaterialDialog addDialog = addTrxMd.build();
                addDialog.show();
                break;
            case R.id.downline_share_qrcode:
                // When the permission is not yet granted, the check has already started a
                // rationale or a request and returns false. Sharing then resumes from
                // onRequestPermissionsResult.
                if (!checkStoragePermission()) {
                    return true;
                }

                shareQrCode();
                break;


        }


        // Handled cases also reach here, so the superclass result is returned for them too.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends the partner id under tid to the deldownline endpoint. A successful response carries ok
     * as the string "1" with okmsg; any other value shows errmsg. A missing key raises
     * JSONException, which shows a generic error.
     */
    private void deleteDownline(String downlineId) {
        HashMap<String, String> formData = new HashMap<>();
        formData.put("tid", downlineId);
        progressDialog.show();
        VisiUtils.enqueueApiRequest(activity, "deldownline", formData, new AsyncHttpClient.JSONObjectCallback() {
            @Override
            public void onCompleted(Exception exc, AsyncHttpResponse response, JSONObject data) {
                // Dismissed first so every outcome below leaves no spinner on screen.
                progressDialog.dismiss();
                if (exc != null) {
                    // getMessage can be null, so a fixed text is used in that case.
                    String errorMessage = exc.getMessage() == null ? "Error connecting" : exc.getMessage();
                    VisiUtils.showOkDialog(activity, errorMessage);
                } else {
                    try {
                        boolean ok = data.getString("ok").equals("1");
                        if (!ok) {
                            VisiUtils.showOkDialog(activity, data.getString("errmsg"));
                        } else {
                            String okMessage = data.getString("okmsg");
                            VisiUtils.showMessageDialog(activity, okMessage, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The reload is posted to the UI thread because loadDownlines
                                    // shows a dialog and replaces the adapter.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            loadDownlines();
                                        }
                                    });

                                }
                            });

                        }
                    } catch (JSONException e) {
                        VisiUtils.showOkDialog(activity, "Invalid server response");
                    }
                }
            }
        });
    }

    /**
     * Uses the same request and response handling as deleteDownline, but posts nama, email and
     * phone to adddownline. Email may be an empty string because it is optional in the form.
     */
    private void addDownline(final String name, final String email, final String phone) {
        HashMap<String, String> formData = new HashMap<>();
        formData.put("nama", name);
        formData.put("email", email);
        formData.put("phone", phone);
        progressDialog.show();
        VisiUtils.enqueueApiRequest(activity, "adddownline", formData, new AsyncHttpClient.JSONObjectCallback() {
            @Override
            public void onCompleted(Exception exc, AsyncHttpResponse response, JSONObject data) {
                progressDialog.dismiss();
                if (exc != null) {
                    String errorMessage = exc.getMessage() == null ? "Error connecting" : exc.getMessage();
                    VisiUtils.showOkDialog(activity, errorMessage);
                } else {
                    try {
                        boolean ok = data.getString("ok").equals("1");
                        if (!ok) {
                            VisiUtils.showOkDialog(activity, data.getString("errmsg"));
                        } else {
                            String okMessage = data.getString("okmsg");
                            VisiUtils.showMessageDialog(activity, okMessage, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            loadDownlines();
                                        }
                                    });

                                }
                            });

                        }
                    } catch (JSONException e) {
                        VisiUtils.showOkDialog(activity, "Invalid server response");
                    }
                }
            }
        });
    }

    /**
     * Installs the layout toolbar as the action bar. The action bar title set here is the one
     * shown, replacing the title set earlier in onCreate.
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("Pengaturan Downline");
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
    }

    private boolean isValidEmail(String email) {
        // TextUtils.isEmpty rejects null and empty input before the platform email pattern is
        // applied.
        return (!TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The items from this menu are handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.activity_downline_menu, menu);
        return true;
    }

    private void loadDownlines() {
        progressDialog.show();
        // Each row click opens a popup anchored to the clicked view, offering delete and transfer
        // for that row's item.
        itemListener = new com.valretor.visi.utils.ItemClickListener() {
            @Override
            public void onItemClick(final JsonModel item, View v, int pos) {
                PopupMenu popup = new PopupMenu(activity, v);
                popup.getMenuInflater().inflate(R.menu.menu_download_actions, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem m) {
                        // The cast relies on DownlineAdapter holding only Merchant items.
                        final Merchant clickedMerchant = (Merchant) item;

                        int id = m.getItemId();
                        switch (id) {
                            case R.id.downline_menu_delete:
                                VisiUtils.showYesNoDialog(activity, String.format("Hapus %s dari daftar downline?\n(PENTING: Tidak dapat dikembalikan sebagai downline)", clickedMerchant.name),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Deletion is keyed by the merchant's partnerId, not
                                                // by its position in the list.
                                                deleteDownline(clickedMerchant.partnerId);
                                            }
                                        }, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }
                                );

                                break;
                            case R.id.downline_menu_transfer:
                                TransferDialog tDialog = new TransferDialog(activity, "Transfer Saldo");
                                // The merchant's phone is handed to the dialog through
                                // prefillNumber before it is shown.
                                tDialog.prefillNumber = clickedMerchant.phone;
                                if (tDialog.getWindow() != null)
                                    tDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                                tDialog.show();
                                break;


                        }


                        return true;
                    }
                });

                popup.show();//showing popup menu
            }
        };
        // Looked up on each load, so the field is set before any callback or search uses it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        VisiUtils.requestApi(activity, "getdownline", new AsyncHttpClient.JSONObjectCallback() {
            @Override
            public void onCompleted(Exception exc, AsyncHttpResponse response, JSONObject data) {

                // Dismissed before any branch so the spinner always closes, on error as well as on
                // success.
                progressDialog.dismiss();


                if (exc == null) {
                    try {
                        // The response must hold a data array, and each element is parsed into a
                        // Merchant. If one element fails to parse, the field keeps the elements
                        // parsed so far, but the shown adapter is not replaced.
                        JSONArray dataArr = data.getJSONArray("data");
                        downlines = new ArrayList<>();
                        for (int i = 0; i < dataArr.length(); i++) {
                            Merchant item = new Merchant();
                            item.parseJson(dataArr.getJSONObject(i));
                            downlines.add(item);
                        }
                        // The adapter and view changes run on the UI thread because the callback
                        // may arrive on another thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DownlineAdapter adapter = new DownlineAdapter(activity, downlines, itemListener);
                                TextView emptyTv = (TextView) findViewById(R.id.emptyView);
                                SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
                                // An empty list hides the refresh layout and shows the empty text
                                // view instead.
                                if (downlines.size() > 0) {
                                    recyclerView.setAdapter(adapter);
                                    if (refreshLayout != null)
                                        refreshLayout.setVisibility(View.VISIBLE);
                                    emptyTv.setVisibility(View.GONE);
                                } else {
                                    if (refreshLayout != null)
                                        refreshLayout.setVisibility(View.GONE);
                                    emptyTv.setVisibility(View.VISIBLE);
                                }

                            }
                        });
                    } catch (JSONException e) {
                        VisiUtils.showOkDialog(activity, "Error loading: " + e.getMessage());
                    }
                } else {
                    // exc is non-null in this branch, but its message may still be null and is
                    // then appended as text.
                    VisiUtils.showOkDialog(activity, "Connection error: " + exc.getMessage());

                }
            }
        });
    }

    /**
     * Returns true when writing is already allowed. Below API 23 the permission is granted at
     * install time; from API 23 the runtime check decides. When it returns false, it has already
     * started either a rationale dialog or a direct permission request.
     */
    private boolean checkStoragePermission() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

            return true;

        }

        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if (activity.checkSelfPermission(permission)
                == PackageManager.PERMISSION_GRANTED) {

            return true;

        }

        final String[] permissions = new String[]{permission};

        // True when the user has denied the permission before without choosing not to be asked
        // again.
        boolean provideRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                activity, permission);

        if (provideRationale) {

            // The rationale dialog's message is just the app name.
            showPermissionRationale(getString(R.string.app_name), permissions);

        } else {

            requestStoragePermission(permissions);

        }


        return false;
    }

    private void requestStoragePermission(final String[] permissions) {

        // onRequestPermissionsResult compares against this same value.
        final int requestCode = 40000;

        // The system answers through onRequestPermissionsResult, which checks this same request
        // code.
        ActivityCompat.requestPermissions(activity, permissions, requestCode);

    }

    private void showPermissionRationale(final String message,
                                         final String[] permissions) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle("Permission Needed").setMessage(message)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                requestStoragePermission(permissions);

                            }
                        });


        AlertDialog dialog = builder.create();

        dialog.show();

    }

    /**
     * Encodes a URL built from the stored mitraid and userid into a 512 by 512 QR bitmap. The
     * bitmap is saved to the media store and shared as a JPEG stream with explanatory text.
     */
    public void shareQrCode() {
        String urlString = "https://visi.virtualcash.id/subscribe/" + VisiUtils.getPref(activity, "mitraid") + "/" + VisiUtils.getPref(activity, "userid");

        net.glxn.qrgen.android.QRCode qrgEncoder = net.glxn.qrgen.android.QRCode.from(urlString);
        qrgEncoder.withSize(512, 512);
        Bitmap bitmap = qrgEncoder.bitmap();

        // Each share writes a new JPEG into the shared media store, which is why storage
        // permission is checked first. The call returns the content URI as a string, or null when
        // the image cannot be stored.
        String imageUri = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "QRCode", "QRCode untuk acquire downline");
        if (imageUri == null) {
            VisiUtils.showOkDialog(activity, "Tidak dapat menyimpan QR Code");
            return;
        }
        Uri imgUri = Uri.parse(imageUri);
        // The content URI from the media store is attached as EXTRA_STREAM so receiving apps can
        // read the image.
        Intent i = new Intent(Intent.ACTION_SEND);

        i.putExtra(Intent.EXTRA_TEXT, "Scan QR-Code untuk membuka URL pendaftaran sekaligus menjadi downline");
        i.putExtra(Intent.EXTRA_STREAM, imgUri);
        i.setType("image/jpeg");
        startActivity(Intent.createChooser(i, "Share"));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, which matches the single permission requested. A
        // denial does nothing.
        if (requestCode == 40000 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            shareQrCode();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 40000) {
            if (resultCode == RESULT_OK) {

                shareQrCode();

            }
        }
    }

}
