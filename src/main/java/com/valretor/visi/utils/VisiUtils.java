/*
 * Collects static helpers used across the app, which share process-wide state: the cached lists
 * loaded for other screens, two shared date formats, a request counter and one lazily created
 * AsyncHttpClient. API calls go from requestApi, enqueueApiRequest or sendApiRequest into
 * buildApiRequest. That method reads the stored mitraid and token preferences and takes a fresh
 * trxid from getCompactTimestamp. It signs the three with buildSign before adding the caller's
 * parameters. The dialog helpers post to the UI thread, so callbacks running on background threads
 * can use them.
 */
package com.valretor.visi.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;


import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpPost;
import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.async.http.BasicNameValuePair;
import com.koushikdutta.async.http.NameValuePair;
import com.koushikdutta.async.http.body.UrlEncodedFormBody;
import com.valretor.visi.model.ListRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * App-wide helpers: preferences, dialogs, formatting, device data, the shared HTTP client and the
 * signed memberapi requests, plus the data MainActivity.loadData keeps for the other screens.
 */
public class VisiUtils {

    /**
     * The action name is appended to this base without encoding, so act must already be valid in a
     * query string.
     */
    private static final String API_URL = "https://server.example/api/memberapi.php?debug=1&act=";

    /**
     * These fields start as null and hold data only once something assigns them, so code that
     * reads them must handle null before loading.
     */
    public static JSONArray productMenus;
    public static JSONObject billers;
    public static JSONArray subProductList;
    public static JSONArray dataPackageList;
    public static JSONArray emoneyArray;
    public static JSONArray bankAccounts;
    public static JSONArray newsArray;
    public static JSONArray savedContacts;
    public static JSONArray contactTypes;
    /**
     * Starts empty rather than null, so it can be iterated before anything is loaded.
     */
    public static List<ListRecord> items = new ArrayList<>();
    public static String printerAddress = "";

