/*
 * Drives the profile screen under Robolectric against the test server that setUp starts and signs
 * into, and that tearDown stops after each test. Each test launches ActivityProfile and opens a
 * dialog or picker from a button. It fills the dialog through the small helpers, confirms with ok,
 * and waits in expect for the app's alert text. It then checks what the server stored, the saved
 * preferences and the visible views. The dialog helpers must run in order: open returns the latest
 * dialog, so type and ok act on the one just opened.
 */
package com.valretor.visi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.valretor.visi.activity.ActivityProfile;
import com.valretor.visi.activity.DepositActivity;
import com.valretor.visi.activity.HistoryActivity;
import com.valretor.visi.activity.MutasiActivity;
import com.valretor.visi.utils.VisiUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/** The profile screen: photo upload, profile info, password, PIN and shortcuts. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * Runs before each test, starting the server first and then signing in; tearDown stops the
     * server after every test, whether it passed or failed.
     */
    @Before
    public void setUp() throws Exception {
        AppHost.startServer();
        AppHost.signIn();
    }

    @After
    public void tearDown() {
        AppHost.stopServer();
    }

    /** Taps a profile button and returns the dialog it opens. */
    private static Dialog open(Activity profile, int button) {
        profile.findViewById(button).performClick();
        // Settling before getLatestDialog gives the click time to show its dialog, so the helper
        // returns the one this button opened.
        AppHost.settle(50);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Sets a field's text inside the dialog; the cast assumes the id belongs to a TextView or a
     * subclass such as EditText.
     */
    private static void type(Dialog dialog, int field, String text) {
        ((TextView) dialog.findViewById(field)).setText(text);
    }

    /**
     * Presses the dialog's positive action, found by its DialogAction.POSITIVE tag anywhere under
     * the window's decor view, then settles so the app can react before the test checks the
     * outcome.
     */
    private static void ok(Dialog dialog) {
        dialog.getWindow().getDecorView().findViewWithTag(DialogAction.POSITIVE).performClick();
        AppHost.settle(50);
    }

    private static void expect(String message) {
        // Polls for up to 10000 ms until AppHost.alert() equals the message exactly; on timeout
        // the failure shows both the wanted text and the last alert seen, which tells a wrong
        // message apart from no message.
        assertTrue("dialog \"" + message + "\", last: " + AppHost.alert(), AppHost.waitFor(() -> message.equals(AppHost.alert()), 10000));
    }

    /**
     * Writes a solid-colour PNG of the given size to foto.png in the app's files directory and
     * returns it; every call overwrites the same file.
     */
    private static File png(int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        File file = new File(AppHost.app().getFilesDir(), "foto.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 is passed because the compress call takes a quality argument, but PNG is
            // lossless so the value does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void photoIsPickedAndUploaded() throws Exception {
        // Camera and storage are granted before the tap so that the picker comes up, not a
        // permission request.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityProfile profile = AppHost.launch(ActivityProfile.class);

        profile.findViewById(R.id.imgbtnedit).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals(20000, picker.requestCode);
        // Delivers a 1600x900 PNG as the picked image, as if the picker returned RESULT_OK with
        // its Uri.
        shadowOf(profile).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png(1600, 900))));

        expect("Foto profil disimpan");
        // The uploaded bytes are read back from the server under key 7; JPEG data starts with 0xFF
        // 0xD8, so this check shows the PNG was re-encoded before upload.
        byte[] stored = AppHost.server.photos.get("7");
        assertTrue("a JPEG was uploaded", stored != null && stored.length > 2 && (stored[0] & 0xff) == 0xff && (stored[1] & 0xff) == 0xd8);
        assertEquals("/imguser/7.jpg", VisiUtils.getPref(profile, "imageurl"));
    }

    @Test
    public void photoNeedsPermissionsAndAReadableImage() throws Exception {
        ActivityProfile profile = AppHost.launch(ActivityProfile.class);
        profile.findViewById(R.id.image).performClick();
        // Only the permission request comes up, no picker.
        assertEquals(40000, shadowOf(profile).getNextStartedActivityForResult().requestCode);
        assertNull(shadowOf(profile).getNextStartedActivityForResult());

        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        profile.findViewById(R.id.image).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(20000, picker.requestCode);
        File missing = new File(AppHost.app().getFilesDir(), "hilang.png");
        // A Uri to a file that was never written serves as an image the app cannot read.
        shadowOf(profile).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(missing)));

        expect("Can't get image");
        // No setfoto request means the unreadable image was stopped before any upload.
        assertNull(AppHost.server.lastRequest("setfoto"));
    }

    @Test
    public void updateInfoNeedsANameAndSavesTheProfile() throws Exception {
        ActivityProfile profile = AppHost.launch(ActivityProfile.class);

        Dialog dialog = open(profile, R.id.btnupdateinfo);
        // The dialog opens prefilled from the signed-in profile, here with the name Demo Loket.
        assertEquals("Demo Loket", ((TextView) dialog.findViewById(R.id.txtfullname)).getText().toString());
        // A name of only spaces is refused just like an empty one, and no saveprofile request
        // reaches the server.
        type(dialog, R.id.txtfullname, "  ");
        ok(dialog);
        expect("Data tidak lengkap");
        assertNull(AppHost.server.lastRequest("saveprofile"));

        dialog = open(profile, R.id.btnupdateinfo);
        type(dialog, R.id.txtfullname, "Siti Aminah");
        type(dialog, R.id.txtTokoName, "Loket Siti");
        type(dialog, R.id.txtAddress, "Jl. Melati 5, Bandung");
        ok(dialog);
        expect("Profil disimpan");
        // The save is checked in three places: the server's member record, the stored preferences
        // and the name shown on the profile screen.
        assertEquals("Siti Aminah", AppHost.server.member.get("nama"));
        assertEquals("Siti Aminah", VisiUtils.getPref(profile, "nama"));
        assertEquals("Loket Siti", VisiUtils.getPref(profile, "namaloket"));
        assertEquals("Jl. Melati 5, Bandung", VisiUtils.getPref(profile, "alamat"));
        assertEquals("Siti Aminah", ((TextView) profile.findViewById(R.id.nama)).getText().toString());
    }

    @Test
    public void changePasswordChecksTheFieldsThenAsksTheServer() throws Exception {
        ActivityProfile profile = AppHost.launch(ActivityProfile.class);

        Dialog dialog = open(profile, R.id.btnchangepwd);
        // Only the new password is filled and the old and repeated ones are left empty, which
        // triggers the incomplete-fields message.
        type(dialog, R.id.txtnewpwd, "rahasia99");
        ok(dialog);
        expect("Password tidak lengkap");

        dialog = open(profile, R.id.btnchangepwd);
        type(dialog, R.id.txtoldpwd, "demo123");
        type(dialog, R.id.txtnewpwd, "rahasia99");
        // The new and repeated passwords differ in one character; this is caught before any
        // changepass request, as the null check below shows.
        type(dialog, R.id.txtrepwd, "rahasia98");
        ok(dialog);
        expect("Kedua password baru harus sama");
        assertNull(AppHost.server.lastRequest("changepass"));

        dialog = open(profile, R.id.btnchangepwd);
        // The new passwords match but the old one is wrong, so the app reports a wrong old
        // password; only the next attempt with demo123 changes the server's stored password.
        type(dialog, R.id.txtoldpwd, "salah");
        type(dialog, R.id.txtnewpwd, "rahasia99");
        type(dialog, R.id.txtrepwd, "rahasia99");
        ok(dialog);
        expect("Password lama salah");

        dialog = open(profile, R.id.btnchangepwd);
        type(dialog, R.id.txtoldpwd, "demo123");
        type(dialog, R.id.txtnewpwd, "rahasia99");
        type(dialog, R.id.txtrepwd, "rahasia99");
        ok(dialog);
        expect("Password diganti");
        assertEquals("rahasia99", AppHost.server.member.get("password"));
    }

    @Test
    public void changePinChecksLengthAndRepeatThenAsksTheServer() throws Exception {
        ActivityProfile profile = AppHost.launch(ActivityProfile.class);

        Dialog dialog = open(profile, R.id.btnchangepin);
        // The padded " 123 " is five characters long yet is refused as under four digits, so the
        // spaces do not count toward the length.
        type(dialog, R.id.txtnewpin, " 123 ");
        type(dialog, R.id.txtrepin, " 123 ");
        ok(dialog);
        expect("PIN minimal 4 digit");

        dialog = open(profile, R.id.btnchangepin);
        // 4321 and 4322 pass the length check but differ, so no changepin request is made.
        type(dialog, R.id.txtnewpin, "4321");
        type(dialog, R.id.txtrepin, "4322");
        ok(dialog);
        expect("Kedua PIN baru harus sama");
        assertNull(AppHost.server.lastRequest("changepin"));

        dialog = open(profile, R.id.btnchangepin);
        type(dialog, R.id.txtnewpin, "4321");
        type(dialog, R.id.txtrepin, "4321");
        ok(dialog);
        expect("PIN diganti");
        assertEquals("4321", AppHost.server.member.get("pin"));
    }

    @Test
    public void shortcutsOpenDepositHistoryAndMutasi() {
        ActivityProfile profile = AppHost.launch(ActivityProfile.class);
        // The two arrays are read in step: btndepo and btnsaldo both open DepositActivity, btntrx
        // opens HistoryActivity and btnmutasi opens MutasiActivity.
        int[] buttons = {R.id.btndepo, R.id.btnsaldo, R.id.btntrx, R.id.btnmutasi};
        Class<?>[] screens = {DepositActivity.class, DepositActivity.class, HistoryActivity.class, MutasiActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            profile.findViewById(buttons[i]).performClick();
            // Each started intent is taken off the application's queue, so every iteration checks
            // only the intent its own button started.
            Intent started = shadowOf(AppHost.app()).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
    }
}
