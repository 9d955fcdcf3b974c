/*
 * Drives the downline screen end to end against the local test server. setUp starts the server,
 * signs in, opens the screen through MainActivity's drawer and waits until the seeded row "Toko
 * Budi" is listed; tearDown stops the server. Each test acts through the screen's menu items, its
 * row popup menu or its dialogs. It then checks both the visible rows or alerts and what reached
 * the server, through lastRequest and the server's downline list. The helpers all read the screen
 * field, so they only work after setUp has set it.
 */
package com.valretor.visi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.valretor.visi.activity.ActivityDownline;
import com.valretor.visi.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;

/** The downline list, its search, adding, deleting, a transfer to one and the sign-up QR share. */
@RunWith(RobolectricTestRunner.class)
public class DownlineTest {
    /**
     * Set once per test by setUp; rows, openAddForm and rowMenu all read it.
     */
    private ActivityDownline screen;

    @Before
    public void setUp() throws Exception {
        AppHost.startServer();
        AppHost.signIn();
        screen = (ActivityDownline) openFromDrawer("Downline");
        // Every test starts from this one seeded downline, so later counts are relative to it:
        // adding makes 2, deleting leaves none.
        assertTrue(AppHost.waitFor(() -> rows().contains("Toko Budi"), 10000));
    }

    @After
    public void tearDown() {
        AppHost.stopServer();
    }

    @Test
    public void listSearchAndAddDownline() {
        shadowOf(screen).clickMenuItem(R.id.downline_search);
        ViewGroup search = screen.findViewById(R.id.floating_search_view);
        assertEquals(View.VISIBLE, search.getVisibility());
        ((EditText) search.getChildAt(0)).setText("BUDI");
        assertTrue(rows().contains("Toko Budi"));
        ((EditText) search.getChildAt(0)).setText("08129");
        assertTrue(rows().contains("Toko Budi"));
        ((EditText) search.getChildAt(0)).setText("0899");
        assertFalse(rows().contains("Toko Budi"));
        ((EditText) search.getChildAt(0)).setText("");

        press(openAddForm("Warung Sari", "sari@example.com", "081311112222"), DialogAction.POSITIVE);
        // String.valueOf turns a missing alert into "null", so the check simply fails until the
        // success message appears instead of throwing.
        assertTrue(AppHost.waitFor(() -> String.valueOf(AppHost.alert()).startsWith("Downline Warung Sari ditambahkan"), 10000));
        AppHost.answer(AppHost.alert(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(AppHost.waitFor(() -> rows().contains("Warung Sari"), 10000));
        // The request must carry the typed email, and the server must now hold the seeded downline
        // plus this one.
        assertEquals("sari@example.com", AppHost.server.lastRequest("adddownline").get("email"));
        assertEquals(2, AppHost.server.downlines.size());
    }

    @Test
    public void addRefusesInvalidEmailAndMissingName() {
        // The form checks run before any request: "sari@" is refused as an email, and an empty
        // name is refused as incomplete even with a phone given. The final assertion confirms
        // neither attempt reached the server.
        press(openAddForm("Warung Sari", "sari@", "081311112222"), DialogAction.POSITIVE);
        AppHost.answer("Email terisi namun tidak valid", AlertDialog.BUTTON_POSITIVE);
        press(openAddForm("", "", "081311112222"), DialogAction.POSITIVE);
        AppHost.answer("Data tidak lengkap", AlertDialog.BUTTON_POSITIVE);
        assertNull(AppHost.server.lastRequest("adddownline"));
    }

    @Test
    public void deleteAsksThenRemovesByIdMitra() {
        // Delete confirms first, then sends the downline's mitra id "M0002" as tid; once the only
        // downline is gone the empty view shows.
        rowMenu(R.id.downline_menu_delete);
        AppHost.answer("Hapus Toko Budi dari daftar downline?\n(PENTING: Tidak dapat dikembalikan sebagai downline)",
                AlertDialog.BUTTON_POSITIVE);
        AppHost.answer("Downline dihapus", AlertDialog.BUTTON_POSITIVE);
        assertEquals("M0002", AppHost.server.lastRequest("deldownline").get("tid"));
        assertTrue(AppHost.waitFor(() -> screen.findViewById(R.id.emptyView).getVisibility() == View.VISIBLE, 10000));
        assertTrue(AppHost.server.downlines.isEmpty());
    }

    @Test
    public void transferOpensPrefilledWithTheDownlinesNumber() {
        rowMenu(R.id.downline_menu_transfer);
        // Transfer opens as a dialog, not a new activity, with the target field filled from the
        // row's phone number.
        Dialog transfer = ShadowDialog.getLatestDialog();
        assertTrue(transfer.isShowing());
        assertEquals("Transfer Saldo", ((TextView) transfer.findViewById(R.id.formTitle)).getText().toString());
        assertEquals("081298765432", ((TextView) transfer.findViewById(R.id.transferTarget)).getText().toString());
    }

    @Test
    public void shareQrAsksForStorageThenShares() {
        shadowOf(screen).clickMenuItem(R.id.downline_share_qrcode);
        // Without the storage permission the share only requests it, and no chooser is started
        // yet.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        assertNotEquals(Intent.ACTION_CHOOSER, shadowOf(screen).getNextStartedActivity().getAction());

        // Granting it in the system prompt goes on with the share.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Feeds the grant back with the same request code the screen used, so the screen takes it
        // as the answer to its own request and goes on to share.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real ACTION_SEND intent, which carries the QR image as a JPEG
        // stream.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** Opens a screen as a signed-in user does: MainActivity loads its data, then the drawer item. */
    private static Activity openFromDrawer(String title) throws Exception {
        MainActivity main = AppHost.launch(MainActivity.class);
        // Visible tabs mean MainActivity has finished loading its data, so the drawer items are in
        // place.
        assertTrue(AppHost.waitFor(() -> main.findViewById(R.id.tabs).getVisibility() == View.VISIBLE, 10000));
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText collects views whose text contains the title, ignoring case, and the
        // first hit is clicked; if none is found get(0) throws.
        main.findViewById(R.id.shitstuff).findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        return AppHost.next(5000);
    }

    private List<String> rows() {
        // Texts of the list's currently laid-out rows, so the checks see only what the adapter has
        // bound.
        return AppHost.texts(screen.findViewById(R.id.recycler_view));
    }

    private Dialog openAddForm(String name, String email, String phone) {
        shadowOf(screen).clickMenuItem(R.id.downline_add);
        // The add form is the latest dialog shown; its fields are filled but not submitted, so
        // each test chooses which button to press.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.addtrx_etNama)).setText(name);
        ((EditText) dialog.findViewById(R.id.addtrx_etEmail)).setText(email);
        ((EditText) dialog.findViewById(R.id.addtrx_etPhone)).setText(phone);
        return dialog;
    }

    private static void press(Dialog dialog, DialogAction button) {
        // Finds the button by the DialogAction tag on its view; without such a tag findViewWithTag
        // returns null and the click throws.
        dialog.getWindow().getDecorView().findViewWithTag(button).performClick();
    }

    private void rowMenu(int item) {
        ViewGroup list = screen.findViewById(R.id.recycler_view);
        // Always acts on the first row, which is Toko Budi in these tests; the card click opens
        // the row's popup menu.
        list.getChildAt(0).findViewById(R.id.card_view).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener directly with the chosen item, then settles so the resulting
        // dialog or screen is shown before the caller checks it.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        AppHost.settle(50);
    }
}
