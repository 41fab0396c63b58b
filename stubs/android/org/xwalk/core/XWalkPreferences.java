package org.xwalk.core;

import java.util.HashMap;

/**
 * Stand-in (stubs/) for the Crosswalk web engine's global preferences: keeps the values set.
 */
public class XWalkPreferences {

    private static final HashMap<String, Object> values = new HashMap<>();

    public static synchronized void setValue(String key, boolean enabled) {
        values.put(key, enabled);
    }
}
