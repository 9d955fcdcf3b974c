/* Stand-in for makeramen's RoundedImageView: an ImageView; the app sets no corner radius, border or
 * oval shape on it, so it draws as the library does by default, unrounded. */
package com.makeramen.roundedimageview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RoundedImageView extends ImageView {

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
