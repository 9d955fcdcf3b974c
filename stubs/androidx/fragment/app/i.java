// Stand-in for androidx.fragment's FragmentManager under its obfuscated name `i`; the work is in
// FragmentManager.
package androidx.fragment.app;

public class i extends FragmentManager {
    i(FragmentActivity host, Fragment parent) {
        super(host, parent);
    }
}
