/*
 * Exercises the receipt screen BluetoothPrinter and the device picker DeviceListActivity, using
 * Robolectric's Bluetooth shadows as the printer. A test pairs one fake device, opens the screen
 * with a receipt in the "resi" extra, and passes the picker's result back by hand. It then reads
 * the bytes written to the shadow socket. The screen caches the chosen address in the static
 * VisiUtils.printerAddress and reconnects to it by itself when opened again, so teardown clears
 * it. Other tests cover missing or disabled Bluetooth, an empty pairing list and sharing the
 * receipt as an image behind the storage permission.
 */
package com.valretor.visi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.valretor.visi.activity.BluetoothPrinter;
import com.valretor.visi.activity.DeviceListActivity;
import com.valretor.visi.utils.VisiUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

/** The receipt screen with Robolectric's Bluetooth shadows as the printer. */
@RunWith(RobolectricTestRunner.class)
public class PrinterTest {
    /**
     * The receipt text, encoded as UTF-8, is 40 bytes: two 19- and 18-character lines, each
     * followed by a newline, then two more newlines. That length is what the print test waits for
     * after the header.
     */
    private static final String RESI = "STRUK PLN PRABAYAR\nTOTAL  : Rp 22.500\n\n\n";
    private static final String ADDRESS = "00:11:22:AA:BB:CC";

    @Before
    public void setUp() throws Exception {
        AppHost.startServer();
    }

    @After
    public void tearDown() {
        // The screen keeps the last printer's address for the next time it opens.
        VisiUtils.printerAddress = "";
        AppHost.stopServer();
    }

    private static BluetoothPrinter openPrinter() {
        return AppHost.launch(BluetoothPrinter.class, new Intent(AppHost.app(), BluetoothPrinter.class).putExtra("resi", RESI));
    }

