/* Stand-in for AndroidAsync's UrlEncodedFormBody: an application/x-www-form-urlencoded request body. */
package com.koushikdutta.async.http.body;

import com.koushikdutta.async.http.NameValuePair;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.List;

public class UrlEncodedFormBody {
    private final List<NameValuePair> parameters;

    public UrlEncodedFormBody(List<NameValuePair> parameters) {
        this.parameters = parameters;
    }

    public String getContentType() {
        return "application/x-www-form-urlencoded";
    }

    public void write(OutputStream out) throws IOException {
        StringBuilder b = new StringBuilder();
        for (NameValuePair pair : parameters) {
            if (pair.getValue() == null) continue;
            if (b.length() > 0) b.append('&');
            b.append(URLEncoder.encode(pair.getName(), "UTF-8"));
            b.append('=');
            b.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }
        out.write(b.toString().getBytes("UTF-8"));
    }
}
