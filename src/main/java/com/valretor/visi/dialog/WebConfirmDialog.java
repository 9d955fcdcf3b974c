/*
 * Loads a page in a web view inside a dialog and asks the user to confirm or reject it, reporting
 * the choice through ConfirmListener. The confirm and cancel buttons start hidden and appear once
 * the page has finished loading. Confirm reports true and cancel reports false, and each then
 * dismisses the dialog. The close button dismisses without calling the listener, so the caller
 * gets no result in that case.
 */
package com.valretor.visi.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.valretor.visi.R;

public class WebConfirmDialog extends Dialog {
    private Activity   activity;
    private String     title, url;
    private ConfirmListener listener;

    /**
     * Receives true from the confirm button and false from the cancel button, each time before the
     * dialog is dismissed.
     */
    public interface ConfirmListener {
        void onResult(boolean result);
    }

    public WebConfirmDialog(Activity activity, String title, String url, ConfirmListener listener) {
        super(activity);
        this.activity = activity;
        this.title    = title;
        this.url      = url;
        this.listener = listener;
    }

    private void initViews() {
        TextView titleLabel = findViewById(R.id.formTitle);
        titleLabel.setText(title);

        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebConfirmDialog.this.dismiss();
            }
        });

        findViewById(R.id.btnConfirmAlipay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onResult(true);
                dismiss();
            }
        });

        // Both answer buttons start hidden so the user cannot answer before the page has loaded.
        findViewById(R.id.btnConfirmAlipay).setVisibility(View.GONE);
        findViewById(R.id.btnCancelAlipay).setVisibility(View.GONE);

        findViewById(R.id.btnCancelAlipay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onResult(false);
                WebConfirmDialog.this.dismiss();
            }
        });

        WebView webView = findViewById(R.id.webViewForm);
        // With a client set, links open inside this web view. onPageFinished may run for each page
        // loaded, and it only makes the two buttons visible.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String urlf) {
                findViewById(R.id.btnConfirmAlipay).setVisibility(View.VISIBLE);
                findViewById(R.id.btnCancelAlipay).setVisibility(View.VISIBLE);
            }
        });
        webView.loadUrl(url);
    }

    @Override
    public void dismiss() {
        // Hides the soft keyboard for any focused view before dismissing, as the other dialogs do.
        View view = this.getCurrentFocus();
        if (view != null) {
            view.clearFocus();
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
        super.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title bar must be removed before setContentView, and the web view lookup in
        // initViews needs the inflated layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_web_form);
        initViews();
    }
}
