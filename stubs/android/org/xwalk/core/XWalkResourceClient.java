package org.xwalk.core;

/**
 * Stand-in (stubs/) for the Crosswalk web engine's resource client: load events of an XWalkView.
 */
public class XWalkResourceClient {

    public XWalkResourceClient(XWalkView view) {
    }

    public void onLoadFinished(XWalkView view, String url) {
    }

    /**
     * Returns true when the app handles the url itself and the view must not load it
     */
    public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
        return false;
    }
}
