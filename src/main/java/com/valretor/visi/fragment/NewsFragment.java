/*
 * Shows news items from VisiUtils.newsArray in two places: rows with imgtype "0" go to a tappable
 * list, and rows with imgtype "1" go to an auto-advancing banner pager with a circle indicator.
 * showNews splits the rows into the instance list news and the static list banners.
 * NewsPagerAdapter and each NewsPageFragment read banners directly, so the pager adapter is
 * rebuilt after the list changes. A java.util.Timer ticks every 4 s on its own thread and posts
 * slideRunnable to a Handler, which moves the pager. The timer is cancelled in onPause and
 * replaced in onResume. Tapping a list row or a banner opens ActivityNews with that item's title,
 * content, date and image URL.
 */
package com.valretor.visi.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import c.b.a.b_2;

import com.koushikdutta.ion.Ion;
import com.valretor.visi.R;
import com.valretor.visi.activity.ActivityNews;
import com.valretor.visi.adapter.ImageItemAdapter;
import com.valretor.visi.model.StringRecord;
import com.valretor.visi.utils.VisiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsFragment extends Fragment {
    /**
     * Static so the nested page fragments and the pager adapter can reach it. showNews replaces it
     * with a new list instead of clearing it.
     */
    static List<StringRecord> banners = new ArrayList<>();
    NewsFragment host;
    CircleIndicator indicator;
    /**
     * Rows with imgtype "0"; the list click handler indexes into it by adapter position.
     */
    List<StringRecord> news = new ArrayList<>();
    private NewsPagerAdapter pagerAdapter;
    View rootView;
    Runnable slideRunnable;
    Timer slideTimer;
    private ViewPager viewPager;
    /**
     * Created on the thread running onCreateView. The timer thread posts to it, so pager changes
     * run on that thread rather than on the timer's.
     */
    Handler handler;
    /**
     * Index of the next banner to show; slideRunnable wraps it back to 0.
     */
    int currentSlide = 0;

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * A null array returns before any adapter is built, so the pager keeps the adapter set in
     * onCreateView.
     */
    void showNews(JSONArray newsArray) {
        if (newsArray == null) {
            return;
        }
        // New lists, so banner pages created earlier keep no link to these contents. Pages created
        // after this call read the new static list.
        banners = new ArrayList<>();
        this.news = new ArrayList<>();
        int i = 0;
        try {
            while (i < newsArray.length()) {
                JSONObject row = newsArray.getJSONObject(i);
                StringRecord newsItem = new StringRecord();
                newsItem.label = row.getString("title");
                newsItem.value = row.getString("content");
                // An empty "image" stays empty, which makes the banner page hide its image. Any
                // other value is appended to the fixed server prefix to form the full URL.
                newsItem.imageUrl = row.getString("image").isEmpty() ? "" : "http://server.example" + row.getString("image");
                newsItem.date = row.getString("newsdate");
                // "0" goes to the news list, "1" to the banner slideshow
                if (row.getString("imgtype").equals("0")) {
                    this.news.add(newsItem);
                } else if (row.getString("imgtype").equals("1")) {
                    banners.add(newsItem);
                }
                // Rows with any other imgtype are parsed but placed in neither list.
                i++;
            }
        } catch (JSONException e) {
            // On a parse error the rows read so far are kept, and the adapters below are still
            // rebuilt from them.
            Toast.makeText(this.host.getContext(), "Cannot load data", Toast.LENGTH_SHORT).show();
        }
        ImageItemAdapter adapter = new ImageItemAdapter(this.host.getContext(), this.news);
        adapter.setClickListener(new ImageItemAdapter.ClickListener() {

            @Override
            public void onItemClick(View view, StringRecord data, int position) {
                // Looks the item up by position in this.news rather than using the data argument
                // passed in.
                StringRecord news = NewsFragment.this.news.get(position);
                Intent intent = new Intent(NewsFragment.this.host.getActivity(), ActivityNews.class);
                intent.putExtra("title", "Berita");
                intent.putExtra("newstitle", news.label);
                intent.putExtra("content", news.value);
                intent.putExtra("tanggal", news.date);
                intent.putExtra("imageurl", news.imageUrl);
                NewsFragment.this.startActivity(intent);
            }
        });
        // A new pager adapter so the pager picks up the new banners count; the indicator is
        // rebound so its dots match that count.
        this.pagerAdapter = new NewsPagerAdapter(this.host.getChildFragmentManager());
        this.viewPager.setAdapter(this.pagerAdapter);
        this.indicator.setViewPager(this.viewPager);
        ((RecyclerView) this.rootView.findViewById(R.id.news_list_view)).setAdapter(adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.host = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_news, container, false);
        // This first adapter reads whatever banners holds before showNews runs, including a list
        // left by an earlier instance, since the field is static.
        this.pagerAdapter = new NewsPagerAdapter(this.host.getChildFragmentManager());
        this.viewPager = (ViewPager) this.rootView.findViewById(R.id.pager);
        // Keeps up to 10 banner pages on each side of the current one alive instead of recreating
        // them while sliding.
        this.viewPager.setOffscreenPageLimit(10);
        this.viewPager.setAdapter(this.pagerAdapter);
        this.viewPager.setPageTransformer(true, new b_2());
        this.indicator = (CircleIndicator) this.rootView.findViewById(R.id.indicator);
        this.indicator.setViewPager(this.viewPager);
        this.handler = new Handler();
        // Advances the banner slideshow, wrapping around after the last banner
        this.slideRunnable = new Runnable() {

            @Override
            public void run() {
                // With 3 banners the ticks show pages 0, 1, 2, then wrap to 0. The post-increment
                // makes the next tick target the following page. A counter past a shrunken list
                // wraps too.
                if (NewsFragment.this.currentSlide >= NewsFragment.banners.size()) {
                    NewsFragment.this.currentSlide = 0;
                }
                // With no banners the check above resets the counter to 0 on every tick, so the
                // call always targets page 0.
                NewsFragment.this.viewPager.setCurrentItem(NewsFragment.this.currentSlide++, true);
            }
        };
        // Cancels a timer left from an earlier view, so only one schedule drives the slideshow.
        if (this.slideTimer != null) {
            this.slideTimer.cancel();
        }
        this.slideTimer = new Timer();
        // First tick after 1000 ms, then every 4000 ms. TimerTask.run executes on the timer's
        // thread, which is why it only posts slideRunnable.
        this.slideTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                NewsFragment.this.handler.post(NewsFragment.this.slideRunnable);
            }
        }, 1000, 4000);
        showNews(VisiUtils.newsArray);
        return this.rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // A cancelled Timer cannot be rescheduled, so onResume starts a new one.
        if (this.slideTimer != null) {
            this.slideTimer.cancel();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume follows onCreateView, so this cancels the timer started there and starts a
        // fresh one, keeping a single active timer.
        if (this.slideTimer != null) {
            this.slideTimer.cancel();
        }
        this.slideTimer = new Timer();
        this.slideTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                NewsFragment.this.handler.post(NewsFragment.this.slideRunnable);
            }
        }, 1000, 4000);
    }

    /**
     * One page of the banner pager, showing the banner at the index passed to newInstance.
     */
    public static class NewsPageFragment extends Fragment {
        public static NewsPageFragment newInstance(int page) {
            NewsPageFragment frg = new NewsPageFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", page);
            frg.setArguments(args);
            return frg;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The arguments come only from newInstance, which always sets "section_number".
            int mNum = getArguments().getInt("section_number");
            View rootView = inflater.inflate(R.layout.fragment_news_page, container, false);
            ImageView imageView = (ImageView) rootView.findViewById(R.id.news_image);
            TextView titleView = (TextView) rootView.findViewById(R.id.news_title);
            TextView dateView = (TextView) rootView.findViewById(R.id.news_date);
            // An index past the current banners list, for example page 3 of a list of 2, yields an
            // empty page with no click handler.
            if (mNum >= NewsFragment.banners.size()) {
                return rootView;
            }
            final StringRecord item = NewsFragment.banners.get(mNum);
            rootView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(NewsPageFragment.this.getActivity(), ActivityNews.class);
                    intent.putExtra("title", "Berita");
                    intent.putExtra("newstitle", item.label);
                    intent.putExtra("content", item.value);
                    intent.putExtra("tanggal", item.date);
                    intent.putExtra("imageurl", item.imageUrl);
                    NewsPageFragment.this.startActivity(intent);
                }
            });
            titleView.setText(item.label);
            dateView.setText(item.date);
            // Title and date are filled in but then hidden, so only the image shows.
            dateView.setVisibility(View.GONE);
            titleView.setVisibility(View.GONE);
            // An empty imageUrl hides the image; otherwise the image is loaded from it with
            // empty_news as its drawable.
            if (item.imageUrl.isEmpty()) {
                imageView.setVisibility(View.GONE);
            } else {
                Ion.with(imageView).placeholder(R.drawable.empty_news).error(R.drawable.empty_news).load(item.imageUrl);
            }
            return rootView;
        }
    }

    /**
     * Page count and titles come from the static banners list at the moment they are asked for.
     */
    private class NewsPagerAdapter extends FragmentStatePagerAdapter {
        NewsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position >= NewsFragment.banners.size()) {
                // Out-of-range positions get no title instead of an IndexOutOfBoundsException.
                return null;
            }
            return NewsFragment.banners.get(position).label;
        }

        @Override
        public int getCount() {
            return NewsFragment.banners.size();
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentStatePagerAdapter creates a new page fragment for each position it needs,
            // passing only the index; the page reads the banner itself.
            return NewsPageFragment.newInstance(position);
        }
    }
}
