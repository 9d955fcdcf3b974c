/* Stand-in for Ion's ImageView request builder (obfuscated com.koushikdutta.ion.e0.e): b = placeholder, c = error, a = load. */
package com.koushikdutta.ion.e0;

public interface e_2 {
    e_2 b(int placeholderRes);

    e_2 c(int errorRes);

    void a(String url);
}
