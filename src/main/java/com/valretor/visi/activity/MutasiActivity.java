/*
 * Shows a statement of account movements for a chosen date range as a list. A spinner offers five
 * preset periods. Picking one sets the shared startDate and endDate fields, updates both date
 * buttons and calls loadMutasi at once. The two date buttons only change those fields, and the
 * refresh button sends whatever range they hold. loadMutasi sends the range as a "getmutasi"
 * request through VisiUtils behind a blocking loading dialog. On a successful reply, showMutasi
 * turns the returned array into header, opening balance, per-entry and closing balance rows for
 * the RecyclerView. onCreate must build loadingDialog and set activity before initViews, because
 * the spinner's first selection can start a load.
 */
package com.valretor.visi.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.valretor.visi.R;
import com.valretor.visi.adapter.PlainListAdapter;
import com.valretor.visi.model.FormData;
import com.valretor.visi.utils.VisiUtils;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MutasiActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    Button startButton, endButton;
    private MaterialDialog loadingDialog;
    MutasiActivity activity;
    /**
     * Captured once when the activity is built and used as the latest date both pickers allow. It
     * is not refreshed later, so it stays at the creation time.
     */
    Calendar calendar = Calendar.getInstance();

    private void initViews(){
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);

        // The position of each label is what the listener's switch keys on. Position 0 is the
        // current day, 1 the day before, 2 the current Monday-to-Sunday week, 3 the current month
        // and 4 the previous month, so reordering this list changes which range each label loads.
        List<String> categories = new ArrayList<>();
        categories.add("Hari Ini");
        categories.add("Kemarin");
        categories.add("Minggu Ini");
        categories.add("Bulan Ini");
        categories.add("Bulan Kemarin");

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, categories);
        Spinner spinner = (Spinner) findViewById(R.id.spinner_periode);
        spinner.setAdapter(dataAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each case fills the two request strings and also syncs startDate, endDate and
                // the button labels, so a later refresh reuses the same range.
                String startDateString = "";
                String endDateString = "";
                Calendar startCal, endCal;
                switch (position) {
                    case 0:
                        // Case 0 takes its string from VisiUtils.getCurrentDate instead of
                        // formatting a Date, and reuses that one string for both ends.
                        startDateString = VisiUtils.getCurrentDate();
                        endDateString = startDateString;
                        startDate = new Date();
                        endDate = new Date();
                        startButton.setText(VisiUtils.formatShortDate(startDate));
                        endButton.setText(VisiUtils.formatShortDate(endDate));
                        break;
                    case 1:
                        startCal = Calendar.getInstance();
                        // Subtracting one DAY_OF_YEAR rolls across month and year borders. For
                        // example, 1 March becomes the last day of February and 1 January becomes
                        // 31 December of the year before.
                        startCal.add(Calendar.DAY_OF_YEAR, -1);
                        startDateString = VisiUtils.dateFormat.format(startCal.getTime());
                        endDateString = startDateString;
                        startButton.setText(VisiUtils.formatShortDate(startCal.getTime()));
                        endButton.setText(VisiUtils.formatShortDate(startCal.getTime()));
                        startDate = startCal.getTime();
                        endDate = startCal.getTime();
                        break;
                    case 2:
                        startCal = Calendar.getInstance();
                        endCal = Calendar.getInstance();
                        // Monday is made the first day of the week on both calendars before
                        // DAY_OF_WEEK is set, so DAY_OF_WEEK is resolved within a Monday-to-Sunday
                        // week. For example, on Wednesday the 10th the range becomes Monday the
                        // 8th to Sunday the 14th.
                        startCal.setFirstDayOfWeek(Calendar.MONDAY);
                        endCal.setFirstDayOfWeek(Calendar.MONDAY);
                        startCal.set(Calendar.DAY_OF_WEEK,Calendar.MONDAY);
                        endCal.set(Calendar.DAY_OF_WEEK,Calendar.SUNDAY);
                        startDateString = VisiUtils.dateFormat.format(startCal.getTime());
                        endDateString = VisiUtils.dateFormat.format(endCal.getTime());
                        startButton.setText(VisiUtils.formatShortDate(startCal.getTime()));
                        endButton.setText(VisiUtils.formatShortDate(endCal.getTime()));
                        startDate = startCal.getTime();
                        endDate = endCal.getTime();
                        break;
                    case 3:
                        startCal = Calendar.getInstance();
                        endCal = Calendar.getInstance();
                        startCal.set(Calendar.DAY_OF_MONTH, 1);
                        // getActualMaximum gives the real length of the current month, for example
                        // 31 for January and 28 or 29 for February.
                        endCal.set(Calendar.DAY_OF_MONTH, endCal.getActualMaximum(Calendar.DAY_OF_MONTH));
                        startDateString = VisiUtils.dateFormat.format(startCal.getTime());
                        endDateString = VisiUtils.dateFormat.format(endCal.getTime());
                        startButton.setText(VisiUtils.formatShortDate(startCal.getTime()));
                        endButton.setText(VisiUtils.formatShortDate(endCal.getTime()));
                        startDate = startCal.getTime();
                        endDate = endCal.getTime();
                        break;
                    case 4:
                        startCal = Calendar.getInstance();
                        endCal = Calendar.getInstance();
                        // Both calendars step back one month before the day is set, so
                        // getActualMaximum measures the previous month. On 31 March, adding -1
                        // month clamps to 28 or 29 February, and the range then becomes 1 February
                        // to the last day of February.
                        startCal.add(Calendar.MONTH, -1);
                        endCal.add(Calendar.MONTH, -1);
                        startCal.set(Calendar.DAY_OF_MONTH, 1);
                        endCal.set(Calendar.DAY_OF_MONTH, endCal.getActualMaximum(Calendar.DAY_OF_MONTH));
                        startDateString = VisiUtils.dateFormat.format(startCal.getTime());
                        endDateString = VisiUtils.dateFormat.format(endCal.getTime());
                        startButton.setText(VisiUtils.formatShortDate(startCal.getTime()));
                        endButton.setText(VisiUtils.formatShortDate(endCal.getTime()));
                        startDate = startCal.getTime();
                        endDate = endCal.getTime();
                        break;
                    // Any other position leaves the range and buttons untouched and skips the
                    // load.
                    default:
                        return;
                }
                // Only a listed case reaches this call, so a new spinner entry needs its own case
                // before it fetches anything.
                loadMutasi(startDateString, endDateString);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Both ends start at now, so the buttons show today's date before the spinner fires and
        // each picker opens on a valid date.
        startDate = new Date();
        endDate = new Date();

        startButton = (Button) findViewById(R.id.mutasi_start_date);
        startButton.setText(VisiUtils.formatShortDate(startDate));
        startButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The picker opens on the current startDate. Calendar months are zero based, and
                // the same zero-based month comes back in onDateSet.
                Calendar c = Calendar.getInstance();
                c.setTime(startDate);
                int mYear = c.get(Calendar.YEAR);
                int mMonth = c.get(Calendar.MONTH);
                int mDay = c.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePickerDialog view, int selectedYear, int selectedMonth, int selectedDay) {
                                // Only year, month and day are replaced, so the time of day stays
                                // at the moment of picking.
                                Calendar cal = Calendar.getInstance();
                                cal.set(Calendar.YEAR, selectedYear);
                                cal.set(Calendar.MONTH, selectedMonth);
                                cal.set(Calendar.DAY_OF_MONTH, selectedDay);
                                // Picking a date only updates the field and its label. The list
                                // reloads only when refresh is pressed.
                                startDate = cal.getTime();
                                startButton.setText(VisiUtils.formatShortDate(startDate));
                            }
                        }, mYear, mMonth, mDay);
                datePickerDialog.setThemeDark(false);
                datePickerDialog.setAccentColor(getResources().getColor(R.color.colorPrimary));
                // Dates after the creation-time calendar cannot be picked.
                datePickerDialog.setMaxDate(calendar);
                datePickerDialog.show(getFragmentManager(), "Datepickerdialog");
            }
        });

        // Mirrors the start button but reads and writes endDate. The two pickers do not constrain
        // each other.
        endButton = (Button) findViewById(R.id.mutasi_end_date);
        endButton.setText(VisiUtils.formatShortDate(endDate));
        endButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Calendar c = Calendar.getInstance();
                c.setTime(endDate);
                int mYear = c.get(Calendar.YEAR);
                int mMonth = c.get(Calendar.MONTH);
                int mDay = c.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePickerDialog view, int selectedYear, int selectedMonth, int selectedDay) {
                                Calendar cal = Calendar.getInstance();
                                cal.set(Calendar.YEAR, selectedYear);
                                cal.set(Calendar.MONTH, selectedMonth);
                                cal.set(Calendar.DAY_OF_MONTH, selectedDay);
                                endDate = cal.getTime();
                                endButton.setText(VisiUtils.formatShortDate(endDate));
                            }
                        }, mYear, mMonth, mDay);
                datePickerDialog.setThemeDark(false);
                datePickerDialog.setAccentColor(getResources().getColor(R.color.colorPrimary));
                datePickerDialog.setMaxDate(calendar);
                datePickerDialog.show(getFragmentManager(), "Datepickerdialog");
            }
        });

        Button refreshButton = (Button) findViewById(R.id.btn_refresh);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refresh formats whatever the two fields hold, whether they came from a preset or
                // from the pickers.
                String startDateString = VisiUtils.dateFormat.format(startDate);
                String endDateString = VisiUtils.dateFormat.format(endDate);
                loadMutasi(startDateString, endDateString);
            }
        });
    }

    /**
     * Installs the layout's toolbar as the action bar with a back icon and up navigation.
     * onOptionsItemSelected handles the resulting android.R.id.home press.
     */
    private void setupToolbar(){
        // Custom Toolbar code
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_menu_back);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("Mutasi Transaksi");
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

    }

    /**
     * Sends the range as the tgl1 and tgl2 parameters. The loading dialog is shown before the
     * request and dismissed first in the callback, whatever the outcome.
     */
    void loadMutasi(String startDateString, String endDateString){
        loadingDialog.show();
        HashMap<String, String> params = new HashMap<>();
        params.put("tgl1", startDateString);
        params.put("tgl2", endDateString);
        VisiUtils.enqueueApiRequest(activity, "getmutasi", params, new AsyncHttpClient.JSONObjectCallback() {
            @Override
            public void onCompleted(Exception error, AsyncHttpResponse result, JSONObject data) {
                loadingDialog.dismiss();
                if (error == null) {
                    try {
                        // A reply without an ok string or a data array raises JSONException, which
                        // ends in the error dialog.
                        final String ok = data.getString("ok");
                        final JSONArray mutasi = data.getJSONArray("data");
                        // Any ok value other than "1" leaves the current list as it is, with no
                        // message.
                        if (ok.equals("1")) {
                            // showMutasi replaces the RecyclerView adapter, so it is posted to the
                            // UI thread.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showMutasi(mutasi);
                                }
                            });
                        }
                    } catch (JSONException e) {
                        VisiUtils.showOkDialog(activity, "Error loading laporan: " + e.getMessage());
                    }
                } else {
                    VisiUtils.showOkDialog(activity, "Error loading laporan: " + error.getMessage());
                }
            }
        });
    }

    /**
     * Builds the rows for PlainListAdapter, putting the date in FormData.name, the amount in
     * FormData.email and the description in the third constructor argument. For n entries the list
     * has n + 3 rows: a header, the opening balance from the first entry's awal, one row per
     * entry, and the closing balance from the last entry's akhir.
     */
    void showMutasi(JSONArray mutasi) {
        List<FormData> dataSet = new ArrayList<>();
        try {
            // An empty array shows a message and returns before the adapter is replaced, so the
            // previous list stays on screen.
            if (mutasi.length() == 0) {
                VisiUtils.showOkDialog(activity, "Tidak ada mutasi di tanggal terpilih");
                return;
            }
            FormData data = new FormData("", "", "Keterangan", true);
            data.name = "Tanggal";
            data.email = "Jumlah";
            dataSet.add(data);

            data = new FormData("", "", "Saldo Awal", false);
            data.name = "";
            data.email = VisiUtils.formatNumberString(mutasi.getJSONObject(0).getString("awal"));
            dataSet.add(data);
            for (int i = 0; i < mutasi.length(); i++) {
                JSONObject o = mutasi.getJSONObject(i);
                data = new FormData("", "", o.getString("desk"), false);
                // Entries whose dk is "kredit" get a plus sign, and every other value gets a
                // minus. For example, jml "50000" with dk "debit" becomes a minus followed by the
                // formatted number.
                String sign = o.getString("dk").equals("kredit") ? "+" : "-";
                data.name = o.getString("tanggal");
                data.email = sign + VisiUtils.formatNumberString(o.getString("jml"));
                dataSet.add(data);
            }
            data = new FormData("", "", "Saldo Akhir", false);
            data.name = "";
            data.email = VisiUtils.formatNumberString(mutasi.getJSONObject(mutasi.length() - 1).getString("akhir"));
            dataSet.add(data);
        } catch (JSONException e) {
            // On a parse error, the rows built so far are still set on the list after the toast.
            Toast.makeText(activity, "Cannot load data", Toast.LENGTH_SHORT).show();
        }

        // Each load builds a new adapter instead of updating the old one.
        PlainListAdapter mAdapter = new PlainListAdapter(dataSet);
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * Shared by the spinner, both pickers and refresh. initViews sets them before any click can
     * read them.
     */
    Date startDate, endDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mutasi);
        // The listeners and request callbacks use activity as their context, so it must be set
        // before initViews.
        activity = this;

        // The loading dialog cannot be cancelled, so it blocks the screen until the request
        // callback dismisses it.
        MaterialDialog.Builder loadingDialogBuilder = new MaterialDialog.Builder(this);
        loadingDialogBuilder.content("Loading...");
        loadingDialogBuilder.progress(true, 0);
        loadingDialogBuilder.progressIndeterminateStyle(false);
        loadingDialogBuilder.cancelable(false);
        loadingDialog = loadingDialogBuilder.build();

        setupToolbar();
        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with nothing inflated keeps the options menu enabled but empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if(id == android.R.id.home){
            // The toolbar's home arrow closes the screen, and any other item only toasts its
            // title.
            finish();
        }
        else {
            Toast.makeText(getApplicationContext(), item.getTitle(), Toast.LENGTH_SHORT).show();
        }

        return super.onOptionsItemSelected(item);
    }

}
