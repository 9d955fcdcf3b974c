/*
 * Stand-in for Ion's request builder (obfuscated com.koushikdutta.ion.e0.d): b = upload progress,
 * e = timeout, c = multipart part, f = multipart file, d = asString().
 */
package com.koushikdutta.ion.e0;

import com.koushikdutta.ion.ProgressCallback;
import com.koushikdutta.ion.ResponseFuture;

import java.io.File;

import c.d.a.h0.g0.f_2;

public interface d_2 {
    d_2 b(ProgressCallback callback);

    d_2 e(int timeout);

    d_2 c(f_2 part);

    d_2 f(String name, File file);

    ResponseFuture<String> d();
}
