/*
 * Tests logout, help, share and the About screen, reached through the signed-in main screen's
 * drawer. Each test gets a fresh backend and a stored login, so session() reads the session behind
 * that login and lastRequest shows what the app sent. Dialogs are answered with AppHost.answer,
 * which waits for the exact message, so each step must match the text the app shows.
 */
package com.valretor.visi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.valretor.visi.activity.ActivityAbout;
import com.valretor.visi.activity.ActivityProfile;
import com.valretor.visi.activity.MainActivity;
import com.valretor.visi.activity.WebActivity;
import com.valretor.visi.utils.VisiUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

/** Log out, and help, about and share. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * The text the share intent must carry, checked for both the drawer item and the About row.
     */
    static final String SHARE_TEXT = "VISI https://play.google.com/store/apps/details?id=com.valretor.visi";

    @Before
    public void setUp() throws Exception {
        // The server must be running before signIn, because signIn posts its login to
        // server.baseUrl().
        AppHost.startServer();
        AppHost.signIn();
    }

    @After
    public void tearDown() {
        AppHost.stopServer();
    }

    /** Opens the drawer of a loaded main screen and taps the item with this title. */
    private static void drawerItem(MainActivity main, String title) {
        // The drawer is opened first so that its items are on screen when the tap looks for the
        // title.
        main.findViewById(R.id.toggle).performClick();
        MainScreenTest.tap(main.findViewById(R.id.shitstuff), title);
    }

    /** Taps the preference row of the About screen that has this title. */
    private static void tapPreference(ActivityAbout about, String title) {
        ListView list = about.getListView();
        // Walks the adapter by position and clicks the child view at the same index, so every row
        // must already be laid out; getChildAt gives null for rows below the screen, which is why
        // the About test asks for a tall screen.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.preference.Preference p = (android.preference.Preference) list.getAdapter().getItem(i);
            if (title.contentEquals(p.getTitle())) {
                list.performItemClick(list.getChildAt(i), i, i);
                // The short settle lets the dialog or intent that the click produces appear before
                // the caller checks for it.
                AppHost.settle(50);
                return;
            }
        }
        throw new AssertionError("no preference " + title);
    }

    private static Map<String, Object> session() {
        // Returns the newest entry in the server's session list, and throws when that list is
        // empty.
        return AppHost.server.sessions.get(AppHost.server.sessions.size() - 1);
    }

    @Test
    public void drawerLogoutEndsServerSession() {
        MainActivity main = MainScreenTest.loaded();
        drawerItem(main, "Logout");
        // Cancelling must leave the main screen open and send no logout request.
        AppHost.answer("Logout aplikasi?", AlertDialog.BUTTON_NEGATIVE);
        assertNull(AppHost.server.lastRequest("logout"));
        assertFalse(main.isFinishing());

        drawerItem(main, "Logout");
        AppHost.answer("Logout aplikasi?", AlertDialog.BUTTON_POSITIVE);
        // Logout sends a request before the screen finishes, so the test polls for up to ten
        // seconds.
        assertTrue(AppHost.waitFor(main::isFinishing, 10000));
        // The request names the device by its Android id; the server marks the session logged out
        // and the app clears its stored token.
        assertEquals(VisiUtils.getAndroidId(main), AppHost.server.lastRequest("logout").get("devid"));
        assertEquals(1, session().get("islogout"));
        assertEquals("Logout", session().get("status"));
        assertEquals("", VisiUtils.getPref(main, "token"));
    }

    @Test
    public void drawerLogoutWithoutServerKeepsLogin() {
        MainActivity main = MainScreenTest.loaded();
        String token = VisiUtils.getPref(main, "token");
        // Stopping the backend after the main screen has loaded means only the logout request
        // fails.
        AppHost.server.stop();
        drawerItem(main, "Logout");
        AppHost.answer("Logout aplikasi?", AlertDialog.BUTTON_POSITIVE);
        assertTrue(AppHost.waitFor(() -> AppHost.alert() != null && AppHost.alert().startsWith("Error connecting: "), 10000));
        assertEquals(token, VisiUtils.getPref(main, "token"));
        // Dismissing the error alert is the step that finishes the main screen, and the stored
        // token is still in place.
        AppHost.answer(AppHost.alert(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void profileLogoutIsLocalOnly() throws Exception {
        MainActivity main = MainScreenTest.loaded();
        main.findViewById(R.id.nama).performClick();
        Activity profile = AppHost.next(5000);
        assertEquals(ActivityProfile.class, profile.getClass());

        profile.findViewById(R.id.btnlogout).performClick();
        AppHost.answer("Logout aplikasi?", AlertDialog.BUTTON_NEGATIVE);
        assertFalse(profile.isFinishing());
        assertFalse(VisiUtils.getPref(profile, "token").isEmpty());

        profile.findViewById(R.id.btnlogout).performClick();
        AppHost.answer("Logout aplikasi?", AlertDialog.BUTTON_POSITIVE);
        // Logout from the profile clears the token and closes only the profile: no request is
        // sent, the server session keeps islogout 0 and the main screen stays open.
        assertTrue(profile.isFinishing());
        assertEquals("", VisiUtils.getPref(profile, "token"));
        assertNull(AppHost.server.lastRequest("logout"));
        assertEquals(0, session().get("islogout"));
        assertFalse(main.isFinishing());
    }

    @Test
    public void drawerHelpOpensTutorialPage() throws Exception {
        MainActivity main = MainScreenTest.loaded();
        drawerItem(main, "Petunjuk Penggunaan");
        Activity web = AppHost.next(5000);
        assertEquals(WebActivity.class, web.getClass());
        assertEquals("Petunjuk Penggunaan", ((TextView) web.findViewById(R.id.txtPageTitle)).getText().toString());
        // Robolectric's WebView shadow records the URL that the page loaded.
        assertEquals("https://portal.example/tutorial/", shadowOf((WebView) web.findViewById(R.id.wbvPage)).getLastLoadedUrl());
    }

    @Test
    public void drawerShareSendsAppLink() {
        MainActivity main = MainScreenTest.loaded();
        drawerItem(main, "Bagikan");
        Intent chooser = MainScreenTest.started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(SHARE_TEXT, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    @Config(qualifiers = "h1000dp") // a screen tall enough for all six rows
    public void aboutShowsStoredContactsAndDialsAfterAsking() throws Exception {
        MainActivity main = MainScreenTest.loaded();
        drawerItem(main, "Tentang");
        ActivityAbout about = (ActivityAbout) AppHost.next(5000);
        List<String> shown = AppHost.texts(about.getListView());
        assertTrue(shown.toString(), shown.containsAll(List.of("Alamat", "Jl. Sudirman No. 10, Jakarta",
                "Email", "cs@visi.example", "Kontak", "0211234567", "3.2.1")));

        tapPreference(about, "Kontak");
        // The call prompt is a MaterialDialog, so its buttons are found by their DialogAction
        // tags.
        MaterialDialog ask = (MaterialDialog) ShadowDialog.getLatestDialog();
        View decor = ask.getWindow().getDecorView();
        assertTrue(AppHost.texts(decor).contains("Telpon ke 0211234567?"));
        decor.findViewWithTag(DialogAction.NEGATIVE).performClick();
        assertNull(MainScreenTest.started());

        tapPreference(about, "Kontak");
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag(DialogAction.POSITIVE).performClick();
        Intent dial = MainScreenTest.started();
        // Accepting starts ACTION_DIAL with a tel: URI built from the stored number.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0211234567", dial.getDataString());

        tapPreference(about, "Bagikan");
        Intent chooser = MainScreenTest.started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(SHARE_TEXT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }
}
