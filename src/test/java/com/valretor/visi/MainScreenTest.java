/*
 * Tests MainActivity after sign-in: header values, tabs, the update prompt, load failures, Back
 * handling and drawer navigation. The static helpers loaded, tap and started are package-visible,
 * so other tests can use them as well. loaded launches MainActivity and waits until getdata has
 * built tabLayout, tap clicks the visible view with an exact text, and started reads the next
 * activity started from the application. Most tests load first, then act, then check views, alerts
 * answered through AppHost, or started intents.
 */
package com.valretor.visi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.valretor.visi.activity.ContactActivity;
import com.valretor.visi.activity.DepositActivity;
import com.valretor.visi.activity.HistoryActivity;
import com.valretor.visi.activity.MainActivity;
import com.valretor.visi.utils.VisiUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** The main screen, Back and the drawer. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Before
    public void setUp() throws Exception {
        AppHost.startServer();
        AppHost.signIn();
    }

    @After
    public void tearDown() {
        AppHost.stopServer();
    }

    /** Launches MainActivity as the splash does and waits until getdata has built the tabs. */
    static MainActivity loaded(Intent intent) {
        MainActivity main = AppHost.launch(MainActivity.class, intent);
        // A null tabLayout after 10000 ms means loading failed; the error carries the shown alert
        // to tell why.
        if (!AppHost.waitFor(() -> main.tabLayout != null, 10000)) throw new AssertionError("no data, dialog: " + AppHost.alert());
        // A short settle lets the tab pages fill before callers read their texts.
        AppHost.settle(100);
        return main;
    }

    static MainActivity loaded() {
        return loaded(new Intent(AppHost.app(), MainActivity.class));
    }

    /** The row, tab or button of the screen that shows this text. */
    static View tap(View root, String text) {
        View view = find(root, text);
        // The message lists every text under root, showing what could have been tapped instead.
        if (view == null) throw new AssertionError("no \"" + text + "\" in " + AppHost.texts(root));
        view.performClick();
        AppHost.settle(50);
        return view;
    }

    private static View find(View view, String text) {
        // Invisible views and their children are skipped, so a hidden page or a closed item is
        // never matched.
        if (view.getVisibility() != View.VISIBLE) return null;
        // An exact, case-sensitive match on the whole text; children are searched depth-first in
        // order, and the first match wins.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static Intent started() {
        // Returns null when nothing was started; each call consumes one started intent.
        return shadowOf(AppHost.app()).getNextStartedActivity();
    }

    @Test
    public void showsHeaderBalanceAndTabs() {
        // A cached balance of 1000 is stored first, to show that the server's 500000 replaces it
        // both on screen and in the preference.
        VisiUtils.savePref(AppHost.app(), "saldo", "1000");
        MainActivity main = loaded();
        assertTrue(AppHost.waitFor(() -> "500000".equals(((TextView) main.findViewById(R.id.saldo)).getText().toString()), 5000));
        assertEquals("500000", VisiUtils.getPref(main, "saldo"));
        assertEquals("Demo Loket", ((TextView) main.findViewById(R.id.nama)).getText().toString());
        assertEquals("Loket Demo", ((TextView) main.findViewById(R.id.namaloket)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.footer).getVisibility());

        View pager = main.findViewById(R.id.viewpager);
        List<String> tabs = AppHost.texts(main.tabLayout);
        assertEquals(List.of("PPOB", "Transaksi", "Informasi"), tabs);
        List<String> home = AppHost.texts(pager);
        // The first tab holds the PLN and Pulsa & Data groups but not the transfer item, which
        // belongs to the Transaksi tab.
        assertTrue(home.toString(), home.containsAll(List.of("PLN", "PLN Prabayar", "PLN Pascabayar", "Pulsa & Data", "Pulsa", "Paket Data")));
        assertFalse(home.contains("Transfer Saldo"));

        tap(main.tabLayout, "Transaksi");
        // Selecting Transaksi swaps the pager's content: Transfer Saldo appears and PLN Prabayar
        // is gone.
        assertEquals(1, main.tabLayout.getSelectedTabPosition());
        List<String> menu = AppHost.texts(pager);
        assertTrue(menu.toString(), menu.containsAll(List.of("Minta Bayar", "Bayar QR", "Transfer Saldo")));
        assertFalse(menu.contains("PLN Prabayar"));
        // appversion 28 is the app's own: no update prompt
        assertNull(AppHost.alert());
    }

    @Test
    public void emptyCounterNameShowsDash() {
        // An empty counter name is shown as "-".
        VisiUtils.savePref(AppHost.app(), "namaloket", "");
        MainActivity main = loaded();
        assertEquals("-", ((TextView) main.findViewById(R.id.namaloket)).getText().toString());
    }

    @Test
    public void newerAppVersionOffersUpdate() {
        // A server version above the app's prompts for an update; accepting opens the store
        // listing for the app's package.
        AppHost.server.appVersion = 29;
        loaded();
        AppHost.answer("Update aplikasi VISI ke versi 29 di PlayStore", AlertDialog.BUTTON_POSITIVE);
        Intent store = started();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.valretor.visi", store.getDataString());
    }

    @Test
    public void notificationLaunchShowsItsDialogInsteadOfUpdate() {
        AppHost.server.appVersion = 29;
        // The openBC extra makes MainActivity show the notification's title and text as its
        // dialog, and no update prompt appears although version 29 is newer.
        Intent intent = new Intent(AppHost.app(), MainActivity.class)
                .putExtra("openBC", "1").putExtra("judul", "Promo").putExtra("detail", "Diskon admin hari ini");
        loaded(intent);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Promo", shadowOf(dialog).getTitle().toString());
        assertEquals("Diskon admin hari ini", AppHost.alert());
    }

    @Test
    public void getdataFailureShowsErrorAndCloses() {
        // With the server down, the error stays on screen and the activity only finishes once the
        // alert is dismissed.
        AppHost.server.stop();
        MainActivity main = AppHost.launch(MainActivity.class);
        assertTrue(AppHost.waitFor(() -> AppHost.alert() != null, 10000));
        assertTrue(AppHost.alert(), AppHost.alert().startsWith("Error connecting: "));
        assertFalse(main.isFinishing());
        AppHost.answer(AppHost.alert(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void rejectedSessionShowsServerErrorAndBackCloses() {
        // A token the server rejects gets the server's message, prefixed with "Error connecting:
        // ".
        VisiUtils.savePref(AppHost.app(), "token", "expired");
        MainActivity main = AppHost.launch(MainActivity.class);
        assertTrue(AppHost.waitFor(() -> AppHost.alert() != null, 10000));
        assertEquals("Error connecting: Sesi tidak valid, silakan login kembali", AppHost.alert());
        // no tabs yet: Back reports the missing data and leaves
        main.onBackPressed();
        AppHost.answer("Invalid server response", AlertDialog.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void backClosesDrawerThenReturnsToFirstTabThenAsks() {
        MainActivity main = loaded();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Opening the drawer and then switching to Transaksi sets up the state that Back unwinds
        // step by step: drawer, then tab, then exit prompt.
        main.findViewById(R.id.toggle).performClick();
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        tap(main.tabLayout, "Transaksi");

        main.onBackPressed();
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertEquals(1, main.tabLayout.getSelectedTabPosition());
        assertNull(AppHost.alert());

        main.onBackPressed();
        // Settles after Back so the tab switch has taken effect before its position is checked.
        AppHost.settle(50);
        assertEquals(0, main.tabLayout.getSelectedTabPosition());
        assertNull(AppHost.alert());

        main.onBackPressed();
        // Declining keeps the screen open; the next Back asks again, and accepting finishes it.
        AppHost.answer("Keluar aplikasi?", AlertDialog.BUTTON_NEGATIVE);
        assertFalse(main.isFinishing());
        main.onBackPressed();
        AppHost.answer("Keluar aplikasi?", AlertDialog.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void drawerItemsStartTheirScreens() throws Exception {
        MainActivity main = loaded();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        View nav = main.findViewById(R.id.shitstuff);
        String[][] items = {{"Histori Transaksi", HistoryActivity.class.getName()},
                {"Kontak Tersimpan", ContactActivity.class.getName()}};
        for (String[] item : items) {
            // Tapping an item closes the drawer, so it is reopened for each item.
            main.findViewById(R.id.toggle).performClick();
            assertTrue(drawer.isDrawerOpen(Gravity.START));
            tap(nav, item[0]);
            assertFalse(item[0], drawer.isDrawerOpen(Gravity.START));
            // The item text is passed as the assertion message, so a failure names the item.
            assertEquals(item[0], item[1], started().getComponent().getClassName());
        }
        // the deposit item is matched by its literal id in handleMenuItem; its screen opens
        main.findViewById(R.id.toggle).performClick();
        tap(nav, "Top-Up Deposit");
        assertEquals(DepositActivity.class, AppHost.next(5000).getClass());
    }
}
