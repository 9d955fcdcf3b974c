// Stand-in for androidx DrawerLayout: a FrameLayout holding the content and a drawer child
// (layout_gravity start or end) that is shown when opened and hidden when closed.
package androidx.drawerlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class DrawerLayout extends FrameLayout {

    public interface DrawerListener {
        // onDrawerClosed
        void a(View drawerView);

        // onDrawerOpened
        void b(View drawerView);
    }

    private final List<DrawerListener> listeners = new ArrayList<>();

    public DrawerLayout(Context context) {
        super(context);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (isDrawerView(child))
            child.setVisibility(View.GONE);
    }

    // addDrawerListener
    public void a(DrawerListener listener) {
        listeners.add(listener);
    }

    // isDrawerOpen
    public boolean C(int gravity) {
        View drawer = findDrawer(gravity);
        return drawer != null && drawer.getVisibility() == View.VISIBLE;
    }

    // openDrawer
    public void K(int gravity) {
        View drawer = requireDrawer(gravity);
        if (drawer.getVisibility() == View.VISIBLE)
            return;
        drawer.setVisibility(View.VISIBLE);
        for (DrawerListener listener : new ArrayList<>(listeners))
            listener.b(drawer);
    }

    // closeDrawer
    public void d(int gravity) {
        closeDrawer(requireDrawer(gravity));
    }

    // closeDrawers
    public void h() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (isDrawerView(child))
                closeDrawer(child);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (isDrawerView(child) && child.getVisibility() == View.VISIBLE
                        && (ev.getX() < child.getLeft() || ev.getX() >= child.getRight())) {
                    h();
                    return true;
                }
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    private void closeDrawer(View drawer) {
        if (drawer.getVisibility() != View.VISIBLE)
            return;
        drawer.setVisibility(View.GONE);
        for (DrawerListener listener : new ArrayList<>(listeners))
            listener.a(drawer);
    }

    private View requireDrawer(int gravity) {
        View drawer = findDrawer(gravity);
        if (drawer == null)
            throw new IllegalArgumentException("No drawer view found with gravity " + gravity);
        return drawer;
    }

    private View findDrawer(int gravity) {
        int side = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (isDrawerView(child) && drawerSide(child) == side)
                return child;
        }
        return null;
    }

    private boolean isDrawerView(View child) {
        int side = drawerSide(child);
        return side == Gravity.LEFT || side == Gravity.RIGHT;
    }

    private int drawerSide(View child) {
        int gravity = ((LayoutParams) child.getLayoutParams()).gravity;
        if (gravity == LayoutParams.UNSPECIFIED_GRAVITY)
            return 0;
        return Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
    }
}
