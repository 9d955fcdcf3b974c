/*
 * Shows a page whose title and address come from the "title" and "url" intent extras: onCreate
 * sets the layout first, then bindContent looks up the title text and the web view and fills them.
 */
package com.valretor.visi.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valretor.visi.R;

public class WebActivity extends AppCompatActivity {

    private String pageTitle, pageUrl;

    private void bindContent() {
        pageTitle = getIntent().getStringExtra("title");
        pageUrl = getIntent().getStringExtra("url");

        ((TextView) findViewById(R.id.txtPageTitle)).setText(pageTitle);
        ((WebView) findViewById(R.id.wbvPage)).loadUrl(pageUrl);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webpage);
        bindContent();
    }
}
