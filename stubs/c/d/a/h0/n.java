/* Stand-in for AndroidAsync's AsyncHttpResponse under its obfuscated name (c.d.a.h0.n). */
package c.d.a.h0;

import com.koushikdutta.async.http.AsyncHttpResponse;

public interface n extends AsyncHttpResponse {
}