    public static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    public static DateFormat dashDateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);

    /**
     * Supplies the last three digits of getCompactTimestamp; it is never reset, so one count runs
     * across all callers.
     */
    private static final AtomicInteger sequence = new AtomicInteger();
    private static AsyncHttpClient httpClient;

    public static String getPref(Context context, String key) {
        // A missing key gives "", so callers test for empty text rather than null.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
    }

    public static void savePref(Context context, String key, String value) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a getPref right after this sees the new value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }

    public static void showOkDialog(final Activity activity, final String msg) {
        // runOnUiThread runs the builder at once on the UI thread and posts it from any other
        // thread, so this can be called from HTTP callbacks.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setMessage(msg)
                        .setPositiveButton("OK", null)
                        .show();
            }
        });
    }

    public static void showMessageDialog(final Activity activity, final String msg, final DialogInterface.OnClickListener onOk) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setMessage(msg)
                        .setPositiveButton("OK", onOk)
                        .show();
            }
        });
    }

    /**
     * Either listener may be null; that button then just closes the dialog.
     */
    public static void showYesNoDialog(final Activity activity, final String msg, final DialogInterface.OnClickListener yes, final DialogInterface.OnClickListener no) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setMessage(msg)
                        .setPositiveButton("Ya", yes)
                        .setNegativeButton("Tidak", no)
                        .show();
            }
        });
    }

    public static void showTitledDialog(final Activity activity, final String title, final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton("OK", null)
                        .show();
            }
        });
    }

    public static void setStatusBarColor(Activity activity, int colorRes) {
        activity.getWindow().setStatusBarColor(activity.getResources().getColor(colorRes));
    }

    public static String formatNumber(long number) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.ENGLISH);
        symbols.setGroupingSeparator('.');
        symbols.setDecimalSeparator(',');
        // Dots group the thousands and no decimals are shown: 1234567 gives "1.234.567", -5000
        // gives "-5.000" and 0 gives "0".
        return new DecimalFormat("#,##0", symbols).format(number);
    }

    /**
     * "" stays "". Text that is not a whole number is returned as it is.
     */
    public static String formatNumberString(String number) {
        if (number.isEmpty()) return "";
        try {
            // Only the parse is trimmed, so " 15000" gives "15.000". A value beyond the long
            // range, such as twenty digits, throws and is returned unchanged.
            return formatNumber(Long.parseLong(number.trim()));
        } catch (NumberFormatException e) {
            return number;
        }
    }

    public static String formatShortDate(Date date) {
        return new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(date);
    }

    public static String getCurrentDate() {
        return dateFormat.format(new Date());
    }

    public static String getCurrentDateTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());
    }

    /**
     * Time to the second plus a three-digit counter, so requests made within one second differ.
     */
    public static String getCompactTimestamp() {
        String time = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(new Date());
        // A counter value of 7 gives the suffix "007", making 17 characters in all; at a counter
        // value of 1000 the suffix wraps back to "000".
        return time + String.format(Locale.ENGLISH, "%03d", sequence.getAndIncrement() % 1000);
    }

    public static String getUnixTime() {
        // Whole seconds since the Unix epoch; the milliseconds are cut off.
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    public static String getAndroidId(Activity activity) {
        return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * A view that has not been laid out yet is measured at the window's width first.
     */
    public static Bitmap captureView(View view, Activity activity) {
        // A zero width or height means the view has not been laid out, and createBitmap rejects
        // zero sizes.
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            int width = activity.getWindow().getDecorView().getWidth();
            // Falls back to the screen width when the window itself has not been laid out yet.
            if (width == 0) width = activity.getResources().getDisplayMetrics().widthPixels;
            // An exact width with an unspecified height lets the view take its full content
            // height.
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // White is drawn first, so transparent parts of the view come out white in the image.
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Writes a PNG into the VISI folder of external storage, under a new name each time.
     */
    public static File saveBitmapToFile(Bitmap bitmap) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), "VISI");
        dir.mkdirs();
        // Each call takes a new compact timestamp, so saves made within the same second still get
        // different names.
        File file = new File(dir, "resi_" + getCompactTimestamp() + ".png");
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        return file;
    }

    /**
     * synchronized so that concurrent first calls create only one client, which every API request
     * then shares.
     */
    public static synchronized AsyncHttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = new AsyncHttpClient();
        }
        return httpClient;
    }

    public static void enqueueApiRequest(Activity activity, String act, HashMap<String, String> params, AsyncHttpClient.JSONObjectCallback callback) {
        // The callback receives the response parsed as a JSONObject; sendApiRequest sends the same
        // kind of request but with a raw string callback.
        getHttpClient().executeJSONObject(buildApiRequest(activity, act, params), callback);
    }

    public static void requestApi(Activity activity, String act, AsyncHttpClient.JSONObjectCallback callback) {
        // Sends only the signing fields, with no extra parameters.
        enqueueApiRequest(activity, act, new HashMap<String, String>(), callback);
    }

    public static void sendApiRequest(Activity activity, String act, HashMap<String, String> params, AsyncHttpClient.StringCallback callback) {
        getHttpClient().executeString(buildApiRequest(activity, act, params), callback);
    }

    /**
     * Signs the request with the stored mitra id and token, as LoginActivity.resetPassword does,
     * then adds the caller's parameters.
     */
    private static AsyncHttpRequest buildApiRequest(Activity activity, String act, HashMap<String, String> params) {
        String trxid = getCompactTimestamp();
        // If either preference is missing, getPref gives "", and that empty text goes into both
        // the field and the signature.
        String idmitra = getPref(activity, "mitraid");
        String pkey = getPref(activity, "token");

        // The caller's parameters come after the four signing fields and are added as new pairs,
        // so a caller key such as trxid would be sent twice rather than replacing the first.
        ArrayList<NameValuePair> list = new ArrayList<>();
        list.add(new BasicNameValuePair("idmitra", idmitra));
        list.add(new BasicNameValuePair("pkey", pkey));
        list.add(new BasicNameValuePair("trxid", trxid));
        list.add(new BasicNameValuePair("sign", buildSign(trxid, idmitra, pkey)));
        for (Map.Entry<String, String> param : params.entrySet()) {
            list.add(new BasicNameValuePair(param.getKey(), param.getValue()));
        }

        AsyncHttpRequest request = new AsyncHttpPost(API_URL + act);
        request.setBody(new UrlEncodedFormBody(list));
        return request;
    }

    public static String buildSign(String trxid, String idmitra, String pkey) {
        // The parts are joined with no separator; the result is the 64-character lowercase hex
        // SHA-256 of the joined text.
        return sha256(trxid + idmitra + pkey);
    }

    public static String buildExtendedSign(String trxid, String custid, String pin, String idpel, String ts) {
        // The parts are joined in this exact order with no separator, so swapping two arguments
        // changes the signature.
        return sha256(trxid + custid + pin + idpel + ts);
    }

    private static String sha256(String text) {
        try {
            // UTF-8 fixes the bytes, so the digest does not depend on the device's default
            // charset.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            // The 32 digest bytes become 64 hex characters, two for each byte.
            for (byte b : digest) {
                hex.append(ByteFormatter.toHex(b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Java platforms must provide SHA-256, so this is not expected in practice; the
            // exception is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }
}
