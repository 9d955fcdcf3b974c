/* Stand-in for AndroidAsync's multipart StringPart: a named text field. */
package com.koushikdutta.async.http.body;

public class StringPart {
    private final String name;
    private final String value;

    public StringPart(String name, String value) {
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
