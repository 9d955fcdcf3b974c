// Stand-in for androidx SwipeRefreshLayout: a FrameLayout around a list; pulling down while the
// list is at its top requests a refresh, which shows a progress spinner and calls the listener.
package androidx.swiperefreshlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class SwipeRefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private OnRefreshListener listener;
    private boolean refreshing;
    private ProgressBar progress;
    private final int touchSlop;
    private final int triggerDistance;
    private float downY;
    private boolean dragging;

    public SwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        triggerDistance = (int) (64 * context.getResources().getDisplayMetrics().density);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        if (refreshing && progress == null) {
            progress = new ProgressBar(getContext());
            addView(progress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                    Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        }
        if (progress != null) {
            // The spinner is a plain ProgressBar that is shown or hidden at once, whereas androidx
            // animates a circle that follows the pull.
            progress.setVisibility(refreshing ? View.VISIBLE : View.GONE);
            if (refreshing)
                progress.bringToFront();
        }
    }

    /**
     * isEnabled is never checked, whereas androidx ignores pulls while the layout is disabled.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                startDragIfPulled(ev);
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
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                startDragIfPulled(ev);
                break;
            case MotionEvent.ACTION_UP:
                if (dragging && ev.getY() - downY > triggerDistance) {
                    setRefreshing(true);
                    if (listener != null)
                        listener.onRefresh();
                }
                dragging = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        // The gesture is always claimed, whereas androidx returns false while refreshing, while
        // disabled, or when the child can still scroll up.
        return true;
    }

    private void startDragIfPulled(MotionEvent ev) {
        if (!dragging && !refreshing && !canChildScrollUp() && ev.getY() - downY > touchSlop)
            dragging = true;
    }

    private boolean canChildScrollUp() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != progress && child.canScrollVertically(-1))
                return true;
        }
        return false;
    }
}
