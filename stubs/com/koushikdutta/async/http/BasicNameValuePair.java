/* Stand-in for AndroidAsync's BasicNameValuePair: a form field with a name and a value. */
package com.koushikdutta.async.http;

public class BasicNameValuePair implements NameValuePair {
    private final String name;
    private final String value;

    public BasicNameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getValue() {
        return value;
    }
}
