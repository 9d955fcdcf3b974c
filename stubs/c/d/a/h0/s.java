/* Stand-in for AndroidAsync's BasicNameValuePair under its obfuscated name (c.d.a.h0.s). */
package c.d.a.h0;

import com.koushikdutta.async.http.BasicNameValuePair;

public class s extends BasicNameValuePair implements a0 {
    public s(String name, String value) {
        super(name, value);
    }

    @Override
    public String a() {
        return getName();
    }
}
