/* Stand-in for AndroidAsync's multipart StringPart under its obfuscated name (c.d.a.h0.g0.f): a named text field. */
package c.d.a.h0.g0;

public class f_2 {
    private final String name;
    private final String value;

    public f_2(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
