package org.xwalk.core;

/**
 * Stand-in (stubs/) for the Crosswalk web engine's UI client; the renderer's UI events are not rebuilt.
 */
public class XWalkUIClient {

    public XWalkUIClient(XWalkView view) {
    }
}
