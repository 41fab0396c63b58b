package com.synoza.appdialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * In-app browser: shows the url of the extra "url" with the title of the extra "title",
 * its toolbar at the top, or at the bottom when the extra "toolbarPosition" is "bottom".
 */
public class BrowserActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);
        ((TextView) findViewById(R.id.browser_title)).setText(getIntent().getStringExtra("title"));
        if ("bottom".equals(getIntent().getStringExtra("toolbarPosition"))) {
            LinearLayout root = findViewById(R.id.browser_root);
            View toolbar = findViewById(R.id.browser_toolbar);
            root.removeView(toolbar);
            root.addView(toolbar);
        }
        findViewById(R.id.browser_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        WebView view = findViewById(R.id.browser_view);
        view.getSettings().setJavaScriptEnabled(true);
        view.setWebViewClient(new WebViewClient());
        view.loadUrl(getIntent().getStringExtra("url"));
    }
}
