package com.valretor.visi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.valretor.visi.activity.ActivityTicket;
import com.valretor.visi.activity.ActivityTicketDetail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Support tickets — the list, adding, closing, the detail screen and replies. */
@RunWith(RobolectricTestRunner.class)
public class TicketTest {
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
    public void addsTicketAndReloadsList() {
        ActivityTicket screen = AppHost.launch(ActivityTicket.class);
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        assertTrue(AppHost.waitFor(() -> list.getChildCount() == 2, 10000));
        assertEquals(List.of("Tanggal", "Kategori", "Status"), AppHost.texts(list.getChildAt(0)));
        assertEquals("Transaksi", AppHost.texts(list.getChildAt(1)).get(1));
        assertEquals("Terbuka", AppHost.texts(list.getChildAt(1)).get(2));

        // An empty description is refused before anything is sent.
        Dialog form = openAddForm(screen);
        ((EditText) form.findViewById(R.id.etDescription)).setText("   ");
        press(form, DialogAction.POSITIVE);
        assertTrue(AppHost.waitFor(() -> "Data tidak lengkap".equals(AppHost.alert()), 5000));
        assertNull(AppHost.server.lastRequest("addticket"));
        AppHost.answer("Data tidak lengkap", AlertDialog.BUTTON_POSITIVE);

        form = openAddForm(screen);
        ((Spinner) form.findViewById(R.id.spinCat)).setSelection(1);
        ((EditText) form.findViewById(R.id.etDescription)).setText("Saldo deposit belum masuk");
        press(form, DialogAction.POSITIVE);
        AppHost.answer("Laporan terkirim", AlertDialog.BUTTON_POSITIVE);
        Map<String, Object> added = AppHost.server.tickets.get(0);
        assertEquals("Saldo deposit belum masuk", added.get("laporan"));
        assertEquals("Deposit", added.get("nama"));
        assertTrue(AppHost.waitFor(() -> list.getChildCount() == 3, 10000));
        assertEquals(List.of("Deposit", "Terbuka"), AppHost.texts(list.getChildAt(1)).subList(1, 3));
    }

    @Test
    public void closesOpenTicketFromRowPopup() {
        ActivityTicket screen = AppHost.launch(ActivityTicket.class);
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        assertTrue(AppHost.waitFor(() -> list.getChildCount() == 2, 10000));

        // The header row offers nothing.
        tapRow(list, 0);
        assertNull(ShadowPopupMenu.getLatestPopupMenu());

        tapRow(list, 1);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(List.of("Lihat Laporan", "Sudah selesai"), titles(popup.getMenu()));
        choose(popup, "Sudah selesai");
        AppHost.answer("Tutup laporan sebagai selesai?", AlertDialog.BUTTON_POSITIVE);
        AppHost.answer("Tiket ditutup", AlertDialog.BUTTON_POSITIVE);
        assertEquals("Ditutup", AppHost.server.tickets.get(0).get("status"));
        assertTrue(AppHost.waitFor(() -> AppHost.texts(list.getChildAt(1)).contains("Ditutup"), 10000));

        // A closed ticket can only be viewed.
        tapRow(list, 1);
        assertEquals(List.of("Lihat Laporan"), titles(ShadowPopupMenu.getLatestPopupMenu().getMenu()));
    }

