/*
 * Shows one news item using only the values passed in the launching Intent: a screen title, a
 * headline, a date, HTML content and an image URL. The HTML is rendered with its inline images
 * fetched over HTTP. The header image is loaded with Ion in the background, and its view stays
 * hidden unless a bitmap arrives. Once shown, the image can be zoomed and panned through
 * PhotoViewAttacher.
 */
package com.valretor.visi.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;

import com.github.chrisbanes.photoview.PhotoViewAttacher;
import com.koushikdutta.ion.IonRequestBuilder;
import com.koushikdutta.ion.Ion;
import com.valretor.visi.R;

import com.koushikdutta.async.future.FutureCallback;

import org.sufficientlysecure.htmltextview.HtmlHttpImageGetter;
import org.sufficientlysecure.htmltextview.HtmlTextView;

/**
 * Activity activity_news.xml
 */

public class ActivityNews extends AppCompatActivity {

    ActivityNews activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);
        // Gives the image callback below a Context for Ion. It is set before the request is built.
        activity = this;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
        }
        // Every field on this screen comes from Intent extras. Each getStringExtra call returns
        // null for an extra that was not supplied.
        String title = getIntent().getStringExtra("title");
        setTitle(title);

        String newstitle = getIntent().getStringExtra("newstitle");
        TextView txtNewstitle = (TextView) findViewById(R.id.txtNewstitle);
        txtNewstitle.setText(newstitle);

        String tanggal = getIntent().getStringExtra("tanggal");
        TextView txtTanggal = (TextView) findViewById(R.id.txtTanggal);
        txtTanggal.setText(tanggal);

        String content = getIntent().getStringExtra("content");
        final HtmlTextView txtContent = (HtmlTextView) findViewById(R.id.txtContent);
        // Images inside the HTML are loaded by the image getter, which fills them into the text
        // view as they arrive.
        txtContent.setHtml(content, new HtmlHttpImageGetter(txtContent, "", true));

        String imageurl = getIntent().getStringExtra("imageurl");
        AppCompatImageView mImageView = (AppCompatImageView) findViewById(R.id.image);
        // Hidden before the load starts, so the screen does not show an empty image slot while the
        // load runs or after it fails.
        mImageView.setVisibility(View.GONE);
        IonRequestBuilder fb = Ion.with(activity);
        fb.load(imageurl);
        // The load runs in the background and the callback comes on the main thread, so onCreate
        // returns at once. A failed load leaves the image hidden.
        fb.asBitmap().setCallback(new FutureCallback<Bitmap>() {
            @Override
            public void onCompleted(Exception e, Bitmap b) {
                if (b != null) {
                    mImageView.setVisibility(View.VISIBLE);
                    mImageView.setImageBitmap(b);
                    // Attaching after the bitmap is set adds pinch-zoom and pan to the image view.
                    new PhotoViewAttacher(mImageView);
                }
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // The up arrow behaves like the back button. Other items fall through to the superclass.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

}
