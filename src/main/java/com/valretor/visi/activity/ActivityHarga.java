/*
 * Shows a price list screen with four tabs, each a PriceListFragment built from its own request
 * key. onCreate sets the layout, then the toolbar, then the tabs. setupTabs fills the ViewPager
 * through the nested adapter and only then links the TabLayout to it. The adapter keeps pages and
 * titles in two lists that share the same positions.
 */
package com.valretor.visi.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.valretor.visi.R;
import com.valretor.visi.fragment.PriceListFragment;

import java.util.ArrayList;
import java.util.List;

public class ActivityHarga extends AppCompatActivity {

    /**
     * Both are assigned in setupTabs, so they stay null until onCreate has run it.
     */
    public TabLayout tabLayout;
    public ViewPager viewPager;

    /**
     * setupPager must run before setupWithViewPager, because the TabLayout builds its tabs from
     * the adapter's page count and titles at the moment it is linked.
     */
    private void setupTabs() {
        tabLayout = (TabLayout) findViewById(R.id._tabLayout);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        setupPager(viewPager);
        tabLayout.setupWithViewPager(viewPager);
    }

    private void setupToolbar() {

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("Daftar Harga");
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
    }

    /**
     * Each PriceListFragment.newInstance call gets a different key string, giving four fragments
     * of the same class. The order of the addPage calls sets both the tab order and each tab's
     * title.
     */
    private void setupPager(ViewPager viewPager) {

        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());

        PriceListFragment fragment1 = PriceListFragment.newInstance("getharga");
        PriceListFragment fragment2 = PriceListFragment.newInstance("gethargadata");
        PriceListFragment fragment3 = PriceListFragment.newInstance("gethargappob");
        PriceListFragment fragment4 = PriceListFragment.newInstance("getprofit");

        adapter.addPage(fragment1, "Harga Pulsa");
        adapter.addPage(fragment2, "Harga Data");
        adapter.addPage(fragment3, "Harga PPOB");
        adapter.addPage(fragment4, "Profit PPOB");


        // The limit is the page count minus one, so with 4 pages it is 3. Every page then stays
        // alive beside the current one and is not rebuilt when the user swipes. This line must
        // come after the addPage calls, because getCount reads the list they fill.
        viewPager.setOffscreenPageLimit(adapter.getCount() - 1);
        viewPager.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_harga);
        setupToolbar();
        setupTabs();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        } else {
            Toast.makeText(getApplicationContext(), item.getTitle(), Toast.LENGTH_SHORT).show();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Holds a fixed list of pages that are added before the adapter is given to the ViewPager.
     * getCount, getItem and getPageTitle all read the same index from the two parallel lists.
     */
    class TabPagerAdapter extends FragmentPagerAdapter {

        private final List<Fragment> fragments = new ArrayList<Fragment>();
        final List<String> titles = new ArrayList<String>();

        TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        /**
         * Adding the fragment and its title together keeps position i in both lists for the same
         * page. getPageTitle(i) throws for any i at or past the page count.
         */
        void addPage(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }
    }
}
