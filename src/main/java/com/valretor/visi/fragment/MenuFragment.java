/*
 * Renders the product menu from VisiUtils.productMenus as titled three-column grids and routes
 * each tap by product code. Items marked unavailable only show a notice, "reqpay" and "transfer"
 * open their dialogs, "dopay" checks camera and storage permissions and then starts the scanner
 * for a result, and any other code opens a PaymentDialog. fetchPayment looks up a transaction,
 * asks the user to confirm the amount and, on yes, calls saveTransaction. printReceipt fetches
 * receipt text and passes it to BluetoothPrinter. Every API callback reaches the activity through
 * the self field set in onCreate, and returns early once the fragment has no activity.
 */
package com.valretor.visi.fragment;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpResponse;

import com.valretor.visi.R;
import com.valretor.visi.activity.BluetoothPrinter;
import com.valretor.visi.activity.DepositActivity;
import com.valretor.visi.activity.ScanActivity;
import com.valretor.visi.adapter.ImageTitleAdapter;
import com.valretor.visi.dialog.PaymentDialog;
import com.valretor.visi.dialog.PaymentQrDialog;
import com.valretor.visi.dialog.TransferDialog;
import com.valretor.visi.model.ListRecord;
import com.valretor.visi.utils.VisiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the product menu from VisiUtils.productMenus and opens the matching dialog, scanner or
 * deposit screen for each tap. Each "transaksi" section becomes a bold header over a three-column
 * grid.
 */
public class MenuFragment extends Fragment {

    /**
     * Set in onCreateView; buildMenu looks up layoutmenu inside it, so the menu can only be built
     * after inflation.
     */
    View rootView;
    /**
     * Holds the PaymentQrDialog opened by the most recent "reqpay" tap; each tap replaces it, and
     * it stays null until the first one.
     */
    public PaymentQrDialog requestDialog = null;

    /**
     * Assigned in onCreate and used by every method and callback to reach the activity; any call
     * made before onCreate dereferences null.
     */
    MenuFragment self;

