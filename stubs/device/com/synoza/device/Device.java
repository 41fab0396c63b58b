package com.synoza.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Environment;
import android.os.Looper;

import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * Stand-in (stubs/) for the device's own part that Robolectric does not do: it installs the
 * manifest's lifecycle provider, reports a network and the storage, lets the main thread's clock run
 * with real time, and launches the activities the app starts, as a device would.
 */
public final class Device {

    public static final int NETWORK_NONE = 0;
    public static final int NETWORK_MOBILE = 1;
    public static final int NETWORK_WIFI = 2;

    /** Boots the device: the lifecycle provider, an active Wi-Fi network and 2 GB of free storage */
    public static void boot() {
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        setNetwork(NETWORK_WIFI);
        setFreeStorage(2L * 1024 * 1024 * 1024);
    }

    /** Ends the app's process: the next app starts with fresh lifecycle singletons, as on a device */
    public static void shutdown() {
        try {
            Field initialized = Class.forName("androidx.lifecycle.LifecycleDispatcher").getDeclaredField("sInitialized");
            initialized.setAccessible(true);
            ((AtomicBoolean) initialized.get(null)).set(false);
            ProcessLifecycleOwner owner = (ProcessLifecycleOwner) ProcessLifecycleOwner.get();
            String[] names = {"mStartedCounter", "mResumedCounter", "mPauseSent", "mStopSent", "mRegistry"};
            Object[] values = {0, 0, true, true, new LifecycleRegistry(owner)};
            for (int i = 0; i < names.length; i++) {
                Field field = ProcessLifecycleOwner.class.getDeclaredField(names[i]);
                field.setAccessible(true);
                field.set(owner, values[i]);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Sets the active network: NETWORK_NONE, NETWORK_MOBILE or NETWORK_WIFI */
    public static void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = null;
        if (type != NETWORK_NONE) {
            capabilities = ShadowNetworkCapabilities.newInstance();
            shadowOf(capabilities).addTransportType(type == NETWORK_WIFI ?
                    NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
    }

    /** Sets the free bytes the data storage reports */
    public static void setFreeStorage(long bytes) {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), (int) (bytes / 4096) + 1, (int) (bytes / 4096), (int) (bytes / 4096));
    }

    /** Lets the main thread run for the given real time, its clock in step */
    public static void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /** Lets the main thread run until the condition holds; false when it did not within the time */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            sleep(20);
        }
        return false;
    }

    /** Launches the activity the app started last, as the device would, or returns null */
    public static Activity launchStarted() {
        ActivityController<? extends Activity> controller = launchStartedController();
        return controller != null ? controller.get() : null;
    }

    /** Launches the activity the app started last and returns its lifecycle controller, or null */
    public static ActivityController<? extends Activity> launchStartedController() {
        Intent next = shadowOf(app()).getNextStartedActivity();
        if (next == null || next.getComponent() == null) {
            return null;
        }
        try {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, next).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
