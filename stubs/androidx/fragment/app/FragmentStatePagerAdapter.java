// Stand-in for androidx.fragment's FragmentStatePagerAdapter: each page is the view of the
// fragment getItem returns, added to the given FragmentManager and removed from it again when the
// page is destroyed.
package androidx.fragment.app;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

public abstract class FragmentStatePagerAdapter extends PagerAdapter {
    private final FragmentManager manager;

    public FragmentStatePagerAdapter(FragmentManager fm) {
        manager = fm;
    }

    public abstract Fragment getItem(int position);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = getItem(position);
        manager.addFragment(fragment);
        View view = manager.createView(fragment, container);
        if (view != null) {
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            container.addView(view);
        }
        return fragment;
    }

    /**
     * The page's fragment is removed without its state being saved, whereas androidx saves that
     * state and restores it when the page is made again.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment.view != null) {
            container.removeView(fragment.view);
        }
        manager.removeFragment(fragment);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).view == view;
    }
}
