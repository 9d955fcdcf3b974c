/*
 * Tests the saved-contacts screen, reached from the main screen's drawer, against a fresh backend
 * with a stored login. open() waits for the main screen's tabs, taps the drawer item, and waits
 * until the list shows its first stored contact; rows() and row() then read that list. Forms are
 * MaterialDialogs found through ShadowDialog and pressed by their DialogAction tag. Confirmations
 * and results are AlertDialogs answered through AppHost.answer. The server's contacts list and
 * lastRequest show what the app sent.
 */
package com.valretor.visi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.valretor.visi.activity.ContactActivity;
import com.valretor.visi.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Saved contacts — list, search, add, edit, delete, and a tap that opens the dialog for the contact's type. */
@RunWith(RobolectricTestRunner.class)
public class ContactTest {
    /**
     * Set by open() or by a direct launch, and read by rows() and row().
     */
    private ContactActivity screen;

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
    public void searchAndAddAContact() throws Exception {
        open();
        // The filter menu item shows the search box; the box's first child is the text field.
        shadowOf(screen).clickMenuItem(R.id.btn_filter);
        ViewGroup search = screen.findViewById(R.id.cari);
        assertEquals(View.VISIBLE, search.getVisibility());
        ((EditText) search.getChildAt(0)).setText("BUD");
        // The list filters on each text change. A name fragment in a different case keeps the
        // matching name and hides the other contact, and a number fragment does the reverse, so
        // both names and numbers are searched.
        assertTrue(rows().contains("Budi Santoso"));
        assertFalse(rows().contains("Rumah"));
        ((EditText) search.getChildAt(0)).setText("1234567");
        assertTrue(rows().contains("Rumah"));
        assertFalse(rows().contains("Budi Santoso"));
        ((EditText) search.getChildAt(0)).setText("");

        shadowOf(screen).clickMenuItem(R.id.add_new);
        Dialog form = fill("New Contact", "Ani", "081355556666", "Pembayaran");
        press(form, DialogAction.POSITIVE);
        AppHost.answer("Kontak disimpan", AlertDialog.BUTTON_POSITIVE);
        assertTrue(AppHost.waitFor(() -> rows().contains("Ani"), 10000));
        Map<String, String> sent = AppHost.server.lastRequest("savecontact");
        // A new contact is sent with id 0.
        assertEquals("0", sent.get("id"));
        assertEquals("Ani", sent.get("nama"));
        assertEquals("081355556666", sent.get("nomor"));
        assertEquals("Pembayaran", sent.get("jenis"));
    }

    @Test
    public void searchAfterAFailedLoadFindsNothing() {
        // Stopping the server before launch makes the first load fail with an error alert.
        AppHost.server.stop();
        screen = AppHost.launch(ContactActivity.class);
        assertTrue(AppHost.waitFor(() -> String.valueOf(AppHost.alert()).startsWith("Error loading"), 10000));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        shadowOf(screen).clickMenuItem(R.id.btn_filter);
        ((EditText) ((ViewGroup) screen.findViewById(R.id.cari)).getChildAt(0)).setText("bud");
        // Filtering after the failed load shows no rows.
        assertTrue(rows().isEmpty());
    }

    @Test
    public void emptyNameIsRefused() throws Exception {
        open();
        shadowOf(screen).clickMenuItem(R.id.add_new);
        // A name made only of a space counts as missing: the app refuses it and sends nothing.
        press(fill("New Contact", " ", "081355556666", "Transfer"), DialogAction.POSITIVE);
        AppHost.answer("Data tidak lengkap", AlertDialog.BUTTON_POSITIVE);
        assertNull(AppHost.server.lastRequest("savecontact"));
    }

    @Test
    public void editThenDeleteAContact() throws Exception {
        open();
        // Row 1 holds the first stored contact. Its edit button opens the form filled with that
        // contact's number and type.
        row(1).findViewById(R.id.row_contact_edit).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        assertTrue(AppHost.texts(form.getWindow().getDecorView()).contains("Edit Contact"));
        assertEquals("081298765432", ((TextView) form.findViewById(R.id.lblSub)).getText().toString());
        assertEquals("Transfer", ((Spinner) form.findViewById(R.id.lblType)).getSelectedItem());
        fill("Edit Contact", "Budi S", "081298765432", "Transfer");
        press(form, DialogAction.POSITIVE);
        AppHost.answer("Kontak diperbarui", AlertDialog.BUTTON_POSITIVE);
        assertTrue(AppHost.waitFor(() -> rows().contains("Budi S"), 10000));
        // An edit is sent with the contact's existing id instead of 0.
        assertEquals("1001", AppHost.server.lastRequest("savecontact").get("id"));

        row(1).findViewById(R.id.row_contact_edit).performClick();
        // The form's neutral button deletes the contact, after a confirmation that names it.
        press(ShadowDialog.getLatestDialog(), DialogAction.NEUTRAL);
        AppHost.answer("Hapus Budi S?", AlertDialog.BUTTON_POSITIVE);
        AppHost.answer("Kontak dihapus", AlertDialog.BUTTON_POSITIVE);
        assertTrue(AppHost.waitFor(() -> !rows().contains("Budi S"), 10000));
        assertEquals("1001", AppHost.server.lastRequest("delcontact").get("id"));
        assertEquals(1, AppHost.server.contacts.size());
    }

