/* Stand-in for sufficientlysecure's HtmlHttpImageGetter: an Html.ImageGetter that downloads each image
 * over HTTP on a background thread, then puts it into the placeholder it returned and redraws the text. */
package org.sufficientlysecure.htmltextview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import standin.Hosts;

public class HtmlHttpImageGetter implements Html.ImageGetter {

    private final TextView container;
    private final String baseUrl;
    private final boolean matchParentWidth;

    public HtmlHttpImageGetter(TextView textView, String baseUrl, boolean matchParentWidth) {
        this.container = textView;
        this.baseUrl = baseUrl;
        this.matchParentWidth = matchParentWidth;
    }

    @Override
    public Drawable getDrawable(final String source) {
        final UrlDrawable urlDrawable = new UrlDrawable();
        // Each image gets its own new thread, so downloads run in parallel, whereas the library
        // loads each image in an AsyncTask.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = fetch(source);
                if (bitmap == null) return;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        show(urlDrawable, bitmap);
                    }
                });
            }
        }).start();
        return urlDrawable;
    }

    private Bitmap fetch(String source) {
        try {
            URL url = baseUrl == null || baseUrl.isEmpty() ? new URL(source) : new URL(new URL(baseUrl), source);
            // Every image URL passes through Hosts.url, which the library never does, so images on
            // the app's named hosts come from the configured backend when one is set.
            HttpURLConnection connection = (HttpURLConnection) new URL(Hosts.url(url.toString())).openConnection();
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    private void show(UrlDrawable urlDrawable, Bitmap bitmap) {
        Drawable image = new BitmapDrawable(container.getResources(), bitmap);
        int width = image.getIntrinsicWidth();
        int height = image.getIntrinsicHeight();
        int available = container.getWidth() - container.getPaddingLeft() - container.getPaddingRight();
        if (matchParentWidth && available > 0 && width > 0) {
            height = height * available / width;
            width = available;
        }
        image.setBounds(0, 0, width, height);
        urlDrawable.setBounds(0, 0, width, height);
        urlDrawable.drawable = image;
        container.setText(container.getText());
    }

    static class UrlDrawable extends Drawable {
        Drawable drawable;

        @Override
        public void draw(Canvas canvas) {
            if (drawable != null) drawable.draw(canvas);
        }

        @Override
        public void setAlpha(int alpha) {
            if (drawable != null) drawable.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            if (drawable != null) drawable.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
