/*
 * Walks the report screens reached from MainActivity's drawer against the test server: transaction
 * history with reprint and spreadsheet export, mutasi with its running balances, the price list
 * tabs and the product status list. open launches MainActivity, waits until its tabs are visible,
 * finds the drawer entry by its text with the recursive tap helper and returns the next activity.
 * Most checks read a list through AppHost.texts after waiting for the server request that filled
 * it. select and the date pickers change what the screen asks for next. YESTERDAY is fixed once
 * when the class loads and is compared with the dates the app sends.
 */
package com.valretor.visi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valretor.visi.activity.ActivityHarga;
import com.valretor.visi.activity.ActivityStatus;
import com.valretor.visi.activity.BluetoothPrinter;
import com.valretor.visi.activity.HistoryActivity;
import com.valretor.visi.activity.MainActivity;
import com.valretor.visi.activity.MutasiActivity;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

/** Transaction history, mutasi, price lists and product status. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    /**
     * ISO yyyy-MM-dd form, as LocalDate.toString gives it, which matches the tgl1 and tgl2 values
     * in the requests.
     */
    static final String YESTERDAY = LocalDate.now().minusDays(1).toString();

    @Before
    public void setUp() throws Exception {
        AppHost.startServer();
        AppHost.signIn();
    }

    @After
    public void tearDown() {
        AppHost.stopServer();
    }

    @Test
    public void historyOfYesterdayReprintsAndExports() throws Exception {
        // Storage is granted up front so that the later export goes straight to sharing.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity history = open("Histori Transaksi", HistoryActivity.class);
        loaded("getlaporan");
        RecyclerView list = history.findViewById(R.id.all_list);
        // Periode position 1 selects yesterday alone: both tgl1 and tgl2 must equal yesterday, and
        // the list shows its one transaction.
        select(history, R.id.periode, 1);
        assertTrue(AppHost.waitFor(() -> list.getChildCount() == 1, 10000));
        assertEquals(YESTERDAY, AppHost.server.lastRequest("getlaporan").get("tgl1"));
        assertEquals(YESTERDAY, AppHost.server.lastRequest("getlaporan").get("tgl2"));
        List<String> row = AppHost.texts(list);
        assertTrue(row.toString(), row.containsAll(Arrays.asList("Pelanggan 123456789012", "123456789012", "PLN Prabayar", "Rp 22.500")));

        // Tapping the row reprints it: BluetoothPrinter receives the receipt text, which starts
        // with the PLN header and ID line and ends with the outlet line and three newlines.
        list.getChildAt(0).performClick();
        Intent printer = shadowOf(history).getNextStartedActivity();
        assertEquals(BluetoothPrinter.class.getName(), printer.getComponent().getClassName());
        String resi = printer.getStringExtra("resi");
        assertTrue(resi, resi.startsWith("STRUK PLN PRABAYAR\nIDPEL  : 123456789012\n"));
        assertTrue(resi, resi.contains("\n\n\n\nCU: ") && resi.endsWith("\nLOKET VISI M0001\n\n\n"));

        // A start date picked but not yet viewed does not rename the listed range.
        history.findViewById(R.id.start_date).performClick();
        AppHost.settle(100);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        LocalDate from = LocalDate.now().minusDays(3);
        // The picker takes a zero-based month, hence getMonthValue() - 1.
        picker.updateDate(from.getYear(), from.getMonthValue() - 1, from.getDayOfMonth());
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle(50);
        // The export still covers yesterday, because the newly picked start date was never applied
        // to the list.
        history.findViewById(R.id.print).performClick();
        Intent share = shadowOf(history).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("application/excel", share.getType());
        assertEquals("Transaksi M0001", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // Rearranges yesterday's yyyy-MM-dd into dd-MM-yyyy: characters 8 onward are the day, 5 to
        // 7 the month and 0 to 4 the year.
        String day = YESTERDAY.substring(8) + "-" + YESTERDAY.substring(5, 7) + "-" + YESTERDAY.substring(0, 4);
        assertEquals("Transaksi " + day + " - " + day, share.getStringExtra(Intent.EXTRA_TEXT));

        Uri file = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The exported file is read back through the content resolver and parsed with Apache POI
        // as an HSSF (.xls) workbook.
        try (InputStream in = AppHost.app().getContentResolver().openInputStream(file)) {
            Sheet sheet = new HSSFWorkbook(in).getSheet("Transaksi");
            assertEquals("VISI - History", sheet.getRow(0).getCell(0).getStringCellValue());
            assertEquals("M0001 - Demo Loket", sheet.getRow(2).getCell(1).getStringCellValue());
            assertEquals("TrxID", sheet.getRow(3).getCell(0).getStringCellValue());
            Row trx = sheet.getRow(4);
            // Row 4 holds the one transaction under the header in row 3; its TrxID is a numeric
            // cell, so the server's string id is parsed to a double and compared with tolerance 0.
            assertEquals(Double.parseDouble((String) AppHost.server.transactions.get(0).get("trxid")), trx.getCell(0).getNumericCellValue(), 0);
            assertEquals("plnprepaid", trx.getCell(2).getStringCellValue());
            assertEquals("123456789012", trx.getCell(3).getStringCellValue());
            assertEquals(22500, trx.getCell(6).getNumericCellValue(), 0);
            assertEquals("1234-5678-9012-3456-7890", trx.getCell(7).getStringCellValue());
            // An absent row 5 means exactly one transaction was exported.
            assertNull(sheet.getRow(5));
        }
    }

    @Test
    public void exportNeedsPermissionAndRows() throws Exception {
        Activity history = open("Histori Transaksi", HistoryActivity.class);
        loaded("getlaporan");
        // The default period lists no rows here.
        assertEquals(0, ((RecyclerView) history.findViewById(R.id.all_list)).getChildCount());

        history.findViewById(R.id.print).performClick();
        // Without the storage grant, print asks for WRITE_EXTERNAL_STORAGE and shows no alert; the
        // started activity is then read off so that the null check below sees only the second
        // click.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(history).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(AppHost.alert());
        shadowOf(history).getNextStartedActivity();

        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        history.findViewById(R.id.print).performClick();
        // With the grant but no rows, the export stops at the no-transactions alert and shares
        // nothing.
        AppHost.answer("Tidak ada transaksi", AlertDialog.BUTTON_POSITIVE);
        assertNull(shadowOf(history).getNextStartedActivity());
    }

    @Test
    public void mutasiShowsBalancesAndSignedAmounts() throws Exception {
        Activity mutasi = open("Mutasi Transaksi", MutasiActivity.class);
        // Opening mutasi on its default dates first shows the empty alert, which must be
        // dismissed.
        AppHost.answer("Tidak ada mutasi di tanggal terpilih", AlertDialog.BUTTON_POSITIVE);

        mutasi.findViewById(R.id.mutasi_start_date).performClick();
        AppHost.settle(100);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        LocalDate from = LocalDate.now().minusDays(2);
        picker.updateDate(from.getYear(), from.getMonthValue() - 1, from.getDayOfMonth());
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle(50);
        // The start date field shows dd/MM/yyyy, while the request below sends the ISO form.
        assertEquals(from.format(java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy")), text(mutasi, R.id.mutasi_start_date));
        mutasi.findViewById(R.id.btn_refresh).performClick();

        RecyclerView list = mutasi.findViewById(R.id.recycler_view);
        // Five rows appear, and rows 1 to 4 are the opening balance, the deposit, the PLN purchase
        // and the closing balance: 422.500 + 100.000 - 22.500 = 500.000, shown with dot thousands
        // separators and signed amounts.
        assertTrue(AppHost.waitFor(() -> list.getChildCount() == 5, 10000));
        assertEquals(from.toString(), AppHost.server.lastRequest("getmutasi").get("tgl1"));
        assertEquals(LocalDate.now().toString(), AppHost.server.lastRequest("getmutasi").get("tgl2"));
        assertEquals(Arrays.asList("Saldo Awal", "422.500"), AppHost.texts(list.getChildAt(1)));
        assertTrue(AppHost.texts(list.getChildAt(2)).containsAll(Arrays.asList("Deposit DEP1008", "+100.000")));
        assertTrue(AppHost.texts(list.getChildAt(3)).containsAll(Arrays.asList("PLN Prabayar 123456789012", "-22.500")));
        assertEquals(Arrays.asList("Saldo Akhir", "500.000"), AppHost.texts(list.getChildAt(4)));
    }

    @Test
    public void priceListTabsAndSpinnersShowTheirRows() throws Exception {
        ActivityHarga harga = open("Daftar Harga", ActivityHarga.class);
        // Four tabs are expected; page taps one tab and waits for its rows.
        assertEquals(Arrays.asList("Harga Pulsa", "Harga Data", "Harga PPOB", "Profit PPOB"), AppHost.texts(harga.tabLayout));
        assertTrue(page(harga, "Harga Pulsa", "Token 20.000 (20000)", "-", "22500"));
        assertTrue(page(harga, "Harga Data", "XL Data 1GB", "-", "15000"));
        // The PPOB page starts on PLN Prabayar and does not show the postpaid admin row until the
        // spinner moves to position 1.
        assertTrue(page(harga, "Harga PPOB", "PLN Prabayar", "Token 50.000", "52500", "52000"));
        assertFalse(AppHost.texts(harga.viewPager).contains("Admin tagihan"));
        select(harga, R.id.spinner_product_ppob, 1);
        assertTrue(page(harga, "Harga PPOB", "PLN Pascabayar", "Admin tagihan", "-", "2500"));
        assertFalse(AppHost.texts(harga.viewPager).contains("Token 50.000"));

        // Profit PPOB starts on the PLN group; position 1 of spinner_profit switches to Pulsa and
        // drops the PLN rows.
        assertTrue(page(harga, "Profit PPOB", "PLN", "PLN Prabayar", "500", "PLN Pascabayar", "1000"));
        select(harga, R.id.spinner_profit, 1);
        assertTrue(page(harga, "Profit PPOB", "Pulsa", "Telkomsel 10.000", "150"));
        assertFalse(AppHost.texts(harga.viewPager).contains("PLN Prabayar"));
    }

    @Test
    public void productStatusFollowsTheSpinner() throws Exception {
        Activity status = open("Status Produk", ActivityStatus.class);
        Spinner spinner = status.findViewById(R.id.categorySpin);
        // The category spinner holds exactly three entries, and the list starts on the first.
        assertEquals(3, spinner.getCount());
        assertEquals(Arrays.asList("PLN", "Pulsa & Data", "Transaksi"),
                Arrays.asList(spinner.getItemAtPosition(0), spinner.getItemAtPosition(1), spinner.getItemAtPosition(2)));
        RecyclerView list = status.findViewById(R.id.recycleViewImage);
        assertTrue(AppHost.waitFor(() -> AppHost.texts(list).equals(Arrays.asList("PLN Prabayar", "PLN Pascabayar")), 10000));
        // The first PLN product's status icon is built from Android's presence_online drawable.
        assertEquals(android.R.drawable.presence_online,
                shadowOf(((ImageView) list.getChildAt(0).findViewById(R.id.row_status_icon)).getDrawable()).getCreatedFromResId());

        select(status, R.id.categorySpin, 2);
        assertTrue(AppHost.waitFor(() -> AppHost.texts(list).equals(Arrays.asList("Minta Bayar", "Bayar QR", "Transfer Saldo")), 10000));
        // Choosing position 2 loads the Transaksi products, and the request carries the category
        // label, not its position.
        assertEquals("Transaksi", AppHost.server.lastRequest("loadstatus").get("produk"));
    }

    /** Main after getdata, then the drawer item with this title; returns the screen it opens. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T open(String item, Class<T> type) throws Exception {
        MainActivity main = AppHost.launch(MainActivity.class);
        // The tabs becoming visible is the sign that MainActivity has its data and the drawer can
        // be used.
        assertTrue(AppHost.waitFor(() -> main.findViewById(R.id.tabs).getVisibility() == View.VISIBLE, 10000));
        assertTrue(tap(main.getWindow().getDecorView(), item));
        Activity screen = AppHost.next(5000);
        // Asserting the class before returning is what makes the unchecked cast to T hold.
        assertEquals(type, screen.getClass());
        return (T) screen;
    }

    /** Taps the tab and waits until its page shows these texts. */
    private static boolean page(ActivityHarga harga, String tab, String... shown) {
        // The tab must be found and clicked or the test fails here; the returned boolean says
        // whether the rows appeared within 10000 ms and is left for the caller to assert.
        assertTrue(tap(harga.tabLayout, tab));
        return AppHost.waitFor(() -> AppHost.texts(harga.viewPager).containsAll(Arrays.asList(shown)), 10000);
    }

    /** Waits until the act was asked for and the screen's loading dialog has closed. */
    private static void loaded(String act) {
        // Both conditions are polled together: a recorded request alone does not mean the list is
        // filled, so the test also waits for the latest dialog to close.
        assertTrue(AppHost.waitFor(() -> AppHost.server.lastRequest(act) != null && !ShadowDialog.getLatestDialog().isShowing(), 10000));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Selects by position, then settles so the selection's reload can start before the caller
     * waits on it.
     */
    private static void select(Activity activity, int spinner, int position) {
        ((Spinner) activity.findViewById(spinner)).setSelection(position);
        AppHost.settle(50);
    }

    /**
     * Searches depth-first from view for a TextView whose text equals label and clicks the first
     * match; it returns performClick's result, or false when no view matches.
     */
    private static boolean tap(View view, String label) {
        // contentEquals compares against the CharSequence text directly, so styled text matches
        // without conversion.
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) return view.performClick();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (tap(((ViewGroup) view).getChildAt(i), label)) return true;
        }
        return false;
    }
}
