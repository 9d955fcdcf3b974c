// Stand-in for androidx.fragment's FragmentManager: keeps the fragments added to an activity (or
// to a parent fragment), creates their views and carries them through resume, pause and stop.
package androidx.fragment.app;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class FragmentManager {
    private final FragmentActivity host;
    private final Fragment parent;
    private final ArrayList<Fragment> added = new ArrayList<>();
    private int state = Fragment.CREATED;

    FragmentManager(FragmentActivity host, Fragment parent) {
        this.host = host;
        this.parent = parent;
        if (parent != null) {
            state = parent.state;
        }
    }

    FragmentActivity getHost() {
        return parent != null ? parent.activity : host;
    }

    void addFragment(Fragment f) {
        if (!added.contains(f)) {
            added.add(f);
        }
        f.manager = this;
        f.activity = getHost();
        if (f.state == Fragment.INITIALIZING) {
            f.state = Fragment.CREATED;
            // Always passes null, where androidx hands over the saved state of a restored
            // fragment.
            f.onCreate(null);
        }
    }

    View createView(Fragment f, ViewGroup container) {
        if (!f.viewCreated) {
            f.view = f.onCreateView(f.activity.getLayoutInflater(), container, null);
            f.viewCreated = true;
        }
        moveFragment(f, state);
        return f.view;
    }

    void removeFragment(Fragment f) {
        // A removed fragment is only paused and stopped; the onDestroyView and onDestroy that
        // androidx calls do not exist here.
        moveFragment(f, Fragment.CREATED);
        f.view = null;
        f.viewCreated = false;
        added.remove(f);
    }

    void moveTo(int newState) {
        state = newState;
        for (Fragment f : new ArrayList<>(added)) {
            if (f.viewCreated) {
                moveFragment(f, newState);
            }
        }
    }

    private void moveFragment(Fragment f, int target) {
        if (f.state >= Fragment.RESUMED && target < Fragment.RESUMED) {
            f.state = Fragment.STARTED;
            f.onPause();
        }
        if (f.state >= Fragment.STARTED && target < Fragment.STARTED) {
            f.state = Fragment.CREATED;
            f.onStop();
        }
        boolean resume = f.state < Fragment.RESUMED && target >= Fragment.RESUMED;
        f.state = Math.max(target, Fragment.CREATED);
        if (resume) {
            f.onResume();
        }
        if (f.child != null) {
            f.child.moveTo(f.state);
        }
    }
}
