/*
 * Shows the transaction history for a chosen date range, reprints a receipt from it, and exports
 * the list as a spreadsheet shared through another app. A preset period from the spinner, or the
 * two date buttons followed by the view button, sets startDate and endDate. Either path then calls
 * loadReport, which posts the range to the getlaporan API. A successful reply goes to
 * populateReport, which builds the transactions list behind the RecyclerView. The print button
 * runs exportToExcel, which needs storage permission and a loaded list, has writeExcelFile build
 * an .xls sheet from transactions, and hands the file to an ACTION_SEND intent. transactions,
 * reportStart and reportEnd are written together on the UI thread after each successful load, so
 * the export names the range of the list on screen.
 */
package com.valretor.visi.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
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
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpResponse;

import com.valretor.visi.R;
import com.valretor.visi.adapter.ImageDetailAdapter;
import com.valretor.visi.model.FormData;
import com.valretor.visi.utils.VisiUtils;

import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps a reference to itself in activity so anonymous listeners and request callbacks can pass it
 * as a Context; onCreate sets it before any view or request uses it.
 */
public class HistoryActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    /**
     * Null until the first successful load; each load replaces it with a new list, and the
     * adapter, the export check and writeExcelFile all read it.
     */
    List<FormData> transactions;
    HistoryActivity activity;
    /**
     * Built non-cancelable in onCreate; loadReport shows it and the request callback dismisses it,
     * so it blocks the screen while a request is pending.
     */
    private MaterialDialog loadingDialog;
    Button startDateButton, endDateButton;
    /**
     * The range the date buttons currently show; presets and pickers write it, and loadReport
     * copies it when a request starts.
     */
    Date startDate, endDate;
    // The range of the listed transactions, which the export names.
    Date reportStart, reportEnd;
    /**
     * Captured once when the activity is created and passed to both pickers as their latest
     * allowed date, so picks stay capped at that moment even if the screen stays open into a later
     * day.
     */
    Calendar calendar = Calendar.getInstance();

    /**
     * Wires the list, the period spinner, the two date buttons, the view button and the print
     * button.
     */
    private void initViews(){
        recyclerView = (RecyclerView) findViewById(R.id.all_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);

        List<String> categories = new ArrayList<String>();
        categories.add("Hari Ini");
        categories.add("Kemarin");
        categories.add("Minggu Ini");
        categories.add("Bulan Ini");
        categories.add("Bulan Kemarin");

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, categories);

        Spinner spinner = (Spinner) findViewById(R.id.periode);
        spinner.setAdapter(dataAdapter);
        // The listener writes to startDateButton and endDateButton, which are looked up further
        // down; this works because the spinner delivers selections after initViews returns,
        // including the initial selection of position 0, which loads today's list when the screen
        // opens.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // positions follow the order of the period list above
                    String date="";
                    // Cases 0 and 1 each pick one day and reach the single loadReport call after
                    // the switch; cases 2 to 4 call loadReport with their own range and return;
                    // any other position loads nothing.
                    switch (position) {
                        case 0:
                            date = VisiUtils.getCurrentDate();
                            startDate = new Date();
                            endDate = new Date();
                            startDateButton.setText(VisiUtils.formatShortDate(startDate));
                            endDateButton.setText(VisiUtils.formatShortDate(endDate));
                            break;
                        case 1:
                            Calendar yesterday = Calendar.getInstance();
                            // add, unlike roll, carries into the larger fields, so on the first
                            // day of a year this yields the last day of the previous year.
                            yesterday.add(Calendar.DAY_OF_YEAR, -1);
                            date = VisiUtils.dateFormat.format(yesterday.getTime());
                            startDateButton.setText(VisiUtils.formatShortDate(yesterday.getTime()));
                            endDateButton.setText(VisiUtils.formatShortDate(yesterday.getTime()));
                            startDate = yesterday.getTime();
                            endDate = yesterday.getTime();
                            break;
                        case 2:
                            Calendar thisWeekStart = Calendar.getInstance();
                            Calendar thisWeekEnd = Calendar.getInstance();
                            // Monday is made the first day before DAY_OF_WEEK is set, so setting
                            // Monday and Sunday moves within the Monday-to-Sunday week holding
                            // today; the end then falls on the Sunday after that Monday, which can
                            // lie after today.
                            thisWeekStart.setFirstDayOfWeek(Calendar.MONDAY);
                            thisWeekEnd.setFirstDayOfWeek(Calendar.MONDAY);
                            thisWeekStart.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                            thisWeekEnd.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                            String d1 = VisiUtils.dateFormat.format(thisWeekStart.getTime());
                            String d2 = VisiUtils.dateFormat.format(thisWeekEnd.getTime());
                            startDateButton.setText(VisiUtils.formatShortDate(thisWeekStart.getTime()));
                            endDateButton.setText(VisiUtils.formatShortDate(thisWeekEnd.getTime()));
                            startDate = thisWeekStart.getTime();
                            endDate = thisWeekEnd.getTime();
                            loadReport(d1, d2);
                            return;
                        case 3:
                            Calendar thisMonthStart = Calendar.getInstance();
                            Calendar thisMonthEnd = Calendar.getInstance();
                            thisMonthStart.set(Calendar.DAY_OF_MONTH, 1);
                            // getActualMaximum reads the length of the current month, for example
                            // 30 in a 30-day month or 29 in a leap-year February, so the end lands
                            // on the month's last day.
                            thisMonthEnd.set(Calendar.DAY_OF_MONTH, thisMonthEnd.getActualMaximum(Calendar.DAY_OF_MONTH));
                            d1 = VisiUtils.dateFormat.format(thisMonthStart.getTime());
                            d2 = VisiUtils.dateFormat.format(thisMonthEnd.getTime());
                            startDateButton.setText(VisiUtils.formatShortDate(thisMonthStart.getTime()));
                            endDateButton.setText(VisiUtils.formatShortDate(thisMonthEnd.getTime()));
                            startDate = thisMonthStart.getTime();
                            endDate = thisMonthEnd.getTime();
                            loadReport(d1, d2);
                            return;
                        case 4:
                            Calendar lastMonthStart = Calendar.getInstance();
                            Calendar lastMonthEnd = Calendar.getInstance();
                            // The month is stepped back before the day is set and before
                            // getActualMaximum is read, so the maximum belongs to the previous
                            // month; for example, day 31 stepped back into a 30-day month clamps
                            // to 30, and setting the actual maximum keeps 30.
                            lastMonthStart.add(Calendar.MONTH, -1);
                            lastMonthEnd.add(Calendar.MONTH, -1);
                            lastMonthStart.set(Calendar.DAY_OF_MONTH, 1);
                            lastMonthEnd.set(Calendar.DAY_OF_MONTH, lastMonthEnd.getActualMaximum(Calendar.DAY_OF_MONTH));
                            d1 = VisiUtils.dateFormat.format(lastMonthStart.getTime());
                            d2 = VisiUtils.dateFormat.format(lastMonthEnd.getTime());
                            startDateButton.setText(VisiUtils.formatShortDate(lastMonthStart.getTime()));
                            endDateButton.setText(VisiUtils.formatShortDate(lastMonthEnd.getTime()));
                            startDate = lastMonthStart.getTime();
                            endDate = lastMonthEnd.getTime();
                            loadReport(d1, d2);
                            return;
                        default:
                            return;
                    }
                    loadReport(date, date);
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {

                }
            });

        startDate = new Date();
        endDate = new Date();
        startDateButton = (Button)findViewById(R.id.start_date);
        startDateButton.setText(VisiUtils.formatShortDate(startDate));
        startDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the date last chosen for the start.
                Calendar now = Calendar.getInstance();
                now.setTime(startDate);
                DatePickerDialog dpd = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                        // Only year, month and day are replaced, so picked keeps the current time
                        // of day; monthOfYear uses the same zero-based months as Calendar.MONTH
                        // and is passed through unchanged.
                        Calendar picked = Calendar.getInstance();
                        picked.set(Calendar.YEAR, year);
                        picked.set(Calendar.MONTH, monthOfYear);
                        picked.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        startDate = picked.getTime();
                        startDateButton.setText(VisiUtils.formatShortDate(startDate));
                    }
                }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
                dpd.setThemeDark(false);
                dpd.setAccentColor(getResources().getColor(R.color.colorPrimary));
                dpd.setMaxDate(calendar);
                dpd.show(getFragmentManager(), "Datepickerdialog");
            }
        });

        endDateButton = (Button)findViewById(R.id.end_date);
        endDateButton.setText(VisiUtils.formatShortDate(endDate));
        endDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar now = Calendar.getInstance();
                now.setTime(endDate);
                DatePickerDialog dpd = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                        // Same steps as the start picker, writing endDate and its button instead.
                        Calendar picked = Calendar.getInstance();
                        picked.set(Calendar.YEAR, year);
                        picked.set(Calendar.MONTH, monthOfYear);
                        picked.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        endDate = picked.getTime();
                        endDateButton.setText(VisiUtils.formatShortDate(endDate));
                    }
                }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
                dpd.setThemeDark(false);
                dpd.setAccentColor(getResources().getColor(R.color.colorPrimary));
                dpd.setMaxDate(calendar);
                dpd.show(getFragmentManager(), "Datepickerdialog");
            }
        });

        Button view = (Button)findViewById(R.id.view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Loads the range the buttons show; the spinner keeps its old position and is not
                // consulted.
                String d1 = VisiUtils.dateFormat.format(startDate);
                String d2 = VisiUtils.dateFormat.format(endDate);
                loadReport(d1, d2);
            }
        });

        // The print button is made visible here and starts the export, which stops with a message
        // until a load has filled transactions.
        findViewById(R.id.print).setVisibility(View.VISIBLE);
        findViewById(R.id.print).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exportToExcel();
            }
        });
    }

    private void setupToolbar(){
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("Histori Transaksi");
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
    }

    /**
     * Returns true only when writing to external storage is already allowed, and at once below API
     * level M, which has no runtime permissions. Otherwise it starts a request, showing an
     * explanation first when the system asks for one, and returns false so the caller stops; the
     * user must tap print again after granting.
     */
    private boolean checkStoragePermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.need_permission_storage), permissions);
            } else {
                requestStoragePermission(permissions);
            }
            return false;
        }
    }

    private void requestStoragePermission(String[] permissions) {
        // 40000 is the request code under which the system reports the result.
        ActivityCompat.requestPermissions(activity,
                permissions,
                40000);
    }

    /**
     * Asks for the permission only when the user presses OK; closing the dialog any other way
     * requests nothing.
     */
    private void showPermissionRationale(final String message, final String[] permissions) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
        alertBuilder.setTitle("Permission Needed");
        alertBuilder.setMessage(message);
        alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                requestStoragePermission(permissions);
            }
        });
        AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    /**
     * Permission is checked first, then the list; reportStart and reportEnd are set in the same
     * step that fills transactions, so a loaded list guarantees both dates for the range text.
     */
    public void exportToExcel() {

        if (!checkStoragePermission()) {
            return;
        }

        if (transactions == null || transactions.isEmpty()) {
            VisiUtils.showOkDialog(activity, "Tidak ada transaksi");
            return;
        }

        // The name is the current time as fourteen digits, year through seconds, plus .xls, so
        // exports made in different seconds get different files.
        SimpleDateFormat s = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
        String format = s.format(new Date());
        String filename = format + ".xls";

        String daterange = String.format("%s - %s", VisiUtils.dashDateFormat.format(reportStart), VisiUtils.dashDateFormat.format(reportEnd));

        try {
            // writeExcelFile returns null on an IO failure, while a TrxID or Nominal that is not
            // an int makes Integer.parseInt throw into the catch below.
            File file = writeExcelFile(filename, daterange);

            if (file == null) {
                VisiUtils.showOkDialog(activity, "Error: cannot write to disk");
                return;
            }

            String path = file.getAbsolutePath();

            String mitraid = VisiUtils.getPref(activity, "mitraid");
            Intent emailIntent = new Intent();
            emailIntent.setAction(Intent.ACTION_SEND);
            emailIntent.setType("application/excel");
            Uri fileUri=null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                fileUri = FileProvider.getUriForFile(activity, "com.valretor.visi.provider", new File(path));
            else
                fileUri = Uri.fromFile(new File(path));
            emailIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, String.format("Transaksi %s", mitraid));
            emailIntent.putExtra(Intent.EXTRA_TEXT, "Transaksi " + daterange);
            // No chooser wraps the intent; if no app handles it, startActivity throws
            // ActivityNotFoundException, which the catch shows as a dialog.
            startActivity(emailIntent);
        } catch(Exception ex) {
            VisiUtils.showOkDialog(activity, "Error: " + ex.getMessage());
        }
    }


    /**
     * Sends d1 and d2 as tgl1 and tgl2 to the getlaporan API; the reply replaces the list only
     * when ok is "1".
     */
    void loadReport(String d1, String d2){
        loadingDialog.show();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("tgl1", d1);
        params.put("tgl2", d2);
        // d1 and d2 are always formatted from these two, which the list takes once it loads.
        final Date from = startDate, to = endDate;
        VisiUtils.enqueueApiRequest(activity, "getlaporan", params, new AsyncHttpClient.JSONObjectCallback() {
            @Override
            public void onCompleted(Exception ex, AsyncHttpResponse httpResponse, final JSONObject response) {
                // Dismissed before any branching, so the dialog closes on success, server error,
                // JSON error and network error alike; on a network error the previous list also
                // stays.
                loadingDialog.dismiss();
                if (ex == null) {
                    try {
                        final String ok = response.getString("ok");
                        // "data" is read before "ok" is checked, so a response without "data"
                        // reports a JSON error even when "ok" is not "1". When "ok" is not "1",
                        // "errmsg" is shown and the previous list stays.
                        final JSONArray data = response.getJSONArray("data");
                        if (ok.equals("1")) {
                            // The list and both range fields change together on the UI thread,
                            // where the RecyclerView may be touched.
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    reportStart = from;
                                    reportEnd = to;
                                    populateReport(data);
                                }
                            });

                        } else {
                            VisiUtils.showOkDialog(activity, response.optString("errmsg"));
                        }
                    } catch (JSONException e) {
                        VisiUtils.showOkDialog(activity, "Error loading laporan: " + e.getMessage());
                    }
                } else {
                    VisiUtils.showOkDialog(activity, "Error loading laporan: " + ex.getMessage());
                }
            }
        });
    }

    /**
     * Builds the workbook in memory, then writes it to the VISI folder at the root of external
     * storage. Row 0 holds the title, row 1 the date range, row 2 mitraid and nama from
     * preferences, row 3 the headers, and each transaction a row from row 4. Returns the written
     * file, or null when creating or writing it fails.
     */
    public File writeExcelFile(String filename, String daterange){
        Workbook wb = new HSSFWorkbook();
        // header row style
        CellStyle headerStyle = wb.createCellStyle();
        headerStyle.setFillForegroundColor((short) 13);
        headerStyle.setFillPattern((short) 1);
        // cellStyle is applied only to the title cell in row 0.
        CellStyle cellStyle = wb.createCellStyle();
        HSSFFont font = (HSSFFont)wb.createFont();
        font.setFontName("Arial");
        font.setFontHeight((short)20);
        cellStyle.setFont(font);

        Sheet sheet = wb.createSheet("Transaksi");
        Row rt = sheet.createRow(0);
        Cell cell = rt.createCell(0);
        cell.setCellValue("VISI - History");
        cell.setCellStyle(cellStyle);

        rt = sheet.createRow(1);
        cell = rt.createCell(0);
        cell.setCellValue("Tanggal");
        cell = rt.createCell(1);
        cell.setCellValue(daterange);

        rt = sheet.createRow(2);
        cell = rt.createCell(0);
        cell.setCellValue("Mitra");
        cell = rt.createCell(1);
        String mitraid = VisiUtils.getPref(activity, "mitraid");
        String nama = VisiUtils.getPref(activity, "nama");
        String mitra = String.format(Locale.ENGLISH, "%s - %s", mitraid, nama);
        cell.setCellValue(mitra);

        int irow = 3;
        rt = sheet.createRow(irow);
        String[] columns = {"TrxID", "Tanggal", "Produk", "IDPEL", "Label", "Nama", "Nominal", "SN"};
        for (int i = 0; i < columns.length; i++) {
            String column = columns[i];
            cell = rt.createCell(i);
            cell.setCellValue(column);
            cell.setCellStyle(headerStyle);
            // Width is in 1/256ths of a character, so 4500 is about 17.6 characters.
            sheet.setColumnWidth(i, 4500);
        }
        irow++;

        // Cells follow the header order. TrxID and Nominal are written as numbers, so every code
        // and unit, filled from trxid and nominal in populateReport, must parse as an int, or the
        // whole export fails.
        for (FormData form : transactions) {
            rt = sheet.createRow(irow);
            cell = rt.createCell(0);
            cell.setCellType(0);
            cell.setCellValue(Integer.parseInt(form.code));
            rt.createCell(1).setCellValue(form.group);
            rt.createCell(2).setCellValue(form.name);
            rt.createCell(3).setCellValue(form.address);
            rt.createCell(4).setCellValue(form.label);
            rt.createCell(5).setCellValue(form.email);
            cell = rt.createCell(6);
            cell.setCellType(0);
            cell.setCellValue(Integer.parseInt(form.unit));
            rt.createCell(7).setCellValue(form.format);
            irow++;
        }

        File file = null;
        FileOutputStream fileOut = null;

        try {
            // If the folder still does not exist after mkdirs, opening the stream throws
            // FileNotFoundException, an IOException, and null is returned.
            file = new File(Environment.getExternalStorageDirectory(), "VISI");
            if (!file.exists()) {
                file.mkdirs();
            }
            file = new File(file, filename);

            fileOut = new FileOutputStream(file);
            wb.write(fileOut);
        } catch (IOException e) {
            e.printStackTrace();
            file = null;
        } finally {
            // The stream is flushed and closed whether or not the write succeeded; a failure here
            // is only logged and does not change the returned file.
            if (fileOut != null) {
                try {
                    fileOut.flush();
                    fileOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return file;
    }

    /**
     * Replaces transactions with a new list built from the reply and installs a fresh adapter. A
     * missing key in any entry stops parsing there; the entries before it are still shown, and a
     * toast reports the failure.
     */
    void populateReport(JSONArray data){
        transactions = new ArrayList<FormData>();
        try {
            for (int i = 0; i < data.length(); i++) {
                JSONObject report = data.getJSONObject(i);
                String productcode = report.getString("produk");
                String productlabel = report.getString("nama");
                String productaddress = report.getString("idpel");
                FormData formData = new FormData(productcode, productlabel, productaddress, false);
                // FormData fields are reused for the reply: code holds trxid, label holds label,
                // value holds resi, format holds sn, group holds tanggal, unit holds nominal, and
                // placeholder holds icon. The export and the row click read them under these
                // names.
                formData.code = report.getString("trxid");
                formData.label = report.getString("label");
                formData.value = report.getString("resi");
                formData.format = report.getString("sn");
                // A JSON null comes back from getString as the text "null", so the serial number
                // shows a dash instead.
                if (formData.format.equals("null"))
                    formData.format = "-";
                formData.group = report.getString("tanggal");
                formData.unit = report.getString("nominal");
                formData.placeholder = report.getString("icon");
                transactions.add(formData);
            }
        } catch (JSONException e) {
            Toast.makeText(activity, "Cannot load data", Toast.LENGTH_SHORT).show();
        }

        ImageDetailAdapter adapter = new ImageDetailAdapter(transactions);
        adapter.setClickListener(new ImageDetailAdapter.ClickListener(){
            @Override
            public void onItemClick(View v, FormData item, int position)
            {
                // Tapping a row sends its receipt text to BluetoothPrinter under the extra resi.
                Intent intent = new Intent(activity, BluetoothPrinter.class);
                String productcode = item.name;
                // The CU line carries the time of the reprint, not the time of the transaction.
                String date = VisiUtils.getCurrentDateTime();
                String mitra="";
                // these products print the outlet line under the receipt
                if (productcode.equals("plnpostpaid") || productcode.equals("plnprepaid")
                        || productcode.equals("plnnontaglis") || productcode.equals("pulsapostpaid")) {
                    String mitraid = VisiUtils.getPref(activity, "mitraid");
                    mitra = "LOKET VISI " + mitraid;
                }
                // The text is item.value, four newlines, the CU line, the outlet line (empty for
                // other products), and three more newlines.
                intent.putExtra("resi", item.value + "\n\n\n\nCU: " + date + "\n" + mitra + "\n\n\n");
                activity.startActivity(intent);
            }
        });
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_transaction);
        // Set before initViews, whose listeners and requests pass activity as their Context.
        activity = this;

        // Built before initViews because the spinner's initial selection calls loadReport, which
        // shows this dialog.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.content("Loading...");
        builder.progress(true, 0);
        builder.progressIndeterminateStyle(false);
        builder.cancelable(false);
        loadingDialog = builder.build();

        setupToolbar();
        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the toolbar gets a menu with no items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()){
            // The up arrow closes this screen; any other item only shows its title in a toast.
            case android.R.id.home:
                finish();
                break;

            default:
                Toast.makeText(getApplicationContext(),item.getTitle(), Toast.LENGTH_SHORT).show();
        }
        // The superclass handler still runs after either case.
        return super.onOptionsItemSelected(item);
    }
}
