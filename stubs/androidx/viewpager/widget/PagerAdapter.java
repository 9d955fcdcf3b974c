// Stand-in for androidx.viewpager's PagerAdapter: supplies the pages of a ViewPager; each page is
// added to the pager by instantiateItem and known by the key object it returns.
package androidx.viewpager.widget;

import android.view.View;
import android.view.ViewGroup;

/**
 * androidx's notifyDataSetChanged, startUpdate and finishUpdate are absent here.
 */
public abstract class PagerAdapter {

    public abstract int getCount();

    public CharSequence getPageTitle(int position) {
        return null;
    }

    public abstract Object instantiateItem(ViewGroup container, int position);

    public abstract void destroyItem(ViewGroup container, int position, Object object);

    public abstract boolean isViewFromObject(View view, Object object);
}
