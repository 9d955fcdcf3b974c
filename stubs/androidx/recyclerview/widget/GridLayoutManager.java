// Stand-in for androidx.recyclerview's GridLayoutManager: tells a RecyclerView to lay its items out
// in rows of spanCount equal columns.
package androidx.recyclerview.widget;

import android.content.Context;

public class GridLayoutManager extends LinearLayoutManager {

    public static class LayoutParams extends RecyclerView.LayoutParams {
        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }

    /**
     * A spanCount below 1 is kept here and acts as 1, whereas androidx throws.
     */
    public GridLayoutManager(Context context, int spanCount) {
        super(context);
        this.spanCount = spanCount;
    }
}
