// Stand-in for androidx.fragment's FragmentPagerAdapter: pages are made and dropped as in
// FragmentStatePagerAdapter, which does the work.
package androidx.fragment.app;

/**
 * androidx's FragmentPagerAdapter extends PagerAdapter directly and keeps each page's fragment
 * once made.
 */
public abstract class FragmentPagerAdapter extends FragmentStatePagerAdapter {

    public FragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }
}
