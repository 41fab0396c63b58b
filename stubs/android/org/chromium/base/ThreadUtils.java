package org.chromium.base;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in (stubs/) for the web engine's thread helper: runs a task on the main thread.
 */
public class ThreadUtils {

    public static void runOnUiThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }
}
