/* Stand-in for Ion under its obfuscated name (com.koushikdutta.ion.k): q = with(ImageView), r = with(Context). */
package com.koushikdutta.ion;

import android.content.Context;
import android.widget.ImageView;

import com.koushikdutta.ion.e0.e_2;
import com.koushikdutta.ion.e0.h;

public class k extends Ion {
    k() {
    }

    public static e_2 q(ImageView view) {
        return with(view);
    }

    public static h r(Context context) {
        return with(context);
    }
}
