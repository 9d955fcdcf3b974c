/* Stand-in for Ion's LoadBuilder (obfuscated com.koushikdutta.ion.e0.h): a = load(url). */
package com.koushikdutta.ion.e0;

public interface h {
    d_2 a(String url);
}
