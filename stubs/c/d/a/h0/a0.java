/* Stand-in for AndroidAsync's NameValuePair under its obfuscated name (c.d.a.h0.a0): a() = getName(). */
package c.d.a.h0;

import com.koushikdutta.async.http.NameValuePair;

public interface a0 extends NameValuePair {
    String a();
}
