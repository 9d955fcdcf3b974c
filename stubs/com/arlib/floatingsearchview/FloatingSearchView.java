/* Stand-in for arlib's FloatingSearchView: a search box (an EditText in a FrameLayout) that tells its
 * OnQueryChangeListener the old and new query each time the text changes. */
package com.arlib.floatingsearchview;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.FrameLayout;

/**
 * Only a single-line EditText is built here; the library's view also has a suggestions list and a
 * menu, which this class never shows.
 */
public class FloatingSearchView extends FrameLayout {

    public interface OnQueryChangeListener {
        void onSearchTextChanged(String oldQuery, String newQuery);
    }

    private final EditText searchInput;
    private String query = "";
    private OnQueryChangeListener queryChangeListener;

    public FloatingSearchView(Context context) {
        this(context, null);
    }

    public FloatingSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        searchInput = new EditText(context);
        searchInput.setSingleLine(true);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String oldQuery = query;
                query = s.toString();
                if (queryChangeListener != null && !oldQuery.equals(query)) {
                    queryChangeListener.onSearchTextChanged(oldQuery, query);
                }
            }
        });
        addView(searchInput, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setOnQueryChangeListener(OnQueryChangeListener listener) {
        queryChangeListener = listener;
    }
}
