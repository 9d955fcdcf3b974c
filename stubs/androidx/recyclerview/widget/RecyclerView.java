// Stand-in for androidx.recyclerview's RecyclerView: a ViewGroup that makes and binds one holder
// per adapter item and lays the rows out as its layout manager says (one column if none); no
// recycling, scrolled by dragging.
package androidx.recyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RecyclerView extends ViewGroup {
    private static final int NO_POSITION = -1;

    public static abstract class LayoutManager {
        int orientation = LinearLayoutManager.VERTICAL;
        int spanCount = 1;
        boolean reverseLayout;
    }

    public static abstract class Adapter<VH extends ViewHolder> {
        final List<RecyclerView> attached = new ArrayList<>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        /**
         * Every attached list is rebuilt before this returns, calling onCreateViewHolder and
         * onBindViewHolder for all items, whereas androidx only marks the data changed and rebinds
         * on the next layout pass.
         */
        public final void notifyDataSetChanged() {
            for (RecyclerView rv : new ArrayList<>(attached)) {
                rv.rebuild();
            }
        }
    }

    public static abstract class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return position;
        }
    }

    public static class LayoutParams extends MarginLayoutParams {
        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    private Adapter adapter;
    private LayoutManager layoutManager;
    private final List<ViewHolder> holders = new ArrayList<>();
    private boolean hasFixedSize;
    private int contentExtent;
    private float lastTouch;
    private boolean dragging;

    public RecyclerView(Context context) {
        super(context);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLayoutManager(LayoutManager layout) {
        layoutManager = layout;
        scrollTo(0, 0);
        requestLayout();
    }

    public void setHasFixedSize(boolean hasFixedSize) {
        // The flag is stored but never read, whereas androidx uses it to skip re-measuring the
        // list when the adapter's contents change.
        this.hasFixedSize = hasFixedSize;
    }

    public void setAdapter(Adapter newAdapter) {
        if (adapter != null) {
            adapter.attached.remove(this);
        }
        adapter = newAdapter;
        if (adapter != null) {
            adapter.attached.add(this);
        }
        scrollTo(0, 0);
        rebuild();
    }

    void rebuild() {
        for (ViewHolder holder : holders) {
            holder.position = NO_POSITION;
        }
        holders.clear();
        removeAllViews();
        if (adapter != null) {
            bindAll(adapter);
        }
    }

    /**
     * A new holder is made and bound for every item, even ones far off screen, and holders are
     * never reused, whereas androidx binds only the rows it shows and recycles holders by view
     * type.
     */
    private <VH extends ViewHolder> void bindAll(Adapter<VH> a) {
        for (int pos = 0; pos < a.getItemCount(); pos++) {
            VH holder = a.onCreateViewHolder(this, a.getItemViewType(pos));
            holder.position = pos;
            a.onBindViewHolder(holder, pos);
            holders.add(holder);
            addView(holder.itemView);
        }
    }

    private boolean vertical() {
        return layoutManager == null || layoutManager.orientation == LinearLayoutManager.VERTICAL;
    }

    private int spanCount() {
        return layoutManager == null ? 1 : Math.max(1, layoutManager.spanCount);
    }

    private List<View> items() {
        List<View> views = new ArrayList<>();
        for (int n = 0; n < getChildCount(); n++) {
            if (getChildAt(n).getVisibility() != GONE) {
                views.add(getChildAt(n));
            }
        }
        if (layoutManager != null && layoutManager.reverseLayout) {
            Collections.reverse(views);
        }
        return views;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        boolean vertical = vertical();
        int span = spanCount();
        int padH = getPaddingLeft() + getPaddingRight();
        int padV = getPaddingTop() + getPaddingBottom();
        int crossSpec = vertical ? widthSpec : heightSpec;
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int cellSpec = unspecified;
        if (MeasureSpec.getMode(crossSpec) != MeasureSpec.UNSPECIFIED) {
            int cell = Math.max(0, MeasureSpec.getSize(crossSpec) - (vertical ? padH : padV)) / span;
            cellSpec = MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY);
        }
        List<View> views = items();
        int main = 0;
        int cross = 0;
        for (int start = 0; start < views.size(); start += span) {
            int lineMain = 0;
            int lineCross = 0;
            for (int k = start; k < Math.min(views.size(), start + span); k++) {
                View child = views.get(k);
                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                int mh = lp.leftMargin + lp.rightMargin;
                int mv = lp.topMargin + lp.bottomMargin;
                if (vertical) {
                    child.measure(getChildMeasureSpec(cellSpec, mh, lp.width), getChildMeasureSpec(unspecified, mv, lp.height));
                    lineMain = Math.max(lineMain, child.getMeasuredHeight() + mv);
                    lineCross += child.getMeasuredWidth() + mh;
                } else {
                    child.measure(getChildMeasureSpec(unspecified, mh, lp.width), getChildMeasureSpec(cellSpec, mv, lp.height));
                    lineMain = Math.max(lineMain, child.getMeasuredWidth() + mh);
                    lineCross += child.getMeasuredHeight() + mv;
                }
            }
            main += lineMain;
            cross = Math.max(cross, lineCross);
        }
        contentExtent = main;
        int width = vertical ? cross + padH : main + padH;
        int height = vertical ? main + padV : cross + padV;
        setMeasuredDimension(resolveSize(width, widthSpec), resolveSize(height, heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        boolean vertical = vertical();
        int span = spanCount();
        int cell = (vertical ? getWidth() - getPaddingLeft() - getPaddingRight()
                : getHeight() - getPaddingTop() - getPaddingBottom()) / span;
        List<View> views = items();
        int main = vertical ? getPaddingTop() : getPaddingLeft();
        for (int start = 0; start < views.size(); start += span) {
            int crossPos = vertical ? getPaddingLeft() : getPaddingTop();
            int lineMain = 0;
            for (int k = start; k < Math.min(views.size(), start + span); k++) {
                View child = views.get(k);
                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                int left = (vertical ? crossPos : main) + lp.leftMargin;
                int top = (vertical ? main : crossPos) + lp.topMargin;
                child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
                lineMain = Math.max(lineMain, vertical
                        ? child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin
                        : child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin);
                crossPos += cell;
            }
            main += lineMain;
        }
        scrollToOffset(vertical ? getScrollY() : getScrollX());
    }

    /**
     * computeVerticalScrollRange and the related methods are not overridden, so
     * canScrollVertically stays false even after scrolling, whereas androidx reports its real
     * offset and range.
     */
    private int scrollRange() {
        return vertical()
                ? Math.max(0, contentExtent + getPaddingTop() + getPaddingBottom() - getHeight())
                : Math.max(0, contentExtent + getPaddingLeft() + getPaddingRight() - getWidth());
    }

    private void scrollToOffset(int offset) {
        offset = Math.max(0, Math.min(offset, scrollRange()));
        if (vertical()) {
            // The whole content moves with View.scrollTo, so getScrollX and getScrollY carry the
            // offset, whereas androidx moves the child views and does not support scrollTo.
            scrollTo(0, offset);
        } else {
            scrollTo(offset, 0);
        }
    }

    private float touchCoordinate(MotionEvent ev) {
        return vertical() ? ev.getY() : ev.getX();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouch = touchCoordinate(ev);
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (scrollRange() > 0 && Math.abs(touchCoordinate(ev) - lastTouch) > slop) {
                    dragging = true;
                    lastTouch = touchCoordinate(ev);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (scrollRange() <= 0) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouch = touchCoordinate(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                int delta = (int) (lastTouch - touchCoordinate(ev));
                lastTouch = touchCoordinate(ev);
                scrollToOffset((vertical() ? getScrollY() : getScrollX()) + delta);
                break;
            // Lifting the finger stops the scroll at once, whereas androidx flings on with the
            // remaining velocity.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return true;
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams ? new LayoutParams((MarginLayoutParams) p) : new LayoutParams(p);
    }
}
