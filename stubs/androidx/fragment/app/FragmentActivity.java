// Stand-in for androidx.fragment's FragmentActivity: an Activity that holds the support fragment
// manager and moves its fragments along with its own start/resume/pause/stop.
package androidx.fragment.app;

import android.app.Activity;

/**
 * Has no onCreate, onDestroy or state-saving hooks, so fragments are never destroyed or restored
 * as androidx FragmentActivity does.
 */
public class FragmentActivity extends Activity {
    private final FragmentManager fragments = new FragmentManager(this, null);

    public FragmentActivity() {
    }

    public FragmentManager getSupportFragmentManager() {
        return fragments;
    }

    @Override
    protected void onStart() {
        super.onStart();
        fragments.moveTo(Fragment.STARTED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        fragments.moveTo(Fragment.RESUMED);
    }

    @Override
    protected void onPause() {
        fragments.moveTo(Fragment.STARTED);
        super.onPause();
    }

    @Override
    protected void onStop() {
        fragments.moveTo(Fragment.CREATED);
        super.onStop();
    }
}
