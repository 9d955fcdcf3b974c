/*
 * Stand-in for Ion: loads images into ImageViews, fetches bitmaps and sends requests (multipart
 * uploads included) with HttpURLConnection on background threads; results reach the main thread.
 */
package com.koushikdutta.ion;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import standin.Hosts;

public class Ion {
    static final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Ion");
        t.setDaemon(true);
        return t;
    });
    private static Handler mainHandler;
    private static Ion defaultInstance;
    private final ConscryptMiddleware conscrypt = new ConscryptMiddleware();

    public static class ConscryptMiddleware {
        // No Conscrypt here: connections use the platform's TLS.
        public void enable(boolean enable) {
        }
    }

    Ion() {
    }

    public static IonImageViewRequestBuilder with(ImageView view) {
        return new IonImageViewRequestBuilder(view);
    }

    public static IonRequestBuilder with(Context context) {
        return new IonRequestBuilder();
    }

    public static synchronized Ion getDefault(Context context) {
        if (defaultInstance == null) defaultInstance = new Ion();
        return defaultInstance;
    }

    public ConscryptMiddleware getConscryptMiddleware() {
        return conscrypt;
    }

    static synchronized void post(Runnable r) {
        if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(r);
    }

    static HttpURLConnection open(String url, int timeout) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(Hosts.url(url)).openConnection();
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        return conn;
    }

    static String readString(HttpURLConnection conn) throws IOException {
        InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) bytes.write(buffer, 0, count);
            in.close();
        }
        return bytes.toString("UTF-8");
    }

    static Bitmap loadBitmap(String url, int timeout) throws IOException {
        HttpURLConnection conn = open(url, timeout);
        try {
            InputStream in = conn.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            if (bitmap == null) throw new IOException("Failed to decode bitmap");
            return bitmap;
        } finally {
            conn.disconnect();
        }
    }
}
