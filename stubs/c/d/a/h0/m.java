/* Stand-in for AndroidAsync's AsyncHttpRequest under its obfuscated name (c.d.a.h0.m): v = setBody, z = setTimeout. */
package c.d.a.h0;

import com.koushikdutta.async.http.AsyncHttpRequest;

import c.d.a.h0.g0.g;

public class m extends AsyncHttpRequest {
    public m(String url, String method) {
        super(url, method);
    }

    public void v(g body) {
        setBody(body);
    }

    public m z(int timeout) {
        setTimeout(timeout);
        return this;
    }
}
