/* Stand-in for Ion's ImageView request builder: placeholder at once, then the loaded bitmap or the error drawable. */
package com.koushikdutta.ion;

import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

public class IonImageViewRequestBuilder {
    private final ImageView view;
    private int placeholder;
    private int error;

    IonImageViewRequestBuilder(ImageView view) {
        this.view = view;
    }

    public IonImageViewRequestBuilder placeholder(int placeholderRes) {
        placeholder = placeholderRes;
        return this;
    }

    public IonImageViewRequestBuilder error(int errorRes) {
        error = errorRes;
        return this;
    }

    public void load(final String url) {
        if (placeholder != 0) view.setImageResource(placeholder);
        Ion.executor.execute(() -> {
            Bitmap bitmap = null;
            try {
                bitmap = Ion.loadBitmap(url, 30000);
            } catch (Exception e) {
                Log.w("Ion", "Failed to load " + url, e);
            }
            final Bitmap loaded = bitmap;
            Ion.post(() -> {
                if (loaded != null) view.setImageBitmap(loaded);
                else if (error != 0) view.setImageResource(error);
            });
        });
    }
}
