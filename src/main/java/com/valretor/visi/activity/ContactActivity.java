/*
 * Shows the user's saved contacts in a list, filters it by search, adds, edits or deletes entries
 * through a form dialog, and opens a transfer, payment-request or payment dialog for a tapped
 * contact. onCreate builds the shared loading dialog, the views, the search listener, the spinner
 * options and the item click listener, then calls loadContacts. The server reply reaches
 * populateContacts, which rebuilds the contacts list with a header row at index 0 and attaches a
 * new adapter. saveContact and deleteContact post to the server and, on success, call loadContacts
 * again, so contacts is changed only by a full rebuild from the server's data.
 */
package com.valretor.visi.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpResponse;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.arlib.floatingsearchview.FloatingSearchView;
import com.valretor.visi.R;
import com.valretor.visi.adapter.DualButtonAdapter;
import com.valretor.visi.dialog.PaymentDialog;
import com.valretor.visi.dialog.PaymentQrDialog;
import com.valretor.visi.dialog.TransferDialog;
import com.valretor.visi.model.FormData;
import com.valretor.visi.model.ListRecord;
import com.valretor.visi.utils.VisiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactActivity extends AppCompatActivity {
    /**
     * Holds this activity so the anonymous listeners and the delete listeners can reach it;
     * onCreate sets it before any of them can run.
     */
    ContactActivity context;
    /**
     * One non-cancelable spinner shared by load, save and delete: each request shows it and its
     * callback dismisses it first, whatever the outcome.
     */
    private MaterialDialog loadingDialog;
    private RecyclerView recyclerView;
    /**
     * Contact types listed by the spinner in showContactForm, copied in order from
     * VisiUtils.contactTypes in onCreate.
     */
    String[] optionNames;
    /**
     * The full list as last loaded: a header row with id 0 at index 0, then one row per server
     * entry; search results are filtered copies of it.
     */
    List<FormData> contacts = new ArrayList<>();
    /**
     * Attached to every adapter this activity creates, both for the full list and for each search
     * result.
     */
    DualButtonAdapter.ClickListener itemClickListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_document);
        context = this;

        // Built once and reused by every request; cancelable(false) keeps the user from closing it
        // while a request is in flight.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.content("Loading...");
        builder.progress(true, 0);
        builder.progressIndeterminateStyle(false);
        builder.cancelable(false);
        loadingDialog = builder.build();

        setupToolbar();
        setupRecyclerView();
        // This screen hides the layout's function bar.
        this.findViewById(R.id.funcBar).setVisibility(View.GONE);

        FloatingSearchView searchView = (FloatingSearchView) this.findViewById(R.id.cari);
        searchView.setOnQueryChangeListener(new FloatingSearchView.OnQueryChangeListener() {
            @Override
            public void onSearchTextChanged(String oldQuery, String newQuery) {
                // The old query is not used, so the variable is reused for the normalized new one:
                // " 0812 " becomes "0812".
                oldQuery = newQuery.toLowerCase().trim();
                List<FormData> fd = new ArrayList<>();
                // Before a successful load the list is empty, and so is every search.
                if(oldQuery.isEmpty() || contacts.isEmpty()){
                    fd.addAll(contacts);
                }else{
                    // The header stays first so position 0 still opens the new-contact form. Once
                    // loaded, contacts always holds the header row.
                    fd.add(contacts.get(0));
                    for (FormData contact : contacts) {
                        if(contact.id == 0) continue;
                        // Names match without regard to case, numbers as typed: the query 0812
                        // keeps a contact whose number is 081234567, whatever its name.
                        if(contact.email.toLowerCase().contains(oldQuery) || contact.hint.contains(oldQuery)){
                            fd.add(contact);
                        }
                    }
                }

                // A new adapter is set on each text change instead of updating the old one's data,
                // with the same click listener, so the header at position 0 still opens the form.
                DualButtonAdapter adapter = new DualButtonAdapter(context, fd);
                adapter.setClickListener(itemClickListener);
                recyclerView.setAdapter(adapter);
            }
        });

        // The array length always equals contactTypes.length(), one slot per type in the same
        // order.
        optionNames = new String[VisiUtils.contactTypes.length()];
        for(int i=0;i<VisiUtils.contactTypes.length();i++){
            try {
                optionNames[i] = VisiUtils.contactTypes.getString(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Assigned before loadContacts starts its request, so populateContacts, which runs only
        // after the reply, always has a listener to attach.
        itemClickListener = new DualButtonAdapter.ClickListener(){
            @Override
            public void onItemClick(View view, final FormData fd, int pos) {
                // Position 0 is the header row, whose id is 0, so showContactForm opens an empty
                // New Contact form.
                if(pos == 0){
                    showContactForm(fd);
                }else{
                    String labelText = fd.type;
                    final PopupMenu popup = new PopupMenu(context, view);
                    // The contact's type picks the action: Transfer and Pembayaran have their own
                    // dialogs, and any other type looks for forms that use it as an autocomplete
                    // source.
                    switch(labelText){
                        case "Transfer" :
                            TransferDialog transferDialog = new TransferDialog(context,"Transfer Saldo");
                            transferDialog.prefillNumber = fd.hint;
                            if (transferDialog.getWindow() != null) {
                                // A transparent window background lets only the dialog's own
                                // layout show; every dialog opened from this listener does the
                                // same.
                                transferDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                            }
                            transferDialog.show();
                            break;
                        case "Pembayaran" :
                            PaymentQrDialog paymentQrDialog = new PaymentQrDialog(context,"Request Pembayaran");
                            // For this type the number field is passed as the initial amount and
                            // the name as the note.
                            paymentQrDialog.initialAmount = fd.hint;
                            paymentQrDialog.initialNote = fd.email;
                            if (paymentQrDialog.getWindow() != null) {
                                paymentQrDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                            }
                            paymentQrDialog.show();
                            break;
                        default:
                            // Offer every form that has an autocomplete input sourced from this contact type
                            int i=1;

                            List<ListRecord> matchingForms = new ArrayList<>();
                            for (ListRecord record : VisiUtils.items) {
                                org.json.JSONArray formFields = record.forms;
                                boolean found = false;
                                for (int j=0;j<formFields.length();j++){
                                    try {
                                        JSONObject fieldJson = formFields.getJSONObject(j);
                                        // A field missing jenis, format or acsource throws
                                        // JSONException, which is logged before the scan moves on
                                        // to the next field of the same form.
                                        if(fieldJson.getString("jenis").equals("input") &&
                                                fieldJson.getString("format").equals("ac") &&
                                                fieldJson.getString("acsource").equals(labelText)
                                        ){
                                            // Menu id and order are both i, starting at 1, and the
                                            // inner loop stops at the first matching field, so
                                            // each form appears at most once; if forms one and
                                            // three of three match, they get ids 1 and 2.
                                            popup.getMenu().add(Menu.NONE,i,i,record.subtitle);
                                            found = true;
                                            break;
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if(found){
                                    matchingForms.add(record);
                                    // i only advances for forms that were added, which keeps menu
                                    // ids aligned with matchingForms.
                                    i++;
                                }
                            }

                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    if(item.getItemId() == 0){
                                        showContactForm(fd);
                                    }else{
                                        // Menu ids start at 1, so id 2 maps to matchingForms index
                                        // 1.
                                        ListRecord form = matchingForms.get((item.getItemId()-1));
                                        PaymentDialog paymentDialog = new PaymentDialog(context,form.subtitle,form.description);
                                        paymentDialog.initialInput = fd.hint;
                                        if (paymentDialog.getWindow() != null) {
                                            paymentDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                                        }
                                        paymentDialog.show();
                                    }
                                    return true;
                                }
                            });

                            // One match opens its form directly, several show the menu, and none
                            // does nothing, so a contact whose type no form uses gets no action.
                            if(matchingForms.size() == 1){
                                ListRecord form=matchingForms.get(0);
                                PaymentDialog paymentDialog = new PaymentDialog(context,form.subtitle,form.description);
                                paymentDialog.initialInput = fd.hint;
                                if (paymentDialog.getWindow() != null) {
                                    paymentDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                                }
                                paymentDialog.show();
                            }
                            else if(matchingForms.size() > 1) popup.show();
                    }
        
                }
            }
        };

        loadContacts();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.visi_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Home closes the screen, add_new opens the form with id 0 just as tapping the header
        // does, btn_filter toggles the search bar, and any other item only shows its title.
        if(item.getItemId() == android.R.id.home) finish();
        else if(item.getItemId() == R.id.add_new){
            FormData fd = new FormData();
            fd.id = 0;
            showContactForm(fd);
        }else if(item.getItemId() == R.id.btn_filter){
            this.findViewById(R.id.cari).setVisibility(this.findViewById(R.id.cari).getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
        }else{
            Toast.makeText(getApplicationContext(), item.getTitle(), Toast.LENGTH_SHORT).show();
        }
        // The result of super is returned for every item, including those handled above.
        return super.onOptionsItemSelected(item);
    }

    private void setupToolbar(){
        Toolbar toolbar = this.findViewById(R.id.g_toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
        // The action bar is read only after setSupportActionBar installs the toolbar, so the title
        // and up button apply to that toolbar.
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("Kontak Tersimpan");
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
    }

    private void setupRecyclerView() {
        recyclerView = this.findViewById(R.id.list_document);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
    }

    /**
     * Opens the add or edit dialog: an id above 0 means an existing contact, anything else a new
     * one. The dialog is built and its custom view filled in before it is shown.
     */
    public void showContactForm(final FormData formData){
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.title((formData.id > 0 ? "Edit Contact" : "New Contact"));
        builder.customView(R.layout.dialog_simpan_kontak, true);
        builder.positiveText("Simpan");
        builder.negativeText("Batal");
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                View view = dialog.getCustomView();
                if(view == null) return;

                AppCompatEditText lblText = view.findViewById(R.id.lblText);
                AppCompatEditText lblSub = view.findViewById(R.id.lblSub);
                Spinner lblType = view.findViewById(R.id.lblType);

                String nama = lblText.getText().toString().trim();
                String nomor = lblSub.getText().toString().trim();
                String jenis = lblType.getSelectedItem().toString().trim();

                // Both name and number must be non-empty after trimming; the type always comes
                // from the spinner.
                if(nama.isEmpty() || nomor.isEmpty()){
                    VisiUtils.showOkDialog(context,"Data tidak lengkap");
                }else{
                    // The id is passed through unchanged, so a form opened for a new contact sends
                    // 0.
                    saveContact(formData.id, nama,nomor,jenis);
                }
            }
        });

        // Only existing contacts get a delete button, and it asks for confirmation through
        // DeleteConfirmListener before deleteContact runs.
        if(formData.id > 0) {
            builder.neutralText("Hapus");
            builder.onNeutral(new DeleteConfirmListener(this,formData));
        }

        MaterialDialog dialog = builder.build();
        View formView = dialog.getCustomView();

        // Without a custom view there is nothing to fill in, so the dialog is not shown.
        if(formView == null) return;
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_spinner_dropdown_item,optionNames);
        AppCompatSpinner lblType = formView.findViewById(R.id.lblType);
        lblType.setAdapter(adapter);

        if(formData.id > 0){
            AppCompatEditText lblText = formView.findViewById(R.id.lblText);
            AppCompatEditText lblSub = formView.findViewById(R.id.lblSub);

            lblText.setText(formData.email);
            lblSub.setText(formData.hint);

            // Finds the saved type's position; if no option matches, idx ends at
            // optionNames.length and the spinner keeps its default first entry. With options {A,
            // B} and type B, idx is 1.
            int idx=0;
            for(String optName : optionNames){
                if(optName.equals(formData.type)){
                    break;
                }
                idx++;
            }
            if(idx < optionNames.length) lblType.setSelection(idx);
        }

        dialog.show();
    }

    /**
     * Sends the contact to the savecontact action with the id as a decimal string and shows the
     * server's message; when ok is 1 the whole list is fetched again.
     */
    public void saveContact(int id, String nama, String nomor, String jenis){
        loadingDialog.show();
        HashMap<String, String> arg = new HashMap<String, String>();
        arg.put("id",""+id);
        arg.put("nama", nama);
        arg.put("nomor", nomor);
        arg.put("jenis", jenis);

        AsyncHttpClient.JSONObjectCallback cb = new AsyncHttpClient.JSONObjectCallback() {
            @Override
            public void onCompleted(Exception ex, AsyncHttpResponse response, JSONObject result) {
                loadingDialog.dismiss();

                if(ex != null){
                    // An exception without a message falls back to a fixed text.
                    String errorMessage = ex.getMessage() == null ? "Error connecting" : ex.getMessage();
                    VisiUtils.showOkDialog(context,errorMessage);
                }else{
                    try {
                        // A missing ok, okmsg or errmsg key lands in the catch and is reported as
                        // an invalid response.
                        String ok = result.getString("ok");
                        if(ok.equals("1")){
                            String msg = result.getString("okmsg");
                            VisiUtils.showOkDialog(context,msg);
                            // The reload is posted with runOnUiThread so it runs on the main
                            // thread, whichever thread delivers this callback.
                            context.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadContacts();
                                }
                            });
                        }else{
                            ok = result.getString("errmsg");
                            VisiUtils.showOkDialog(context,ok);
                        }
                    } catch (JSONException e) {
                        VisiUtils.showOkDialog(context,"Invalid server response");
                    }
                }
            }
        };

        VisiUtils.enqueueApiRequest(context,"savecontact",arg,cb);
    }

    /**
     * Same request and reply handling as saveContact, sending only the id to delcontact; success
     * reloads the list, so the deleted row disappears only after the server confirms.
     */
    public void deleteContact(int id){
        loadingDialog.show();
        HashMap<String, String> arg = new HashMap<String, String>();
        arg.put("id",""+id);

        AsyncHttpClient.JSONObjectCallback cb = new AsyncHttpClient.JSONObjectCallback() {
            @Override
            public void onCompleted(Exception ex, AsyncHttpResponse response, JSONObject result) {
                loadingDialog.dismiss();

                if(ex != null){
                    String errorMessage = ex.getMessage() == null ? "Error connecting" : ex.getMessage();
                    VisiUtils.showOkDialog(context,errorMessage);
                }else{
                    try {
                        String ok = result.getString("ok");
                        if(ok.equals("1")){
                            String msg = result.getString("okmsg");
                            VisiUtils.showOkDialog(context,msg);
                            context.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadContacts();
                                }
                            });
                        }else{
                            ok = result.getString("errmsg");
                            VisiUtils.showOkDialog(context,ok);
                        }
                    } catch (JSONException e) {
                        VisiUtils.showOkDialog(context,"Invalid server response");
                    }
                }
            }
        };

        VisiUtils.enqueueApiRequest(context,"delcontact",arg,cb);
    }

    /**
     * Fetches all contacts from getcontact with no arguments and hands the data array to
     * populateContacts on the main thread.
     */
    void loadContacts(){
        loadingDialog.show();

        AsyncHttpClient.JSONObjectCallback cb = new AsyncHttpClient.JSONObjectCallback() {
            @Override
            public void onCompleted(Exception ex, AsyncHttpResponse response, JSONObject result) {
                loadingDialog.dismiss();

                if(ex != null) {
                    VisiUtils.showOkDialog(context, "Error loading laporan: " + ex.getMessage());
                }else{
                    try {
                        final String ok = result.getString("ok");
                        // data is read before ok is checked, so a reply without it reports an
                        // error; a reply whose ok is not 1 shows nothing and leaves the current
                        // list as it was.
                        final org.json.JSONArray data = result.getJSONArray("data");
                        if(ok.equals("1")){
                            context.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    populateContacts(data);
                                }
                            });
                        }
                    } catch (JSONException e) {
                        VisiUtils.showOkDialog(context, "Error loading laporan: " + e.getMessage());
                    }
                }
            }
        };

        VisiUtils.requestApi(context,"getcontact",cb);
    }

    /**
     * Rebuilds contacts in place from the server array and replaces the adapter; the raw array is
     * also kept in VisiUtils.savedContacts.
     */
    void populateContacts(org.json.JSONArray data){
        contacts.clear();

        // Header row of the list
        FormData headerRow = new FormData(true);
        // The header uses the contact fields for column titles, and its id of 0 is what the search
        // filter skips.
        headerRow.email = "Nama";
        headerRow.hint = "& Nomor";
        headerRow.type = "Jenis";
        headerRow.id = 0;
        contacts.add(headerRow);

        VisiUtils.savedContacts = data;

        try {
            // Parsing stops at the first bad entry: rows read before it stay and later ones are
            // dropped. With five entries and the third missing jenis, the list holds the header
            // and two contacts.
            for (int i=0;i<data.length();i++){
                org.json.JSONObject obj = data.getJSONObject(i);
                FormData fd = new FormData(false);
                // Server fields map onto FormData as nama to email, nomor to hint and jenis to
                // type.
                fd.email = obj.getString("nama");
                fd.hint = obj.getString("nomor");
                fd.type = obj.getString("jenis");
                fd.id = obj.getInt("id");
                contacts.add(fd);
            }
        } catch (JSONException e) {
            Toast.makeText(this, "Cannot load data", Toast.LENGTH_SHORT).show();
        }

        // The adapter is set even after a parse error, so it shows whatever rows were read.
        DualButtonAdapter adapter = new DualButtonAdapter(this, contacts);
        adapter.setClickListener(itemClickListener);
        recyclerView.setAdapter(adapter);
    }
}
