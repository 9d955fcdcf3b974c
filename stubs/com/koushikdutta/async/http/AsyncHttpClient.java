/*
 * Stand-in for AndroidAsync's AsyncHttpClient: runs each request with HttpURLConnection on a
 * background thread and calls back there with the body as a String or a JSONObject, or the error.
 */
package com.koushikdutta.async.http;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import standin.Hosts;

public class AsyncHttpClient {
    private static AsyncHttpClient defaultInstance;
    private static final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "AsyncHttpClient");
        t.setDaemon(true);
        return t;
    });

    public static abstract class StringCallback {
        public abstract void onCompleted(Exception e, AsyncHttpResponse source, String result);
    }

    public static abstract class JSONObjectCallback {
        public abstract void onCompleted(Exception e, AsyncHttpResponse source, JSONObject result);
    }

    private static class Response implements AsyncHttpResponse {
        String body;
    }

    public static synchronized AsyncHttpClient getDefaultInstance() {
        if (defaultInstance == null) defaultInstance = new AsyncHttpClient();
        return defaultInstance;
    }

    public void executeString(final AsyncHttpRequest request, final StringCallback callback) {
        executor.execute(() -> {
            Response response = null;
            Exception error = null;
            try {
                response = execute(request);
            } catch (Exception e) {
                error = e;
            }
            callback.onCompleted(error, response, response == null ? null : response.body);
        });
    }

    public void executeJSONObject(final AsyncHttpRequest request, final JSONObjectCallback callback) {
        executor.execute(() -> {
            Response response = null;
            JSONObject result = null;
            Exception error = null;
            try {
                response = execute(request);
                result = new JSONObject(response.body);
            } catch (Exception e) {
                error = e;
            }
            callback.onCompleted(error, response, result);
        });
    }

    private Response execute(AsyncHttpRequest request) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(Hosts.url(request.url)).openConnection();
        try {
            conn.setConnectTimeout(request.timeout);
            conn.setReadTimeout(request.timeout);
            conn.setRequestMethod(request.method);
            if (request.body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", request.body.getContentType());
                OutputStream out = conn.getOutputStream();
                request.body.write(out);
                out.close();
            }
            InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) bytes.write(buffer, 0, count);
                in.close();
            }
            Response response = new Response();
            response.body = bytes.toString("UTF-8");
            return response;
        } finally {
            conn.disconnect();
        }
    }
}
