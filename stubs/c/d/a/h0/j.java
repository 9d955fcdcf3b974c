/* Stand-in for AndroidAsync's AsyncHttpClient under its obfuscated name (c.d.a.h0.j); i and k are its callbacks. */
package c.d.a.h0;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpResponse;

import org.json.JSONObject;

public class j extends AsyncHttpClient {

    public static abstract class i extends AsyncHttpClient.JSONObjectCallback {
        public abstract void a(Exception e, n response, JSONObject result);

        @Override
        public void onCompleted(Exception e, AsyncHttpResponse source, JSONObject result) {
            a(e, (n) source, result);
        }
    }

    public static abstract class k extends AsyncHttpClient.StringCallback {
        public abstract void a(Exception e, n response, String result);

        @Override
        public void onCompleted(Exception e, AsyncHttpResponse source, String result) {
            a(e, (n) source, result);
        }
    }

    public void p(m request, k callback) {
        executeString(request, callback);
    }
}
