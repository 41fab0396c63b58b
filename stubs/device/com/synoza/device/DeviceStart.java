/*
 * Drives the launcher activity on Robolectric's main looper in rounds of about 100 ms of real
 * time, for up to device.seconds (default 40), printing a text only when it is non-empty and
 * differs from the last one seen, and stops once a WebViewActivity is launched.
 */
package com.synoza.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.synoza.appdialog.R;
import com.synoza.appdialog.SplashScreenActivity;
import com.synoza.appdialog.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Objects;

/**
 * Starts the app as a user does, from its launcher activity, on the device stand-in, and prints what
 * the user sees: the splash status lines, toasts and dialogs, and the page the web view opens.
 * Run: mvn -q test -Dtest=DeviceStart (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceStart {

    private String status, info, message, toast;
    private Dialog dialog;

    @Test
    public void start() {
        Device.boot();
        // Registered before the splash is built, so the status set during its creation is printed
        // before the first round.
        Device.app().registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacksAdapter() {
            @Override
            public void onActivityPostCreated(Activity activity, Bundle savedInstanceState) {
                if (activity instanceof SplashScreenActivity) {
                    status = show("splash status", null, text(activity, R.id.splash_status));
                }
            }
        });
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        long end = System.currentTimeMillis() + Long.getLong("device.seconds", 40) * 1000;
        WebViewActivity webView = null;
        while (System.currentTimeMillis() < end) {
            status = show("splash status", status, text(splash, R.id.splash_status));
            info = show("splash info", info, text(splash, R.id.splash_info));
            message = show("splash message", message, text(splash, R.id.splash_message));
            Toast latest = ShadowToast.getLatestToast();
            toast = show("toast", toast, latest != null ? ShadowToast.getTextOfLatestToast() : null);
            Dialog shown = ShadowDialog.getLatestDialog();
            if (shown != null && shown != dialog && shown.isShowing()) {
                dialog = shown;
                System.out.println("[device] dialog: " + (shown instanceof AlertDialog ?
                        shadowOf((AlertDialog) shown).getTitle() + " - " + shadowOf((AlertDialog) shown).getMessage() : shown));
            }
            Device.run(100);
            Activity started = Device.launchStarted();
            if (started instanceof WebViewActivity) {
                webView = (WebViewActivity) started;
                Device.run(500);
                System.out.println("[device] web view opens " + shadowOf(webView.getWebView()).getLastLoadedUrl());
                break;
            }
        }
        if (webView == null) {
            System.out.println("[device] the web view did not open");
        }
    }

    /** Lifecycle callbacks with nothing to do but what a subclass overrides */
    private static class ActivityLifecycleCallbacksAdapter implements Application.ActivityLifecycleCallbacks {
        public void onActivityCreated(Activity activity, Bundle state) { }
        public void onActivityStarted(Activity activity) { }
        public void onActivityResumed(Activity activity) { }
        public void onActivityPaused(Activity activity) { }
        public void onActivityStopped(Activity activity) { }
        public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
        public void onActivityDestroyed(Activity activity) { }
    }

    private static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        return view != null ? view.getText().toString() : null;
    }

    private static String show(String what, String before, String now) {
        if (now != null && !now.isEmpty() && !Objects.equals(before, now)) {
            System.out.println("[device] " + what + ": " + now);
        }
        return now;
    }
}
