/* Stand-in for Ion's bitmap future builder (obfuscated com.koushikdutta.ion.e0.c): g = asBitmap(). */
package com.koushikdutta.ion.e0;

import android.graphics.Bitmap;

import java.util.concurrent.Future;

public interface c_2 {
    Future<Bitmap> g();
}
