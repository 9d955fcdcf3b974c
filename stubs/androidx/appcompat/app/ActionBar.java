// Stand-in for appcompat's ActionBar: wraps the framework action bar that
// AppCompatActivity.setSupportActionBar installs from a Toolbar.
package androidx.appcompat.app;

public class ActionBar {
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void setTitle(CharSequence title) {
        bar.setTitle(title);
    }

    // setTitle
    public void A(CharSequence title) {
        bar.setTitle(title);
    }

    // setDisplayHomeAsUpEnabled
    public void t(boolean enabled) {
        bar.setDisplayHomeAsUpEnabled(enabled);
    }

    // setDisplayShowHomeEnabled
    public void u(boolean enabled) {
        bar.setDisplayShowHomeEnabled(enabled);
    }

    // setDisplayShowTitleEnabled
    public void v(boolean enabled) {
        bar.setDisplayShowTitleEnabled(enabled);
    }

    // setHomeButtonEnabled
    public void y(boolean enabled) {
        bar.setHomeButtonEnabled(enabled);
    }

    // hide
    public void l() {
        bar.hide();
    }
}
