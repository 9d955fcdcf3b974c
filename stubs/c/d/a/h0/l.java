/* Stand-in for AndroidAsync's AsyncHttpPost under its obfuscated name (c.d.a.h0.l). */
package c.d.a.h0;

public class l extends m {
    public l(String url) {
        super(url, "POST");
    }
}
