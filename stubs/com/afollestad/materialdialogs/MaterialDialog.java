/* Stand-in for material-dialogs' MaterialDialog: a framework Dialog with title, content, progress bar,
 * custom view and positive/negative/neutral buttons, made by MaterialDialog.Builder. */
package com.afollestad.materialdialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

public class MaterialDialog extends Dialog {

    public interface SingleButtonCallback {
        void onClick(MaterialDialog dialog, DialogAction which);
    }

    private final Builder builder;
    private View customView;
    private ProgressBar progressBar;
    private TextView progressLabel;

    protected MaterialDialog(Builder builder) {
        super(builder.context);
        this.builder = builder;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(builder.cancelable);

        Context context = builder.context;
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(24), dp(24), dp(24), dp(8));

        if (builder.title != null) {
            TextView title = new TextView(context);
            title.setText(builder.title);
            title.setTextSize(20);
            title.setPadding(0, 0, 0, dp(16));
            root.addView(title);
        }

        TextView content = null;
        if (builder.content != null) {
            content = new TextView(context);
            content.setText(builder.content);
            content.setTextSize(16);
        }

        if (builder.progress && builder.indeterminate && !builder.horizontalProgress) {
            LinearLayout row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            progressBar = new ProgressBar(context);
            progressBar.setIndeterminate(true);
            row.addView(progressBar);
            if (content != null) {
                content.setPadding(dp(16), 0, 0, 0);
                row.addView(content);
            }
            root.addView(row);
        } else {
            if (content != null) root.addView(content);
            if (builder.progress) {
                progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
                progressBar.setIndeterminate(builder.indeterminate);
                progressBar.setMax(builder.max);
                root.addView(progressBar);
                if (builder.showMinMax) {
                    progressLabel = new TextView(context);
                    progressLabel.setGravity(Gravity.END);
                    progressLabel.setText("0/" + builder.max);
                    root.addView(progressLabel);
                }
            }
        }

        if (builder.customViewRes != 0) {
            ViewGroup frame = builder.wrapInScrollView ? new ScrollView(context) : new FrameLayout(context);
            customView = LayoutInflater.from(context).inflate(builder.customViewRes, frame, false);
            frame.addView(customView);
            root.addView(frame);
        }

        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        buttons.setPadding(0, dp(16), 0, 0);
        addButton(buttons, DialogAction.NEUTRAL, builder.neutralText);
        addButton(buttons, DialogAction.NEGATIVE, builder.negativeText);
        addButton(buttons, DialogAction.POSITIVE, builder.positiveText);
        if (buttons.getChildCount() > 0) root.addView(buttons);

        setContentView(root);
    }

    private void addButton(LinearLayout bar, final DialogAction action, CharSequence text) {
        if (text == null) return;
        Button button = new Button(builder.context, null, android.R.attr.borderlessButtonStyle);
        button.setText(text);
        button.setTag(action);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonClick(action);
            }
        });
        bar.addView(button);
    }

    private void onButtonClick(DialogAction action) {
        SingleButtonCallback callback;
        if (action == DialogAction.POSITIVE) callback = builder.onPositive;
        else if (action == DialogAction.NEGATIVE) callback = builder.onNegative;
        else callback = builder.onNeutral;
        if (callback != null) callback.onClick(this, action);
        // The dialog is always dismissed after the callback, whereas the library dismisses only
        // while autoDismiss is on, which is its default.
        dismiss();
    }

    private int dp(int value) {
        return Math.round(value * builder.context.getResources().getDisplayMetrics().density);
    }

    public View getCustomView() {
        return customView;
    }

    public void setProgress(final int progress) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    setProgress(progress);
                }
            });
            return;
        }
        progressBar.setProgress(progress);
        if (progressLabel != null) progressLabel.setText(progress + "/" + builder.max);
    }

    public static class Builder {
        protected final Context context;
        CharSequence title;
        CharSequence content;
        CharSequence positiveText;
        CharSequence negativeText;
        CharSequence neutralText;
        boolean progress;
        boolean indeterminate;
        boolean horizontalProgress;
        boolean showMinMax;
        int max;
        boolean cancelable = true;
        int customViewRes;
        boolean wrapInScrollView;
        SingleButtonCallback onPositive;
        SingleButtonCallback onNegative;
        SingleButtonCallback onNeutral;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder content(CharSequence content) {
            this.content = content;
            return this;
        }

        public Builder progress(boolean indeterminate, int max, boolean showMinMax) {
            this.progress = true;
            this.indeterminate = indeterminate;
            this.max = max;
            this.showMinMax = showMinMax;
            return this;
        }

        public Builder progress(boolean indeterminate, int max) {
            return progress(indeterminate, max, false);
        }

        public Builder progressIndeterminateStyle(boolean horizontal) {
            this.horizontalProgress = horizontal;
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * Content and a custom view may both be set here, whereas the library's customView throws
         * when content was already set.
         */
        public Builder customView(int layoutRes, boolean wrapInScrollView) {
            this.customViewRes = layoutRes;
            this.wrapInScrollView = wrapInScrollView;
            return this;
        }

        public Builder positiveText(CharSequence text) {
            this.positiveText = text;
            return this;
        }

        public Builder negativeText(CharSequence text) {
            this.negativeText = text;
            return this;
        }

        public Builder neutralText(CharSequence text) {
            this.neutralText = text;
            return this;
        }

        public Builder onPositive(SingleButtonCallback callback) {
            this.onPositive = callback;
            return this;
        }

        public Builder onNegative(SingleButtonCallback callback) {
            this.onNegative = callback;
            return this;
        }

        public Builder onNeutral(SingleButtonCallback callback) {
            this.onNeutral = callback;
            return this;
        }

        public MaterialDialog build() {
            return new MaterialDialog(this);
        }

        public MaterialDialog show() {
            MaterialDialog dialog = build();
            dialog.show();
            return dialog;
        }
    }
}
