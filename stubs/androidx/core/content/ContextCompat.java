// Stand-in for androidx ContextCompat: the context helper the app calls.
package androidx.core.content;

import android.content.Context;

public class ContextCompat {

    public static int getColor(Context context, int id) {
        // Needs API 23; ContextCompat falls back to Resources.getColor on older versions.
        return context.getColor(id);
    }
}