    /**
     * Posts trxref to "savetrx" and reports only failures: a connection error, an "ok" other than
     * "1" (shown with errmsg), or unparsable JSON. Success shows nothing. Reached from
     * ConfirmClickListener once the user accepts a payment.
     */
    final void saveTransaction(String trx){
        HashMap<String, String> param = new HashMap<>();
        param.put("trxref", trx);
        VisiUtils.enqueueApiRequest(self.getActivity(), "savetrx", param, new AsyncHttpClient.JSONObjectCallback(){
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse response, JSONObject json){
                // The response can arrive after the fragment is detached; without an activity no
                // dialog can be shown, so the result is dropped.
                if(self.getActivity()==null) return;
                if(e!=null){
                    VisiUtils.showOkDialog(self.getActivity(), "Connection error: " + e.getMessage());
                    return;
                }
                try {
                    // "ok" is compared as a string; a missing key throws JSONException and ends in
                    // the catch below.
                    if(!json.getString("ok").equals("1")){
                        VisiUtils.showOkDialog(self.getActivity(), json.getString("errmsg"));
                    }

                } catch (JSONException ex) {
                    VisiUtils.showOkDialog(self.getActivity(), "Error loading: " + ex.getMessage());
                }
            }
        });
    }

    /**
     * Returns true only when both permissions are granted, or below Android 6, where there are no
     * runtime grants. Otherwise it starts a request or a rationale dialog and returns false, and
     * openScanner then stops; the user's answer arrives asynchronously.
     */
    private boolean checkPermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        if(self.getActivity()==null) return false;

        if (self.getActivity().checkSelfPermission(WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                self.getActivity().checkSelfPermission(CAMERA) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        // Both permissions are requested together, even when one of them is already granted.
        final String permissions[] = {WRITE_EXTERNAL_STORAGE, CAMERA};

        // Whether a rationale is shown depends on the camera permission alone.
        if (ActivityCompat.shouldShowRequestPermissionRationale(self.getActivity(), CAMERA)) {
            showPermissionRationale(getString(R.string.permission_camera_rationale), permissions);
        } else {
            requestPermissions(permissions);
        }

        return false;
    }

    /**
     * The request goes through the activity, so the result is delivered to the activity's
     * permission callback, not to this fragment.
     */
    private void requestPermissions(final String[] permissions) {
        if(self.getActivity()==null) return;
        // 2001: request code for the camera/storage permission request
        ActivityCompat.requestPermissions(self.getActivity(), permissions, 2001);

    }

    /**
     * Each element of type "transaksi" becomes a header plus a grid; other types are skipped. A
     * JSONException is logged and abandons the rest of that section only. Records parsed before
     * the exception stay in allItems, and the header may already be on screen.
     */
    private void buildMenu(JSONArray menuList){

        if(self.getActivity()==null) return;

        LinearLayout menuLayout = rootView.findViewById(R.id.layoutmenu);

        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        // setMargins takes raw pixels, so the spacing changes with screen density.
        headerParams.setMargins(30,20,0,0);

        // One params object is shared by every grid built in the loop.
        GridLayoutManager.LayoutParams params = new GridLayoutManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // The negative top margin pulls each grid up toward its header.
        params.setMargins(0, -10, 0, 20);

        // Gathers the records of every section so they can be appended to VisiUtils.items in a
        // single step after the loop.
        ArrayList<ListRecord> allItems = new ArrayList<>();

        // One listener is shared by all adapters. It switches on record.description, which holds
        // the item's "produk" code.
        ImageTitleAdapter.ClickListener clickListener = new ImageTitleAdapter.ClickListener() {
            @Override
            public void onItemClick(final View v, ListRecord record, int position) {

                // An available value of 0 blocks the item whatever its product code.
                if (record.available == 0){
                    VisiUtils.showOkDialog(self.getActivity(), "Under development");
                    return;
                }

                switch (record.description){
                    case "reqpay":
                        requestDialog = new PaymentQrDialog(self.getActivity(), "Request Pembayaran");
                        if (requestDialog.getWindow() != null) {
                            // Clears the default dialog window background, so only the dialog
                            // layout's own drawing is visible.
                            requestDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                        }
                        requestDialog.show();
                        break;

                    case "dopay":
                        openScanner();
                        break;

                    case "transfer":
                        TransferDialog transferDialog = new TransferDialog(self.getActivity(), "Transfer Saldo");
                        if (transferDialog.getWindow() != null) {
                            transferDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                        }
                        transferDialog.show();
                        break;
                    default:
                        // Any code without its own case lands here, with the item label as the
                        // title and the product code passed through.
                        PaymentDialog dialog = new PaymentDialog(self.getActivity(), record.subtitle, record.description);
                        if (dialog.getWindow() != null) {
                            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                        }
                        dialog.show();
                }

            }
        };

        for(int i=0; i<menuList.length(); i++){
            List<ListRecord> items = new ArrayList<>();
            ListRecord item;
            JSONArray arr = null;
            JSONObject obj = null;
            try {
                obj = menuList.getJSONObject(i);
                String typ = obj.getString("type");
                if(typ.equals("transaksi")){
                    String title = obj.getString("view");

                    // The header is built before the emptiness check; for a section with no items
                    // it is never added.
                    TextView headerView = new TextView(self.getActivity());

                    headerView.setLayoutParams(headerParams);
                    headerView.setTypeface(headerView.getTypeface(), Typeface.BOLD);
                    headerView.setTextSize(20);

                    headerView.setText(title);

                    arr = obj.getJSONArray("items");
                    if(arr.length()==0) continue;

                    menuLayout.addView(headerView);

                    JSONObject itemJson;
                    for(int i2=0; i2<arr.length(); i2++) {
                        itemJson = arr.getJSONObject(i2);
                        item = new ListRecord();
                        item.iconUrl = itemJson.getString("icon");
                        item.subtitle = itemJson.getString("label");
                        // The value is read and discarded; its only effect is that a missing
                        // "deskripsi" key throws and ends the section.
                        itemJson.getString("deskripsi");
                        // The switch in clickListener matches on this value, for example "dopay"
                        // opens the scanner.
                        item.description = itemJson.getString("produk");
                        item.available = itemJson.getInt("available");
                        item.forms = itemJson.getJSONArray("forms");
                        items.add(item);
                        allItems.add(item);
                    }
                    ImageTitleAdapter adapter = new ImageTitleAdapter(items);
                    adapter.setClickListener(clickListener);

                    RecyclerView recyclerView = new RecyclerView(self.getActivity());
                    recyclerView.setLayoutParams(params);
                    recyclerView.setPadding(0,0, 0, 0);
                    // Three columns per row: a section with 7 items lays out as rows of 3, 3 and
                    // 1.
                    recyclerView.setLayoutManager(new GridLayoutManager(self.getActivity(), 3));
                    recyclerView.setHasFixedSize(true);
                    // With nested scrolling off, the grids move with the surrounding page instead
                    // of scrolling on their own.
                    recyclerView.setNestedScrollingEnabled(false);
                    recyclerView.setAdapter(adapter);

                    menuLayout.addView(recyclerView);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Appends without clearing, so each build (one per onCreateView) adds the same records to
        // VisiUtils.items again.
        VisiUtils.items.addAll(allItems);
    }

    /**
     * Only delegates. The scan is started on the activity, so its result with code 2002 goes to
     * the activity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The dialog offers only an OK button, and OK goes straight on to the permission request.
     */
    private void showPermissionRationale(String message, final String[] permissions){
        AlertDialog.Builder builder = new AlertDialog.Builder(self.getActivity());
        builder.setTitle("Permission Needed")
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        requestPermissions(permissions);
                    }
                });
        builder.create().show();
    }

    public void openScanner(){
        if (!checkPermissions()) {
            return;
        }
        Intent intent = new Intent(self.getContext(), ScanActivity.class);
        // The intent is built before this check; without an activity the scan is not started.
        if (getActivity() == null) {
            return;
        }
        // 2002: request code for the scan result, handled by the activity
        getActivity().startActivityForResult(intent, 2002);
    }


    /**
     * Static nested class that holds its fragment explicitly. Flow: the "gettrx" response builds a
     * confirmation message, PaymentConfirm shows it on the UI thread, and ConfirmClickListener
     * calls saveTransaction with the same trxRef.
     */
    static class PaymentCallback extends AsyncHttpClient.JSONObjectCallback{
        final MenuFragment fragment;
        final String trxRef;

        PaymentCallback(MenuFragment fragment, String trxRef){
            this.fragment = fragment;
            this.trxRef = trxRef;
        }

        @Override
        public void onCompleted(Exception e, AsyncHttpResponse response, JSONObject json) {
            String msg="";
            if(fragment.self.getActivity()==null) return;
            if(e!=null){
                VisiUtils.showOkDialog(fragment.self.getActivity(), "Connection error: " + e.getMessage());
                return;
            }

            try {
                if(!json.getString("ok").equals("1")){
                    VisiUtils.showOkDialog(fragment.self.getActivity(), json.getString("errmsg"));
                }else{

                    String label = json.getString("nama"), desc = json.getString("desc");
                    // A non-empty desc gets the word and a leading space put in front of it; an
                    // empty desc stays empty.
                    if(!desc.isEmpty()) desc = " untuk " + desc;

                    // The nominal goes through VisiUtils.formatNumberString, desc fills the second
                    // slot and nama the third. With an empty desc the two spaces around it end up
                    // next to each other.
                    msg = String.format("Lakukan pembayaran sejumlah Rp %s %s kepada %s?", VisiUtils.formatNumberString(json.getString("nominal")), desc, label);
                    // Posted to the UI thread because showing a dialog must happen there.
                    fragment.self.getActivity().runOnUiThread(new PaymentConfirm(this, msg));

                }

            } catch (JSONException ex) {
                VisiUtils.showOkDialog(fragment.self.getActivity(), "Error loading: " + ex.getMessage());
            }
        }

        static class PaymentConfirm implements Runnable{
            final PaymentCallback callback;
            final String message;

            PaymentConfirm(PaymentCallback callback, String message){
                this.callback=callback;
                this.message=message;
            }

            @Override
            public void run(){
                // Only the positive button acts; the negative listener does nothing and the dialog
                // just closes.
                VisiUtils.showYesNoDialog(callback.fragment.self.getActivity(), message, new ConfirmClickListener(this), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {}
                });
            }

            static class ConfirmClickListener implements DialogInterface.OnClickListener{
                final PaymentConfirm confirm;

                ConfirmClickListener(PaymentConfirm confirm){
                    this.confirm=confirm;
                }

                @Override
                public void onClick(DialogInterface dialogInterface, int i){
                    // Saves the trxRef given to fetchPayment, not a value read from the "gettrx"
                    // response.
                    confirm.callback.fragment.saveTransaction(confirm.callback.trxRef);
                }
            }
        }
    }

    /**
     * Starts the lookup, confirm and save chain described at PaymentCallback for one transaction
     * reference.
     */
    public void fetchPayment(final String trxRef){

        HashMap<String, String> param = new HashMap<>();
        param.put("trxref", trxRef);

        VisiUtils.enqueueApiRequest(self.getActivity(), "gettrx", param, new PaymentCallback(this, trxRef));
    }

    /**
     * Requests the receipt for tid from "getresi" and, on success, opens BluetoothPrinter with the
     * text.
     */
    public void printReceipt(String tid){
        HashMap<String, String> param = new HashMap<>();
        param.put("tid", tid);

        VisiUtils.enqueueApiRequest(self.getActivity(), "getresi", param, new AsyncHttpClient.JSONObjectCallback(){
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse response, JSONObject json){
                String rs="";
                if(self.getActivity()==null) return;
                try {
                    // A connection error or an "ok" other than "1" shows its message and prints
                    // nothing.
                    if(e!=null ||  !json.getString("ok").equals("1")){
                        // optString yields an empty message when errmsg is absent, instead of
                        // throwing.
                        VisiUtils.showOkDialog(self.getActivity(), e != null ? "Connection error: " + e.getMessage() : json.optString("errmsg"));
                        return;
                    }
                    rs = json.getString("resi");
                }catch (JSONException ex){
                    VisiUtils.showOkDialog(self.getActivity(), "Error loading saldo: " + ex.getMessage());
                    return;
                }

                Intent intent = new Intent(self.getContext(), BluetoothPrinter.class);
                // Three line breaks are appended after the receipt text before it is handed to the
                // printer screen.
                intent.putExtra("resi", rs + "\n\n\n");
                // Started from the fragment itself, unlike the scanner, which is started on the
                // activity.
                startActivity(intent);

            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        self = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false; the fragment manager adds the returned view to the container.
        rootView = inflater.inflate(R.layout.fragment_menu, container, false);

        Button btn = rootView.findViewById(R.id.btnDeposit);

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(self.getContext(), DepositActivity.class);
                startActivity(intent);
            }
        });

        // Places the icon to the left of the button text at its intrinsic size.
        btn.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.argon_icon), null, null, null);

        // The menu is rebuilt from the shared static list each time the view is created.
        buildMenu(VisiUtils.productMenus);

        return rootView;
    }

}