    @Test
    public void tapOpensTheDialogForTheContactsType() throws Exception {
        // Adds a Pembayaran contact whose number field holds an amount. It is added before the
        // screen loads, so it appears as row 3.
        Map<String, Object> shop = new LinkedHashMap<>();
        shop.put("id", 3001);
        shop.put("nama", "Kopi Pagi");
        shop.put("nomor", "25000");
        shop.put("jenis", "Pembayaran");
        AppHost.server.contacts.add(shop);
        open();

        // A Transfer contact opens the transfer form with its number as the target.
        row(1).performClick();
        Dialog transfer = ShadowDialog.getLatestDialog();
        assertEquals("Transfer Saldo", text(transfer, R.id.formTitle));
        assertEquals("081298765432", text(transfer, R.id.transferTarget));
        transfer.dismiss();

        // The Pembayaran contact opens a request dialog with its name as the notes. Continuing
        // sends its number as the nominal, and the QR code shows once the reply arrives.
        row(3).performClick();
        Dialog request = ShadowDialog.getLatestDialog();
        assertEquals("Kopi Pagi", text(request, R.id.txtNotes));
        request.findViewById(R.id.cmdContinue).performClick();
        assertTrue(AppHost.waitFor(() -> request.findViewById(R.id.frmQrCode).getVisibility() == View.VISIBLE, 10000));
        assertEquals("25000", AppHost.server.lastRequest("transapi").get("nominal"));
        request.dismiss();

        // This contact's type opens a popup menu instead of a dialog. The test calls the menu's
        // listener directly, which is the same path a tap takes, and the payment dialog opens with
        // the contact's number as the customer input.
        row(2).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem prepaid = popup.getMenu().getItem(0);
        assertEquals("PLN Prabayar", prepaid.getTitle().toString());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(prepaid);
        Dialog payment = ShadowDialog.getLatestDialog();
        assertTrue(payment.isShowing());
        assertEquals("PLN Prabayar", text(payment, R.id.titlePayment));
        assertEquals("123456789012", text(payment, R.id.customerInput));
    }

    /** Opens the screen as a signed-in user does: MainActivity loads its data, then the drawer item. */
    private void open() throws Exception {
        MainActivity main = AppHost.launch(MainActivity.class);
        // Visible tabs mark that the main screen has finished loading its data.
        assertTrue(AppHost.waitFor(() -> main.findViewById(R.id.tabs).getVisibility() == View.VISIBLE, 10000));
        ArrayList<View> found = new ArrayList<>();
        // Finds the drawer item by its text and taps the first match; get(0) throws if the item is
        // missing.
        main.findViewById(R.id.shitstuff).findViewsWithText(found, "Kontak Tersimpan", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        screen = (ContactActivity) AppHost.next(5000);
        assertTrue(AppHost.waitFor(() -> rows().contains("Budi Santoso"), 10000));
    }

    private List<String> rows() {
        return AppHost.texts(screen.findViewById(R.id.list_document));
    }

    private View row(int index) {
        return ((ViewGroup) screen.findViewById(R.id.list_document)).getChildAt(index);
    }

    private static Dialog fill(String title, String name, String number, String type) {
        Dialog form = ShadowDialog.getLatestDialog();
        // Checks the title, the hints and the input classes. Masking with TYPE_MASK_CLASS ignores
        // the variation and flag bits.
        assertTrue(AppHost.texts(form.getWindow().getDecorView()).contains(title));
        EditText nameField = form.findViewById(R.id.lblText);
        EditText numberField = form.findViewById(R.id.lblSub);
        assertEquals("Nama", nameField.getHint().toString());
        assertEquals(InputType.TYPE_CLASS_TEXT, nameField.getInputType() & InputType.TYPE_MASK_CLASS);
        assertEquals("Nomor", numberField.getHint().toString());
        assertEquals(InputType.TYPE_CLASS_PHONE, numberField.getInputType() & InputType.TYPE_MASK_CLASS);
        nameField.setText(name);
        numberField.setText(number);
        Spinner types = form.findViewById(R.id.lblType);
        // Selects the spinner item equal to type. With no match the selection stays as it was, and
        // with several matches the last one wins.
        for (int i = 0; i < types.getCount(); i++) if (type.equals(types.getItemAtPosition(i))) types.setSelection(i);
        return form;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void press(Dialog dialog, DialogAction button) {
        // MaterialDialog tags its action buttons with their DialogAction, which is how the button
        // is found here.
        dialog.getWindow().getDecorView().findViewWithTag(button).performClick();
    }
}
