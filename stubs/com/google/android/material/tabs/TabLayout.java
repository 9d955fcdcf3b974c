// Stand-in for Material's TabLayout: a row of tab views built from a ViewPager's page titles;
// selecting a tab turns the pager, and a page change selects its tab. `g` is TabLayout.Tab.
package com.google.android.material.tabs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

public class TabLayout extends LinearLayout {

    // Tab
    public class g {
        final int position;
        final TextView view;

        g(int position, CharSequence text) {
            this.position = position;
            view = new TextView(getContext());
            view.setText(text);
            view.setGravity(Gravity.CENTER);
            int pad = (int) (12 * getResources().getDisplayMetrics().density);
            view.setPadding(pad, pad, pad, pad);
            view.setClickable(true);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    l();
                }
            });
        }

        // select
        public void l() {
            selectTab(this);
        }
    }

    private final List<g> tabs = new ArrayList<>();
    private g selected;
    private ViewPager viewPager;
    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            g tab = w(position);
            if (tab != null) {
                tab.l();
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    public TabLayout(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setupWithViewPager(ViewPager pager) {
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageListener);
        }
        viewPager = pager;
        removeAllViews();
        tabs.clear();
        selected = null;
        if (pager == null) {
            return;
        }
        PagerAdapter adapter = pager.getAdapter();
        if (adapter != null) {
            for (int n = 0; n < adapter.getCount(); n++) {
                g tab = new g(n, adapter.getPageTitle(n));
                tabs.add(tab);
                addView(tab.view, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            }
            g current = w(pager.getCurrentItem());
            if (current != null) {
                current.l();
            }
        }
        pager.addOnPageChangeListener(pageListener);
    }

    public int getSelectedTabPosition() {
        return selected != null ? selected.position : -1;
    }

    // getTabAt
    public g w(int index) {
        return index >= 0 && index < tabs.size() ? tabs.get(index) : null;
    }

    private void selectTab(g tab) {
        if (selected == tab) {
            return;
        }
        if (selected != null) {
            selected.view.setSelected(false);
        }
        selected = tab;
        tab.view.setSelected(true);
        if (viewPager != null) {
            viewPager.setCurrentItem(tab.position);
        }
    }
}
