// Stand-in for androidx.recyclerview's LinearLayoutManager: tells a RecyclerView to lay its rows
// out as a vertical or horizontal list.
package androidx.recyclerview.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    public LinearLayoutManager(Context context) {
        this(context, VERTICAL, false);
    }

    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        // Any orientation value is accepted, and anything but VERTICAL lays out horizontally,
        // whereas androidx throws.
        this.orientation = orientation;
        this.reverseLayout = reverseLayout;
    }
}