    private static BluetoothAdapter pairedPrinter() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter shadow = shadowOf(adapter);
        // The adapter must be enabled, or connecting asks for Bluetooth to be turned on instead of
        // opening the picker.
        shadow.setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(ADDRESS);
        shadowOf(device).setName("RPP02N");
        // Exactly one paired device makes it item 0 in the picker's list.
        shadow.setBondedDevices(Collections.singleton(device));
        return adapter;
    }

    private static String toast(String text) {
        // Waits up to 5000 ms for that text but then returns whatever toast is latest, so a
        // failing assertEquals shows the toast that did appear.
        AppHost.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 5000);
        return ShadowToast.getTextOfLatestToast();
    }

    private static BluetoothSocket socketOf(BluetoothPrinter printer) throws Exception {
        // The connected socket is a private field named "socket", read by reflection so that its
        // shadow's output sink can be inspected.
        Field field = BluetoothPrinter.class.getDeclaredField("socket");
        field.setAccessible(true);
        return (BluetoothSocket) field.get(printer);
    }

    @Test
    public void pairedPrinterIsPickedConnectedAndPrinted() throws Exception {
        pairedPrinter();
        BluetoothPrinter printer = openPrinter();
        assertEquals(RESI, ((TextView) printer.findViewById(R.id.printReceiptTextView)).getText().toString());

        printer.findViewById(R.id.connectButton).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(printer).getNextStartedActivityForResult();
        assertEquals(DeviceListActivity.class.getName(), pick.intent.getComponent().getClassName());
        // The picker is launched with the very intent the printer screen started for a result, so
        // its result can be passed back under the same request.
        DeviceListActivity list = AppHost.launch(DeviceListActivity.class, pick.intent);
        ListView devices = list.findViewById(R.id.paired_devices);
        // Each entry is the device name and its address on two lines.
        assertEquals("RPP02N\n" + ADDRESS, devices.getAdapter().getItem(0));
        devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        // The picker's result code and result intent are forwarded by hand, because Robolectric
        // does not return results between activities.
        shadowOf(printer).receiveResult(pick.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());

        assertEquals("Connect Success", toast("Connect Success"));
        assertEquals(ADDRESS, VisiUtils.printerAddress);
        ShadowBluetoothSocket socket = Shadow.extract(socketOf(printer));
        InputStream printed = socket.getOutputStreamSink();
        printer.findViewById(R.id.printButton).performClick();

        byte[] text = RESI.getBytes(StandardCharsets.UTF_8);
        // Printing runs off the main thread, so the test polls until the 6 header bytes plus the
        // 40 receipt bytes, 46 in all, are available.
        assertTrue("bytes printed", AppHost.waitFor(() -> available(printed) >= 6 + text.length, 5000));
        byte[] head = new byte[6];
        // The six-byte sequence is written before the receipt text; the text follows unchanged as
        // UTF-8.
        assertEquals(6, printed.read(head));
        assertArrayEquals(new byte[]{0x1B, 0x21, 0x00, 0x1B, 0x21, 0x00}, head);
        byte[] body = new byte[text.length];
        assertEquals(text.length, printed.read(body));
        assertArrayEquals(text, body);

        // Opened again, the screen reconnects to the cached printer by itself.
        ShadowToast.reset();
        BluetoothPrinter again = openPrinter();
        // "Connecting..." names the cached address (Robolectric's getRemoteDevice knows no name).
        assertTrue(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).endsWith(" : " + ADDRESS));
        assertEquals("Connect Success", toast("Connect Success"));
        // No picker was started, so reconnection used the cached address alone.
        assertNull(shadowOf(again).getNextStartedActivityForResult());
    }

    private static int available(InputStream in) {
        try {
            // A failing available() gives -1, which is never at least 46, so the wait runs until
            // its timeout instead of throwing.
            return in.available();
        } catch (Exception e) {
            return -1;
        }
    }

    @Test
    public void connectWithoutBluetoothShowsWhyNot() {
        // With no Bluetooth support, print falls back to the connect flow, which gives up with a
        // toast.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        BluetoothPrinter printer = openPrinter();
        // Print without a printer starts the connect flow.
        printer.findViewById(R.id.printButton).performClick();
        assertEquals("Tidak dapat mengaktifkan bluetooth", ShadowToast.getTextOfLatestToast());

        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        // Supported but disabled Bluetooth makes connect ask the system to enable it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        printer.findViewById(R.id.connectButton).performClick();
        ShadowActivity.IntentForResult enable = shadowOf(printer).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        // Declining the enable request ends in the "cannot connect" toast rather than opening the
        // picker.
        shadowOf(printer).receiveResult(enable.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Tidak dapat terhubung dengan printer", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unpairedAdapterListsNonePaired() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // No bonded devices were set on the adapter, so the list shows a single "None Paired"
        // placeholder.
        DeviceListActivity list = AppHost.launch(DeviceListActivity.class);
        ListView devices = list.findViewById(R.id.paired_devices);
        assertEquals(1, devices.getAdapter().getCount());
        assertEquals("None Paired", devices.getAdapter().getItem(0));
    }

    @Test
    public void receiptIsSharedAsAnImage() throws Exception {
        BluetoothPrinter printer = openPrinter();
        // Without storage permission the tap only asks for it.
        printer.findViewById(R.id.printReceiptButton).performClick();
        // Without the permission, the tap only starts the system permission request, and the next
        // poll finds no share chooser.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(AppHost.app()).getNextStartedActivity().getAction());
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());

        // Granting it in the system prompt goes on with the share.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The request code recorded by the shadow is passed back so the screen matches the answer
        // to its own request and goes on with the share.
        printer.onRequestPermissionsResult(shadowOf(printer).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});

        Intent chooser = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", image.getScheme());
        assertEquals("com.valretor.visi.provider", image.getAuthority());
        try (InputStream in = printer.getContentResolver().openInputStream(image)) {
            byte[] magic = new byte[4];
            assertEquals(4, in.read(magic));
            // The first four bytes match the PNG file signature, so the shared file is a real PNG
            // image.
            assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, magic);
        }
    }
}
