/* Stand-in for Ion's bitmap future builder (obfuscated com.koushikdutta.ion.e0.c): g = asBitmap(),
 * whose result comes through the future's callback. */
package com.koushikdutta.ion.e0;

import android.graphics.Bitmap;

import com.koushikdutta.ion.ResponseFuture;

public interface c_2 {
    ResponseFuture<Bitmap> g();
}
