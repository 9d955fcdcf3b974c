// Stand-in for androidx.fragment's other fragment pager adapter (obfuscated `o`): the work is in m;
// getCount/getPageTitle/getItem and their obfuscated names c/e/p lead to one another, so a
// subclass may override either set.
package androidx.fragment.app;

public abstract class o extends m {

    public o(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return c();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return e(position);
    }

    @Override
    public Fragment getItem(int position) {
        return p(position);
    }

    // getCount
    public int c() {
        return 0;
    }

    // getPageTitle
    public CharSequence e(int position) {
        return null;
    }

    // getItem
    public Fragment p(int position) {
        return null;
    }
}
