/*
 * Stand-in for Ion's request builder: a URL, then either a bitmap (asBitmap) or a String answer
 * (asString), the latter sent as a multipart/form-data POST when parts or a file were added.
 */
package com.koushikdutta.ion;

import android.graphics.Bitmap;

import com.koushikdutta.async.http.body.StringPart;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class IonRequestBuilder {
    private String url;
    private int timeout = 30000;
    private ProgressCallback progress;
    private final List<StringPart> parts = new ArrayList<>();
    private String fileName;
    private File file;

    IonRequestBuilder() {
    }

    public IonRequestBuilder load(String url) {
        this.url = url;
        return this;
    }

    public IonRequestBuilder uploadProgressHandler(ProgressCallback callback) {
        progress = callback;
        return this;
    }

    public IonRequestBuilder setTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    public IonRequestBuilder addMultipartParts(StringPart part) {
        parts.add(part);
        return this;
    }

    public IonRequestBuilder setMultipartFile(String name, File file) {
        fileName = name;
        this.file = file;
        return this;
    }

    public ResponseFuture<Bitmap> asBitmap() {
        return start(() -> Ion.loadBitmap(url, timeout));
    }

    public ResponseFuture<String> asString() {
        return start(this::send);
    }

    /** Runs the work on Ion's executor and completes the returned future with its result or error. */
    private static <T> ResponseFuture<T> start(final Callable<T> work) {
        final ResponseFuture<T> future = new ResponseFuture<>();
        Ion.executor.execute(() -> {
            T result = null;
            Exception error = null;
            try {
                result = work.call();
            } catch (Exception e) {
                error = e;
            }
            future.complete(error, result);
        });
        return future;
    }

    private String send() throws IOException {
        HttpURLConnection conn = Ion.open(url, timeout);
        try {
            if (!parts.isEmpty() || file != null) writeMultipart(conn);
            return Ion.readString(conn);
        } finally {
            conn.disconnect();
        }
    }

    private void writeMultipart(HttpURLConnection conn) throws IOException {
        String boundary = "----IonBoundary" + System.currentTimeMillis();
        StringBuilder head = new StringBuilder();
        for (StringPart part : parts) {
            head.append("--").append(boundary).append("\r\n");
            head.append("Content-Disposition: form-data; name=\"").append(part.getName()).append("\"\r\n\r\n");
            head.append(part.getValue()).append("\r\n");
        }
        if (file != null) {
            head.append("--").append(boundary).append("\r\n");
            head.append("Content-Disposition: form-data; name=\"").append(fileName)
                    .append("\"; filename=\"").append(file.getName()).append("\"\r\n");
            head.append("Content-Type: image/jpeg\r\n\r\n");
        }
        byte[] headBytes = head.toString().getBytes("UTF-8");
        byte[] tailBytes = ((file != null ? "\r\n" : "") + "--" + boundary + "--\r\n").getBytes("UTF-8");
        long total = headBytes.length + (file != null ? file.length() : 0) + tailBytes.length;

        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        conn.setFixedLengthStreamingMode(total);
        OutputStream out = conn.getOutputStream();
        long written = headBytes.length;
        out.write(headBytes);
        report(written, total);
        if (file != null) {
            InputStream in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                written += count;
                report(written, total);
            }
            in.close();
        }
        out.write(tailBytes);
        report(total, total);
        out.close();
    }

    private void report(final long written, final long total) {
        if (progress != null) Ion.post(() -> progress.onProgress(written, total));
    }
}