    @Test
    public void detailShowsRepliesAndSendsReply() throws Exception {
        ActivityTicket screen = AppHost.launch(ActivityTicket.class);
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        assertTrue(AppHost.waitFor(() -> list.getChildCount() == 2, 10000));
        tapRow(list, 1);
        choose(ShadowPopupMenu.getLatestPopupMenu(), "Lihat Laporan");
        Intent started = shadowOf(screen).peekNextStartedActivityForResult().intent;
        assertEquals("1006", started.getStringExtra("tid"));
        assertEquals("Terbuka", started.getStringExtra("status"));

        Activity detail = AppHost.next(5000);
        assertEquals(ActivityTicketDetail.class, detail.getClass());
        RecyclerView replies = detail.findViewById(R.id.recycler_view);
        assertTrue(AppHost.waitFor(() -> replies.getChildCount() == 2, 10000));
        assertEquals("1006", AppHost.texts(detail.findViewById(R.id.tv_no)).get(0));
        assertEquals("Token listrik belum masuk", AppHost.texts(detail.findViewById(R.id.tv_laporan)).get(0));
        assertEquals("Balasan", AppHost.texts(replies.getChildAt(0)).get(1));
        assertTrue(AppHost.texts(replies.getChildAt(1)).contains("Sedang kami periksa, mohon ditunggu"));
        assertEquals(View.GONE, detail.findViewById(R.id.tv_no_items).getVisibility());

        // An empty reply is refused before anything is sent.
        Dialog form = openMenu(detail, R.id.menu_reply);
        press(form, DialogAction.POSITIVE);
        assertTrue(AppHost.waitFor(() -> "Balasan masih kosong".equals(AppHost.alert()), 5000));
        assertNull(AppHost.server.lastRequest("replyticket"));
        AppHost.answer("Balasan masih kosong", AlertDialog.BUTTON_POSITIVE);

        form = openMenu(detail, R.id.menu_reply);
        ((EditText) form.findViewById(R.id.tv_laporan)).setText("Terima kasih, saya tunggu");
        press(form, DialogAction.POSITIVE);
        AppHost.answer("Balasan terkirim", AlertDialog.BUTTON_POSITIVE);
        assertTrue(AppHost.waitFor(() -> replies.getChildCount() == 3, 10000));
        assertTrue(AppHost.texts(replies.getChildAt(2)).contains("Terima kasih, saya tunggu"));

        // Closing from the detail returns RESULT_OK, and the list reloads.
        ((Toolbar) detail.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_close, 0);
        AppHost.answer("Tutup laporan sebagai selesai?", AlertDialog.BUTTON_POSITIVE);
        AppHost.answer("Tiket ditutup", AlertDialog.BUTTON_POSITIVE);
        assertTrue(detail.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        shadowOf(screen).receiveResult(started, Activity.RESULT_OK, null);
        assertTrue(AppHost.waitFor(() -> AppHost.texts(list.getChildAt(1)).contains("Ditutup"), 10000));
    }

    @Test
    public void closedTicketWithoutRepliesShowsNoItemsAndNoMenu() {
        AppHost.server.tickets.add(Map.of("id", 1100, "nama", "Akun", "tanggal", "2024-01-02 10:00:00",
                "laporan", "Ganti nomor HP", "status", "Ditutup", "userid", 7));
        Activity detail = AppHost.launch(ActivityTicketDetail.class, new Intent(AppHost.app(), ActivityTicketDetail.class)
                .putExtra("tid", "1100").putExtra("status", "Ditutup"));
        assertTrue(AppHost.waitFor(() -> AppHost.texts(detail.findViewById(R.id.tv_status)).contains("Ditutup"), 10000));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.tv_no_items).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.swipeContainer).getVisibility());
        assertFalse(((Toolbar) detail.findViewById(R.id.toolbar)).getMenu().hasVisibleItems());

        // Opened without a status, it offers no menu either.
        Activity bare = AppHost.launch(ActivityTicketDetail.class, new Intent(AppHost.app(), ActivityTicketDetail.class)
                .putExtra("tid", "1100"));
        assertFalse(((Toolbar) bare.findViewById(R.id.toolbar)).getMenu().hasVisibleItems());
    }

    @Test
    public void addFormBeforeAnyLoadHasNoCategoryAndSendsNothing() {
        AppHost.server.stop();
        ActivityTicket screen = AppHost.launch(ActivityTicket.class);
        assertTrue(AppHost.waitFor(() -> String.valueOf(AppHost.alert()).startsWith("Connection error"), 10000));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        Dialog form = openAddForm(screen);
        assertEquals(0, ((Spinner) form.findViewById(R.id.spinCat)).getCount());
        ((EditText) form.findViewById(R.id.etDescription)).setText("Saldo deposit belum masuk");
        press(form, DialogAction.POSITIVE);
        assertTrue(AppHost.waitFor(() -> "Data tidak lengkap".equals(AppHost.alert()), 5000));
        assertNull(AppHost.server.lastRequest("addticket"));
    }

    private static Dialog openAddForm(Activity screen) {
        Dialog form = openMenu(screen, R.id.miAdd);
        assertTrue(AppHost.texts(form.getWindow().getDecorView()).contains("Tambah Laporan"));
        return form;
    }

    /** Taps an item of the screen's toolbar menu and returns the dialog it opens. */
    private static Dialog openMenu(Activity screen, int item) {
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        menu.performIdentifierAction(item, 0);
        AppHost.settle(50);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void press(Dialog dialog, DialogAction action) {
        dialog.getWindow().getDecorView().findViewWithTag(action).performClick();
        AppHost.settle(50);
    }

    private static void tapRow(RecyclerView list, int row) {
        list.getChildAt(row).findViewById(R.id.card_view).performClick();
        AppHost.settle(50);
    }

    private static List<String> titles(Menu menu) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) out.add(menu.getItem(i).getTitle().toString());
        return out;
    }

    private static void choose(PopupMenu popup, String title) {
        Menu menu = popup.getMenu();
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().equals(title))
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(i));
        AppHost.settle(50);
    }
}
