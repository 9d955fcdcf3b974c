/* Stand-in for AndroidAsync's AsyncHttpPost: a POST request. */
package com.koushikdutta.async.http;

public class AsyncHttpPost extends AsyncHttpRequest {
    public AsyncHttpPost(String url) {
        super(url, "POST");
    }
}
