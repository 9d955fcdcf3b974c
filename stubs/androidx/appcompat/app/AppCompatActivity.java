// Stand-in for appcompat's AppCompatActivity: a FragmentActivity whose support action bar
// is the framework action bar built from a Toolbar (the theme has no window action bar).
package androidx.appcompat.app;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        // Builds a new wrapper on every call, whereas appcompat returns the same ActionBar
        // instance each time.
        return bar == null ? null : new ActionBar(bar);
    }
}
