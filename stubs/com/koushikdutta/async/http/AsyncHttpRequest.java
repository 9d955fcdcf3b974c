/* Stand-in for AndroidAsync's AsyncHttpRequest: method, URL, body and timeout of one request. */
package com.koushikdutta.async.http;

import com.koushikdutta.async.http.body.UrlEncodedFormBody;

public class AsyncHttpRequest {
    final String url;
    final String method;
    UrlEncodedFormBody body;
    int timeout = 30000;

    public AsyncHttpRequest(String url, String method) {
        this.url = url;
        this.method = method;
    }

    public void setBody(UrlEncodedFormBody body) {
        this.body = body;
    }

    public AsyncHttpRequest setTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }
}
