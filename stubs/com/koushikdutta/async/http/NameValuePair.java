/* Stand-in for AndroidAsync's NameValuePair: one form field. */
package com.koushikdutta.async.http;

public interface NameValuePair {
    String getName();

    String getValue();
}
