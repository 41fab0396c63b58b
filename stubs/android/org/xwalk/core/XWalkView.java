package org.xwalk.core;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Stand-in (stubs/) for the Crosswalk web engine's view: the renderer is not rebuilt. It is a plain
 * android.webkit.WebView that tells its resource client that a load finished once the load is handed
 * over, passes link navigation to the resource client's shouldOverrideUrlLoading and a long press to
 * the long click listener.
 */
public class XWalkView extends WebView {

    private XWalkResourceClient resourceClient;
    private OnLongClickListener longClickListener;

    public XWalkView(Context context) {
        this(context, null);
    }

    public XWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return resourceClient != null && resourceClient.shouldOverrideUrlLoading(XWalkView.this, url);
            }
        });
    }

    public void setResourceClient(XWalkResourceClient client) {
        this.resourceClient = client;
    }

    public void setUIClient(XWalkUIClient client) {
        // the renderer's UI events are not part of this stand-in
    }

    @Override
    public void setOnLongClickListener(OnLongClickListener listener) {
        super.setOnLongClickListener(listener);
        longClickListener = listener;
    }

    /**
     * A long press reaches the long click listener, as on the engine's own view
     */
    @Override
    public boolean performLongClick() {
        return longClickListener != null && longClickListener.onLongClick(this);
    }

    @Override
    public void loadUrl(final String url) {
        super.loadUrl(url);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (resourceClient != null) {
                    resourceClient.onLoadFinished(XWalkView.this, url);
                }
            }
        });
    }

    /**
     * Loads the url, or the given content under that url when content is not null
     */
    public void load(String url, String content) {
        if (content == null) {
            loadUrl(url);
        } else {
            loadDataWithBaseURL(url, content, "text/html", "UTF-8", null);
        }
    }

    public void onShow() {
        onResume();
    }

    public void onHide() {
        onPause();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // the renderer's own file chooser is not part of this stand-in
    }

    public void onNewIntent(Intent intent) {
        // the renderer's own intent handling is not part of this stand-in
    }

    public void onDestroy() {
        destroy();
    }
}
