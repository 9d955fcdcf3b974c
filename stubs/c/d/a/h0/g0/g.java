/* Stand-in for AndroidAsync's UrlEncodedFormBody under its obfuscated name (c.d.a.h0.g0.g). */
package c.d.a.h0.g0;

import com.koushikdutta.async.http.NameValuePair;
import com.koushikdutta.async.http.body.UrlEncodedFormBody;

import java.util.ArrayList;
import java.util.List;

import c.d.a.h0.a0;

public class g extends UrlEncodedFormBody {
    public g(List<a0> parameters) {
        super(new ArrayList<NameValuePair>(parameters));
    }
}
