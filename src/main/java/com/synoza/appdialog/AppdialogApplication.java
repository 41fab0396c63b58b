/*
 * Coordinates update checks, package download and extraction, server requests and the hand-over
 * from splash screen to web view for the whole process. setApplicationState is the hub. Background
 * workers report through Handler subclasses that hold weak references, and they call back into it
 * with STATE_* codes. It picks the next step from the current UpdateState code, the silent mode
 * and which activity is present. Startup runs onCreate, then initPackage to install or refresh the
 * bundled package, then startStateTimers, whose marker states let the splash hand over after fixed
 * delays. Server calls run one at a time through currentRequest with a first-in first-out queue,
 * and wake-up checks compare the stored last-sync time with configured minutes.
 */
package com.synoza.appdialog;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.ValueCallback;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.synoza.util.AppConfig;
import com.synoza.util.AppPreferences;
import com.synoza.util.ErrorLogger;
import com.synoza.util.HttpPoster;
import com.synoza.util.NetworkUtil;
import com.synoza.util.OperationFileHelper;
import com.synoza.util.ToastDialog;
import com.synoza.util.UpdateState;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import com.warrenstrange.googleauth.GoogleAuthenticator;

import org.chromium.base.ThreadUtils;

/**
 * This class extends the standard Application class and is used to hold
 * all business logic that controls the connection between the view layer (activity classes)
 * and the file and network layer. It controls the application state and has methods to
 * trigger view changes.
 */
public class AppdialogApplication extends Application implements LifecycleObserver {

    /**
     * Values 10 to 18 mark steps of the update and request flow, and values from 90 up mark
     * failures. setApplicationState treats any state of 90 or more as an error, so new failure
     * codes must stay at or above 90 and flow codes below it. The values 1, 2 and 3 are left free
     * because startStateTimers uses them as timer markers.
     */
    public static final int STATE_APPLYUPDATE = 15;
    public static final int STATE_CALLSERVERRESULT = 18;
    public static final int STATE_DOWNLOAD_NO = 14;
    public static final int STATE_DOWNLOAD_YES = 13;
    public static final int STATE_ERROR = 90;
    public static final int STATE_ERROR_CALLSERVER = 96;
    public static final int STATE_ERROR_DOWNLOADZIP = 97;
    public static final int STATE_ERROR_NOZIP = 98;
    public static final int STATE_ERROR_UNZIP = 99;
    public static final int STATE_NOSPACE = 16;
    public static final int STATE_SKIPSPLASH = 17;
    public static final int STATE_SYNCSTATEREADY = 10;
    public static final int STATE_UNZIPREADY = 12;
    public static final int STATE_ZIPREADY = 11;
    /**
     * Any mode above UPDATE_SILENT_MODE_OFF lets a ready zip be applied without asking. Modes 2, 3
     * and 4 replace toasts with calls to page functions for the wake-up and local-loading hints.
     */
    public static final int UPDATE_SILENT_MODE_BACKGROUND = 4;
    public static final int UPDATE_SILENT_MODE_NOPROMPTS = 1;
    public static final int UPDATE_SILENT_MODE_OFF = 0;
    public static final int UPDATE_SILENT_MODE_WAKEUP = 2;
    public static final int UPDATE_SILENT_MODE_WAKEUP_LOCALLOADING = 3;
    /**
     * Return values of checkWakeUp, which hands them back as a long.
     */
    public static final int WAKEUP_STATUS_NONE = 0;
    public static final int WAKEUP_STATUS_NOTYET = 3;
    public static final int WAKEUP_STATUS_SYNC = 1;
    public static final int WAKEUP_STATUS_WAKEUP = 2;

    public ErrorLogger logger;                  // logs state change failures

    private final String TAG = AppdialogApplication.class.getName();
    private int updateSilentMode = UPDATE_SILENT_MODE_OFF; // update silent mode, see UPDATE_SILENT_MODE_* constants
    private boolean inForeground;               // true while the app is in the foreground
    private boolean inBackground = false;       // set when the app went to the background, until cleared
    private boolean splashPending;              // true when the splash screen may hand over to the web view
    private boolean launchHandled;              // while true, the splash screen waits for the pending states
    private boolean wakeUpRequested;            // set before another activity is opened from the web view
    private int applicationState;               // current application state, see STATE_* constants
    private int pendingStateShort;              // pending state applied after a short delay
    private int pendingStateMedium;             // pending state applied after a medium delay
    private int pendingStateLong;               // pending state applied after a long delay
    private String nonce;                       // current nonce, taken from the stored nonce list
    private String fcmToken;                    // firebase token used by google cloud to send notification
    private Long nextLazyLoadTime;              // lazy loading is postponed until this time
    private int lazyLoadCount;                  // number of missing files when lazy loading started
    private long stateTimestamp;                // time in milliseconds when the pending states were set
    /**
     * Filled by addActivity and removeActivity; created lazily and set back to null by
     * finishAllActivities.
     */
    private List<Activity> activities;          // keep track of started activity instances
    private Handler stateHandler;               // handler to launch timeouts related to pending state
    private Handler syncCheckHandler;           // handles the timeout to check the forced sync timespan
    /**
     * Holds server requests that arrived while currentRequest was busy; runNextQueuedRequest takes
     * them out in arrival order, one at a time.
     */
    private ArrayDeque<ServerRequestTask> requestQueue = new ArrayDeque<>(); // will accept additional requests to not block running calls
    private PendingIntent notifyIntent;         // the default intent to launch when in background sync
    private NotificationManager notificationManager;    // the default notification manager
    private NotificationCompat.Builder notificationBuilder; // the default notification builder
    /**
     * Non-null means a request is running: startRequest refuses new calls and queueRequest queues
     * them until ServerRequestHandler clears the field.
     */
    private ServerRequestTask currentRequest;   // will be set whenever webView want to run a server call
    private UpdateDownloader updateDownloader;  // will be set while an update is downloading
    private ZipExtractor zipExtractor;          // will be set while an update zip will be extracted
    private UpdateState updateState;            // result of the last update check
    private LazyLoader lazyLoader;              // will be set while lazy download is running
    private OperationFileHelper packageStore;   // will handle all file operations
    private AppConfig appConfig;                // loaded app config
    private WebViewActivity webView;            // will be set by every webView activity instance
    private SplashScreenActivity splashScreen;  // will be set by every splash screen activity instance
    private io.socket.client.Socket socket;     // web socket connection
    private GoogleAuthenticator otpGenerator;   // will be set once on application start
    private String pendingUrl;                  // one shot url to open after update

    // Applies the pending states once their delays have passed.
    private Runnable stateTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // Runs about once a second after startStateTimers. Each marker fires once its age
            // passes its threshold: short after 2000 ms, medium after 12000 ms and long after
            // 18000 ms, all measured from stateTimestamp. A later marker first applies any earlier
            // one still set, so the order is always short, medium, long.
            long currentTime = System.currentTimeMillis();
            // Once the long marker fires the task does not post itself again, so the timer stops;
            // every other pass ends by scheduling the next one. Example: short is applied at the
            // first tick older than 2000 ms, roughly 2 to 3 s in, medium near 13 s and long near
            // 19 s.
            if (pendingStateLong > 0 && (currentTime - stateTimestamp) > 18000) {
                if (pendingStateShort != 0) {
                    setApplicationState(pendingStateShort);
                    pendingStateShort = 0;
                }
                if (pendingStateMedium != 0) {
                    setApplicationState(pendingStateMedium);
                    pendingStateMedium = 0;
                }
                setApplicationState(pendingStateLong);
                pendingStateLong = 0;
            } else {
                if (pendingStateMedium > 0 && (currentTime - stateTimestamp) > 12000) {
                    if (pendingStateShort != 0) {
                        setApplicationState(pendingStateShort);
                        pendingStateShort = 0;
                    }
                    setApplicationState(pendingStateMedium);
                    pendingStateMedium = 0;
                } else if (pendingStateShort > 0 && (currentTime - stateTimestamp) > 2000) {
                    setApplicationState(pendingStateShort);
                    pendingStateShort = 0;
                }
                // Posting again keeps polling until the long marker has been applied.
                stateHandler.postDelayed(this, 1000);
            }
        }
    };

    private Runnable syncCheckTask = new Runnable() {
        @Override
        public void run() {
            // Reads the forced-sync minutes on every pass, so a config reloaded after an update
            // takes effect at the next minute.
            Long forcedSync = getAppConfig() != null ? getAppConfig().getSyncCheckMinutes() : null;
            Long timespanSinceSync = getMillisSinceSync();
            // A wake-up is forced when a setting exists and one of three things holds: no
            // parseable last-sync time is stored, the setting is -1 (every pass), or the setting
            // is non-zero and the elapsed time exceeds it. A setting of 0 turns the check off.
            // Example: 30 minutes is 1,800,000 ms, so a sync 31 minutes ago triggers and one 29
            // minutes ago does not.
            if (forcedSync != null && ( timespanSinceSync == null || forcedSync == -1 ||
                    (forcedSync != 0 && timespanSinceSync > forcedSync*60*1000) ) ) {
                // Silent mode is reset to OFF first, so startWakeUp shows the visible connecting
                // hint rather than a silent one.
                setUpdateSilentMode(UPDATE_SILENT_MODE_OFF);
                startDefaultWakeUp();
            }
            // Posts again every time, so once started the check runs every 60 seconds for the life
            // of the process.
            syncCheckHandler.postDelayed(this, 60*1000);
        }
    };

    /**
     * This method will prepare a new download and run a new UpdateDownloader instance.
     * It will notify the application state handler about the result.
     */
    private void startUpdateDownload() {
        // The progress notification is created here only while the web view is in front; otherwise
        // DownloadHandler creates it on the first progress message when a web view exists.
        if (webView != null && webView.isInFront()) {
            showUpdateNotification();
        }
        updateDownloader = new UpdateDownloader();
        // DownloadHandler is built on the calling thread's Looper and keeps only a weak reference
        // to this object. It reads code 0 as finished, 2 as progress and any other code as
        // failure.
        Handler uiHandler = new DownloadHandler(this);
        updateDownloader.init(this, uiHandler, updateState);
        // The download runs on its own thread. updateDownloader stays set until DownloadHandler
        // clears it after finishing or failing, and its getProgress value feeds the notification,
        // the splash and the page.
        new Thread(updateDownloader).start();
    }

    /**
     * Asks the user to confirm the download of an update of the given size.
     */
    private void showDownloadSizeDialog(long size, Activity context) {

        // A finishing activity cannot host a dialog, so nothing is shown and neither
        // STATE_DOWNLOAD_YES nor STATE_DOWNLOAD_NO is set.
        if (context == null || context.isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The size is turned into kB, then into MB above 1024 kB, and printed without decimals.
        // Example: 3,145,728 bytes gives 3072 kB, which is over 1024, so 3 MB; 700,000 bytes gives
        // 683 kB.
        double sizeDouble = size / 1024;
        String unit = "kB";
        if (sizeDouble > 1024) {
            sizeDouble = sizeDouble / 1024;
            unit = "MB";
        }
        String sizeString = String.format("%.0f", sizeDouble) + " " + unit;
        String text = String.format(getResources().getString(R.string.update_warning), sizeString);
        builder.setTitle(R.string.warning_title);
        builder.setMessage(text);

        // Declining sets STATE_DOWNLOAD_NO, which advances the request queue and, on the splash
        // screen, lets it hand over to the web view.
        builder.setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                setApplicationState(STATE_DOWNLOAD_NO);
            }
        });
        // Confirming sets STATE_DOWNLOAD_YES, which starts the download.
        builder.setPositiveButton(R.string.yes_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Log.i(TAG, "confirm to download zip file");
                dialog.dismiss();
                setApplicationState(STATE_DOWNLOAD_YES);
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Bound to the main Looper, so the state changes and page scripts that follow a finished
     * server request run on the UI thread. Message code 1 means success and any other code means
     * failure.
     */
    private static class ServerRequestHandler extends Handler {

        private final WeakReference<AppdialogApplication> appRef;

        public ServerRequestHandler(AppdialogApplication caller) {
            super(Looper.getMainLooper());
            appRef = new WeakReference<>(caller);
        }

        @Override
        @SuppressLint("SetTextI18n")
        public void handleMessage(Message msg) {
            AppdialogApplication app = appRef.get();
            if (app == null) {
                return;
            }
            int msgCode = msg.what;
            // Captured before the state change because handling STATE_CALLSERVERRESULT can start
            // the next queued request and replace currentRequest. The field is cleared only if it
            // still holds the finished request, so a newly started one is not lost.
            ServerRequestTask finished = app.currentRequest;
            if (msgCode == 1) {
                app.setApplicationState(STATE_CALLSERVERRESULT);
                if (app.currentRequest == finished) app.currentRequest = null;
                // keep the loading hint while an update is about to start
                if (!(app.getApplicationState() == STATE_SYNCSTATEREADY &&
                        app.getUpdateState() != null && app.getUpdateState().getCode() == 2)) {
                    app.evaluateScript("if (window.hideLoading) {hideLoading();}", null);
                }
            } else {
                // Code 96 is at or above STATE_ERROR, so setApplicationState logs it and advances
                // the queue whenever a splash screen or web view exists; the loading hint is then
                // hidden in every case.
                app.setApplicationState(STATE_ERROR_CALLSERVER);
                if (app.currentRequest == finished) app.currentRequest = null;
                app.evaluateScript("if (window.hideLoading) {hideLoading();}", null);
                app.showErrorMessage(app.getResources().getString(R.string.versioncheck_error));
            }
        }
    }

    /**
     * Returns the type of the active network connection.
     */
    public static int networkNone = 0;
    /**
     * Return values of getNetworkType.
     */
    public static int networkCellular = 1;
    public static int networkWifi = 2;
    /**
     * Wi-Fi wins over cellular when a network has both transports. Any other transport, or no
     * active network, gives networkNone.
     */
    public static int getNetworkType(Context context) {
        int result = networkNone;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // run different methods on different versions
        if (Build.VERSION.SDK_INT >= 23) {
            if (cm != null) {
                // From API 23 the capabilities of the active network are read; a null capabilities
                // object leaves networkNone.
                NetworkCapabilities capabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
                if (capabilities != null) {
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        result = networkWifi;
                    } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        result = networkCellular;
                    }
                }
            }
        } else {
            if (cm != null) {
                // Older releases use the NetworkInfo type codes with the same mapping.
                NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                if (networkInfo != null) {
                    if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        result = networkWifi;
                    } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                        result = networkCellular;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Checks whether all given permissions are granted.
     */
    public static boolean hasPermissions(Context context, String...permissions) {
        // Before API 23 permissions are granted at install time, so the method returns true. It
        // also returns true for a null context, a null array or an empty array, and returns false
        // as soon as one permission is not granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Permission groups for hasPermissions. Each array must list every permission a feature needs,
     * because a single denied entry makes the whole check fail.
     */
    public static final String[] storagePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public static final String[] smsPermissions = {
            Manifest.permission.SEND_SMS
    };

    public static final String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    public static final String[] audioPermissions = {
            Manifest.permission.RECORD_AUDIO
    };

    public static final String[] writeStoragePermissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Bound to the main Looper. Each finished file either starts the next pending file or, on
     * failure, ends the chain and shows an error.
     */
    private static class LazyLoadHandler extends Handler {

        private final WeakReference<AppdialogApplication> appRef;

        public LazyLoadHandler(AppdialogApplication caller) {
            super(Looper.getMainLooper());
            appRef = new WeakReference<>(caller);
        }

        @Override
        @SuppressLint("SetTextI18n")
        public void handleMessage(Message msg) {
            AppdialogApplication app = appRef.get();
            if (app == null) {
                return;
            }
            int msgCode = msg.what;
            // Cleared before deciding, so lazyLoader is non-null only while a download thread is
            // running.
            app.lazyLoader = null;
            app.evaluateScript("if (window.hideLazyLoadNotification) {hideLazyLoadNotification();}", null);
            if (msgCode == 1) {
                // Success chains on to the next file; the chain ends when popPendingFile returns
                // null or loading is postponed.
                app.startLazyLoad();
            } else {
                app.showErrorMessage(app.getResources().getString(R.string.versioncheck_error));
            }
        }
    }

    /**
     * Uses the Looper of the thread that builds it, which is the thread running
     * setApplicationState. Code 0 means success, 1 no space and 3 no zip; every other code,
     * including 2, counts as an unzip error.
     */
    private static class ExtractHandler extends Handler {

        private final WeakReference<AppdialogApplication> appRef;

        public ExtractHandler(AppdialogApplication caller) {
            appRef = new WeakReference<>(caller);
        }

        @Override
        @SuppressLint("SetTextI18n")
        public void handleMessage(Message msg) {
            AppdialogApplication app = appRef.get();
            if (app == null) {
                return;
            }
            int msgCode = msg.what;
            if (msgCode == 0) {
                app.setApplicationState(STATE_UNZIPREADY);
                // The config is reloaded after the STATE_UNZIPREADY actions have run, so those
                // actions still see the config loaded before the update.
                app.loadAppConfig();
            } else if (msgCode == 1) {
                app.setApplicationState(STATE_NOSPACE);
            } else if (msgCode == 3) {
                app.setApplicationState(STATE_ERROR_NOZIP);
            } else {
                app.setApplicationState(STATE_ERROR_UNZIP);
            }
        }
    }

    /**
     * Uses the Looper of the thread that builds it in startUpdateDownload. Progress returns early
     * and keeps updateDownloader, while the finished and failure paths fall through to clear it.
     */
    private static class DownloadHandler extends Handler {

        private final WeakReference<AppdialogApplication> appRef;

        public DownloadHandler(AppdialogApplication caller) {
            appRef = new WeakReference<>(caller);
        }

        @Override
        @SuppressLint("SetTextI18n")
        public void handleMessage(Message msg) {
            AppdialogApplication app = appRef.get();
            if (app == null) {
                return;
            }
            int msgCode = msg.what;
            // Id 1234 is the one showUpdateNotification posts, so cancelling it removes the
            // progress notification.
            if (msgCode == 0) {
                app.setApplicationState(STATE_ZIPREADY);
                if (app.notificationManager != null) {
                    app.notificationManager.cancel(1234);
                }
                // With no downloader set there is nothing left to clear.
                if (app.updateDownloader == null) {
                    return;
                }
            } else if (msgCode == 2) {
                // download progress
                if (app.updateDownloader != null && (app.webView == null || !app.webView.isInFront()) && app.splashScreen != null) {
                    app.splashScreen.showProgress(app.updateDownloader.getProgress());
                    return;
                }
                // If the notification was never created, because the download started while the
                // web view was not in front, it is created on this first progress message.
                if (app.notificationManager == null && app.updateDownloader != null
                        && app.webView != null) {
                    app.showUpdateNotification();
                }
                if (app.notificationManager != null && app.updateDownloader != null
                        && app.webView != null) {
                    // Progress is a percentage against a maximum of 100; the same value is pushed
                    // to the page as setLoadingPercent(n).
                    app.notificationBuilder.setProgress(100, app.updateDownloader.getProgress(), false);
                    app.notificationManager.notify(1234, app.notificationBuilder.build());
                }
                if (app.webView != null && app.updateDownloader != null) {
                    String percent = "" + app.updateDownloader.getProgress();
                    app.evaluateScript("if (window.setLoadingPercent) {window.setLoadingPercent(" + percent + ");}", null);
                }
                return;
            } else {
                // Every code other than 0 and 2 is a failure. The error state 97 is set, which
                // logs it and advances the queue, and the notification is removed.
                app.setApplicationState(STATE_ERROR_DOWNLOADZIP);
                if (app.notificationManager != null) {
                    app.notificationManager.cancel(1234);
                }
                if (app.updateDownloader == null) {
                    return;
                }
            }
            app.updateDownloader = null;
        }
    }

    /**
     * This method will be called each time a (web) view will request a server call.
     * It will prepare the execution of such a call in another thread.
     * @param caller name of a global javascript function that should be called on success
     * @param data request data
     */
    public void startRequest(String caller, String data) {
        // Server calls start only while a web view exists, because their results are delivered
        // into its page.
        if (webView == null) {
            return;
        }
        // Only one call runs at a time. Unlike queueRequest, this variant rejects a second call
        // with a toast instead of queueing it.
        if (currentRequest != null) {
            webView.showToast("Another request is still pending. Please wait until finished.", Toast.LENGTH_SHORT);
            return;
        }
        currentRequest = new ServerRequestTask();
        Handler cbHandler = new ServerRequestHandler(this);
        currentRequest.init(this, cbHandler, caller, data);
        // Each call gets its own thread and its own ServerRequestHandler, which later sets
        // STATE_CALLSERVERRESULT or the error state and clears currentRequest.
        new Thread(currentRequest).start();
    }

    /**
     * This method will be called each time a (web) view will request a server call.
     * If another call is running, the request is queued.
     * @param caller name of a global javascript function that should be called on success
     * @param data request data
     */
    public void queueRequest(String caller, String data) {
        if (this.webView == null) {
            return;
        }
        Handler cbHandler = new ServerRequestHandler(this);
        // Same start rule as startRequest, but when currentRequest is busy the task waits in
        // requestQueue. runNextQueuedRequest starts it later, in arrival order.
        if (currentRequest != null) {
            ServerRequestTask task = new ServerRequestTask();
            task.init(this, cbHandler, caller, data);
            this.requestQueue.addLast(task);
        } else {
            currentRequest = new ServerRequestTask();
            currentRequest.init(this, cbHandler, caller, data);
            new Thread(currentRequest).start();
        }
    }

    /**
     * This method will be called each time a (web) view will request a server method call.
     * It will prepare the execution of such a call in another thread.
     * @param caller name of a global javascript function that should be called on success
     * @param args multi params as array
     * @param event an event string to pass on
     */
    public void startRequestWithParams(String caller, String[] args, String event) {
        // Same as startRequest, but the task gets an argument array and an event string.
        if (webView == null) {
            return;
        }
        if (currentRequest != null) {
            webView.showToast("Another request is still pending. Please wait until finished.", Toast.LENGTH_SHORT);
            return;
        }
        currentRequest = new ServerRequestTask();
        Handler cbHandler = new ServerRequestHandler(this);
        currentRequest.init(this, cbHandler, caller, args, event);
        new Thread(currentRequest).start();
    }

    /**
     * Shows the update notification with a progress bar.
     */
    public void showUpdateNotification() {
        // Keeps notifyIntent, notificationManager and notificationBuilder in fields so
        // DownloadHandler can update the same notification. Calling this again replaces them and
        // posts the notification again. Tapping it opens WebViewActivity.
        String msgText = getResources().getString(R.string.update_title);
        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.icon);
        notifyIntent = PendingIntent.getActivity(
                this,
                0,
                new Intent(this, WebViewActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder.setContentTitle("Lakeside Help Info")
                .setContentText(msgText)
                .setTicker("Lakeside Help Info")
                .setWhen(System.currentTimeMillis())
                .setContentIntent(notifyIntent)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setLargeIcon(largeIcon)
                .setProgress(100, 0, false);

        // Id 1234 is shared with DownloadHandler, which updates and cancels the notification under
        // the same id.
        notificationManager.notify(1234, notificationBuilder.build());
    }

    /**
     * Starts the web view activity and closes the splash screen.
     */
    public void startWebView() {
        Log.d(TAG, "startWebView called...");
        // Activities are started only while the process is in the foreground; otherwise the call
        // does nothing and the splash stays.
        if (!isForeground()) {
            return;
        }

        Intent i = new Intent();
        i.setClass(this, WebViewActivity.class);
        // Starting an activity from the Application context requires FLAG_ACTIVITY_NEW_TASK.
        // CLEAR_TOP closes any activities above an existing web view instance.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        // The splash is finished and its reference dropped after the web view start is requested,
        // so later state changes take the web view branches.
        if (splashScreen != null) {
            splashScreen.prepareFinish();
            splashScreen.finish();
            splashScreen = null;
        }
    }

    /**
     * Loads the app config. The bundled app package is extracted first if no package is
     * installed or the bundled one is newer. Exits the app if no package can be installed.
     */
    public void initPackage() {
        // The temp directory is emptied on every start. Any exception from the first config load
        // leaves appConfig null, which is handled like a missing package.
        OperationFileHelper.deleteRecursively(packageStore.getTempDir());
        try {
            loadAppConfig();
        } catch (Exception e) {
            // handled below, config stays null
        }
        // With no usable installed package, the bundled app assets are copied into the files
        // directory and the config is loaded again. If copying throws, or the config still cannot
        // be loaded, an error is shown and the process exits.
        if (appConfig == null) {
            try {
                if (splashScreen != null) {
                    splashScreen.showStatus(getResources().getString(R.string.app_startup));
                }
                OperationFileHelper.copyAssetsDir(this, "app", packageStore.getFilesDir());
            } catch (Exception e) {
                showErrorMessage(getResources().getString(R.string.app_nospace));
                try {
                    // The sleep keeps the message on screen for 3 seconds before all activities
                    // are finished and the process ends.
                    Thread.sleep(3000);
                } catch (Exception e2) {
                    // ignored
                }
                finishAllActivities();
                System.exit(0);
            }
            loadAppConfig();
            if (appConfig == null) {
                showErrorMessage(getResources().getString(R.string.app_incompatible));
                try {
                    Thread.sleep(3000);
                } catch (Exception e) {
                    // ignored
                }
                finishAllActivities();
                System.exit(0);
            }
        } else {
            // With a package installed, the bundled package replaces it when its release date is
            // later than the installed package date and no override URL is set. Both dates use the
            // yyyyMMddHHmmss form. Any exception, such as an unparseable date or a failed copy, is
            // logged and the installed package is kept.
            AppConfig bundledConfig = AppConfig.loadDefault(this);
            if (bundledConfig != null) {
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                    Date bundledDate = sdf.parse(bundledConfig.getReleaseDate());
                    Date installedDate = sdf.parse(appConfig.getPackageDate());
                    String overrideUrl = appConfig.getOverrideUrl();
                    if (bundledDate != null && installedDate != null && bundledDate.after(installedDate) && overrideUrl == null) {
                        if (splashScreen != null && (webView == null || !webView.isInFront())) {
                            splashScreen.showStatus(getResources().getString(R.string.app_startup));
                        }
                        OperationFileHelper.copyAssetsDir(this, "app", packageStore.getFilesDir());
                    } else if (bundledDate == null) {
                        OperationFileHelper.copyAssetsDir(this, "app", packageStore.getFilesDir());
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Something went wrong while re-extracting package... maybe not enough space on device");
                }
            }
        }
        // A fresh UpdateState is created on every call, whichever branch ran.
        updateState = new UpdateState(this);
    }

    /**
     * Extracts the update package on the calling thread.
     */
    public void extractPackage() {
        // Blocks until extraction ends. The plain Handler it receives has no message handling, so
        // no STATE_UNZIPREADY or error state follows from this path. It must run on a thread that
        // has a Looper, since new Handler() needs one.
        zipExtractor = new ZipExtractor();
        zipExtractor.init(this, new Handler(), null);
        zipExtractor.run();
    }

    /**
     * Called when the whole app moves to the background.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppBackgrounded() {
        // Driven by ProcessLifecycleOwner, so it fires when the whole app stops, not when a single
        // activity does. inBackground stays true after a return to the foreground until
        // clearBackground is called.
        inForeground = false;
        inBackground = true;
    }

    /**
     * Called when the whole app moves to the foreground.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onAppForegrounded() {
        // Only inForeground is set here; inBackground is left for clearBackground.
        inForeground = true;
    }

    /**
     * This method is called once by Android when the app process is started.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // The observer is registered first so foreground tracking is in place before any activity
        // starts; startWebView and launchWebView depend on it.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        // packageStore must exist before initPackage or any file operation runs.
        packageStore = new OperationFileHelper(this);
        // The property is set before GoogleAuthenticator is constructed. If construction throws a
        // RuntimeException, the property is cleared and construction is tried again with the
        // library default.
        System.setProperty("com.warrenstrange.googleauth.rng.algorithmProvider", "Crypto");
        try {
            otpGenerator = new GoogleAuthenticator();
        } catch (RuntimeException e) {
            // the named rng provider is missing on this device: use the default one
            System.clearProperty("com.warrenstrange.googleauth.rng.algorithmProvider");
            otpGenerator = new GoogleAuthenticator();
        }
        logger = ErrorLogger.getInstance();
        logger.init(this);

        // Get token
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(@NonNull Task<InstanceIdResult> task) {
                if (!task.isSuccessful()) {
                    Log.w(TAG, "FCM getInstanceId failed", task.getException());
                    return;
                }
                // Get new Instance ID token
                InstanceIdResult token = task.getResult();
                fcmToken = token.getToken();
                Log.d(TAG, "Got FCM token from listener");
            }

        });
    }

    public String getFcmToken() {
        return fcmToken;
    }

    public boolean hasWebView() {
        return this.webView != null;
    }

    /**
     * Starts the splash hand-over timers. The values 1, 2 and 3 are markers, distinct from every
     * STATE_* constant, that stateTimeoutTask later passes to setApplicationState. launchHandled
     * set to true holds the splash until the short marker clears it. Each call creates a new
     * Handler on the calling thread's Looper.
     */
    public void startStateTimers() {
        pendingStateShort = 1;
        pendingStateMedium = 2;
        pendingStateLong = 3;
        launchHandled = true;
        splashPending = false;
        stateTimestamp = System.currentTimeMillis();
        stateHandler = new Handler();
        stateHandler.postDelayed(stateTimeoutTask, 1000);
        // The periodic forced-sync check runs only when the config has a sync-check setting.
        if (getAppConfig() != null && getAppConfig().getSyncCheckSetting() != null) {
            syncCheckHandler = new Handler();
            syncCheckHandler.postDelayed(syncCheckTask, 60*1000);
        }
    }

    public boolean isForeground() {
        return inForeground;
    }

    /**
     * Records the total number of pending files once, so startLazyLoad can show progress as a
     * position out of a total.
     */
    public void prepareLazyLoad() {
        // count the files still to be loaded
        if (packageStore.getPendingFiles() != null) {
            this.lazyLoadCount = packageStore.getPendingFiles().size();
            startLazyLoad();
        }
    }

    public void startLazyLoad() {
        String nextFile = packageStore.popPendingFile();
        if (nextFile == null) {
            return;
        }
        // While the postponement set by postponeLazyLoad is in effect, nothing is loaded.
        if (nextLazyLoadTime != null && nextLazyLoadTime >= System.currentTimeMillis()) {
            return;
        }
        if (this.webView != null) {
            // Index counts the files taken so far. Example: with lazyLoadCount 10 and 7 files left
            // after popping, index is 3, shown as file 3 of 10.
            int index = this.lazyLoadCount - packageStore.getPendingFiles().size();
            evaluateScript("if (window.showLazyLoadNotification) {showLazyLoadNotification(" + index + ", " + this.lazyLoadCount + ");}", null);
        }
        Handler cbHandler = new LazyLoadHandler(this);

        // The loader runs on its own thread; LazyLoadHandler clears lazyLoader and decides whether
        // to go on.
        lazyLoader = new LazyLoader();
        lazyLoader.init(this, cbHandler, nextFile);
        new Thread(lazyLoader).start();
    }

    public void postponeLazyLoad() {
        if (this.webView != null) {
            evaluateScript("if (window.hideLazyLoadNotification) {hideLazyLoadNotification();}", null);
        }
        // 24*3600*1000 is 86,400,000 ms, one day, which fits in an int.
        nextLazyLoadTime = System.currentTimeMillis() + 24*3600*1000;
    }

    public boolean isInBackground() {
        return inBackground;
    }

    public void loadAppConfig() {
        // Replaces appConfig with whatever AppConfig.load returns; initPackage and the wake-up
        // code treat a null result as no usable package.
        appConfig = AppConfig.load(this, packageStore.getFilesDir());
    }

    public void startDefaultWakeUp() {
        startWakeUp(null);
    }

    /**
     * Shows the connecting hint and starts a new update check.
     */
    public void startWakeUp(String route) {
        // Picks how the connecting hint is shown. With the web view in front, local-loading mode
        // calls both page hints, wake-up and background modes call only the wake-up hint, and
        // other modes show a toast. Otherwise the splash status is used. Page scripts are queued
        // while the page is not yet loaded.
        if (webView != null && webView.isInFront()) {
            if (updateSilentMode == UPDATE_SILENT_MODE_WAKEUP_LOCALLOADING) {
                String showNotification = "if (window.showWakeUpNotification) {showWakeUpNotification();} if (window.showLocalLoading) {showLocalLoading();}";
                if (webView.isPageLoaded()) {
                    evaluateScript(showNotification, null);
                } else {
                    webView.queueScript(showNotification);
                }
            } else if (updateSilentMode == UPDATE_SILENT_MODE_WAKEUP || updateSilentMode == UPDATE_SILENT_MODE_BACKGROUND) {
                String showNotification = "if (window.showWakeUpNotification) {showWakeUpNotification();}";
                if (webView.isPageLoaded()) {
                    evaluateScript(showNotification, null);
                } else {
                    webView.queueScript(showNotification);
                }
            } else {
                webView.showToast(getResources().getString(R.string.connect_server), Toast.LENGTH_SHORT);
            }
        } else {
            if (splashScreen != null) {
                splashScreen.showStatus(getResources().getString(R.string.connect_server));
            }
        }
        // Each check starts with a fresh UpdateState, whose code setApplicationState reads for
        // STATE_SYNCSTATEREADY. The config is loaded first if it is missing.
        updateState = new UpdateState(this);
        if (appConfig == null)
            loadAppConfig();
        updateState.startCheck(appConfig, route);
    }

    /**
     * Calls a function in the web view activity.
     */
    public void callWebViewFunction(String functionName, String argument) {
        if (webView != null) {
            webView.callFunction(functionName, argument);
        }
    }

    /**
     * The web view takes precedence over the splash screen; with neither present the message is
     * dropped.
     */
    public void showMessage(String message, int duration) {
        if (webView != null) {
            webView.showToast(message, duration);
        } else if (splashScreen != null) {
            splashScreen.showMessage(message);
        }
    }

    /**
     * Runs the given script in the web view on the UI thread, or queues it
     * while the page is not loaded.
     */
    public synchronized void evaluateScript(final String script, final ValueCallback<String> callback) {
        // synchronized serialises callers from worker threads. The script is posted to the UI
        // thread, and the web view is checked again inside the Runnable because it can be cleared
        // between posting and running. While the page is still loading the script is queued; with
        // no web view it is dropped.
        if (this.webView != null) {
            try {
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (webView != null && webView.getWebView() != null && webView.isPageLoaded()) {
                            webView.getWebView().evaluateJavascript(script, callback);
                        } else if (webView != null && webView.getWebView() != null) {
                            webView.queueScript(script);
                        }
                    }
                });
            } catch (Exception e) {
                showErrorMessage(getResources().getString(R.string.minor_error));
            }
        }
    }

    /**
     * Passes content to the web view activity.
     */
    public void showInWebView(String url, String jsonData, String jsonSettings) {
        // Skipped while the web view is finishing.
        if (this.webView != null && !this.webView.isFinishing()) {
            this.webView.showContent(url, jsonData, jsonSettings);
        }
    }

    /**
     * Marks that another activity was opened from the web view.
     */
    public void setWakeUpRequested(boolean requested) {
        // Set by openBrowser and openImageViewer before they start another activity.
        this.wakeUpRequested = requested;
    }

    public boolean isWakeUpRequested() {
        return wakeUpRequested;
    }

    /**
     * Starts a wake-up sync if the configured time since the last sync has passed.
     * Returns one of the WAKEUP_STATUS_* values.
     */
    public long checkWakeUp(boolean preloaded) {
        // A wake-up starts only when the device is online and no other flow is active.
        // applicationState must be 0, which runNextQueuedRequest restores.
        if (applicationState != 0) {
            Log.w(TAG, "Cannot start wakeUp, applicationState is " + applicationState);
        }
        if (!NetworkUtil.isOnline(this) || applicationState != 0) {
            return WAKEUP_STATUS_NONE;
        }
        Log.d(TAG, "Network available " + applicationState);
        if (getAppConfig() == null) {
            loadAppConfig();
        }
        // Missing wake-up minutes default to 0. The test below triggers a wake-up when no last
        // sync is known. For -1 it triggers when more than 5 seconds have passed or preloaded is
        // true. For a positive value it triggers when the elapsed time exceeds it or preloaded is
        // true. Example: 15 minutes is 900,000 ms, so 20 minutes since the last sync gives
        // WAKEUP_STATUS_WAKEUP.
        Long wakeUpMinutes = getAppConfig() != null ? getAppConfig().getWakeUpMinutes() : null;
        if (wakeUpMinutes == null) {
            wakeUpMinutes = 0L;     // default is zero
        }
        Long timespanSinceSync = getMillisSinceSync();
        if (timespanSinceSync == null || (wakeUpMinutes == -1 && (timespanSinceSync > 5000 || preloaded))
                || (wakeUpMinutes > 0 && (timespanSinceSync > wakeUpMinutes*60*1000 || preloaded)) ) {
            startWakeUp("wakeup");
            return WAKEUP_STATUS_WAKEUP;
        } else if (wakeUpMinutes != 0) {
            Log.d(TAG, "No need for wake up, just " + (timespanSinceSync/1000) + " secs since last sync");
            return WAKEUP_STATUS_NOTYET;
        }
        if (getAppConfig() == null) {
            loadAppConfig();
        }
        // Forced sync defaults to 240 minutes, which is 14,400,000 ms. It triggers for -1 or when
        // a non-zero value is exceeded, and 0 turns it off. Example: a last sync 5 hours ago is
        // 18,000,000 ms, above the default, so the result is WAKEUP_STATUS_SYNC.
        Long forcedSync = getAppConfig() != null ? getAppConfig().getSyncMinutes() : null;
        if (forcedSync == null) {
            forcedSync = 240L; // default value in minutes
        }
        if (timespanSinceSync == null || forcedSync == -1 || (forcedSync != 0 && timespanSinceSync > forcedSync*60*1000) ) {
            startWakeUp("wakeup");
            return WAKEUP_STATUS_SYNC;
        }
        return WAKEUP_STATUS_NONE;
    }

    /**
     * Finishes every tracked activity not already finishing, then the splash and the web view, and
     * drops all references so later state changes find no activity.
     */
    public void finishAllActivities() {
        if (this.activities != null) {
            for (final Activity activity : this.activities) {
                if (!activity.isFinishing()) {
                    activity.finish();
                }
            }
        }
        if (this.splashScreen != null) {
            if (!this.splashScreen.isFinishing()) {
                this.splashScreen.finish();
            }
            this.splashScreen = null;
        }
        if (this.webView != null) {
            if (!this.webView.isFinishing()) {
                this.webView.finish();
            }
            this.webView = null;
        }
        this.activities = null;
    }

    public void clearBackground() {
        inBackground = false;
    }

    /**
     * Sets the application state and runs the actions that belong to it.
     * The pending states set by startStateTimers() are applied later by stateTimeoutTask
     * and do not replace the current state.
     * Update check codes: 1 no update needed, 2 update needed, 3 no internet,
     * 4 server fault, 5 socket failure.
     */
    public synchronized void setApplicationState(int state) {
        // Marker values from startStateTimers are never stored as applicationState, so the timers
        // do not overwrite the real state. Every other value, including errors, becomes the
        // current state before its actions run.
        if (state != pendingStateShort && state != pendingStateMedium && state != pendingStateLong) {
            applicationState = state;
        }
        // Code 1: with the web view in front, silent modes hide the page hints and other modes
        // show a toast. Every code-1 branch advances the request queue, and the splash variant
        // also releases the splash.
        if (state == STATE_SYNCSTATEREADY && updateState.getCode() == 1 && this.webView != null && webView.isInFront()) {
            if (updateSilentMode == UPDATE_SILENT_MODE_WAKEUP || updateSilentMode == UPDATE_SILENT_MODE_WAKEUP_LOCALLOADING || updateSilentMode == UPDATE_SILENT_MODE_BACKGROUND) {
                if (!webView.isPageLoaded()) {
                    webView.queueScript("if (window.hideWakeUpNotification) {hideWakeUpNotification();} if (window.hideLocalLoading) {hideLocalLoading();}");
                } else {
                    evaluateScript("if (window.hideWakeUpNotification) {hideWakeUpNotification();} if (window.hideLocalLoading) {hideLocalLoading();}", null);
                }
            } else {
                this.webView.showToast(getResources().getString(R.string.noneed_update), Toast.LENGTH_SHORT);
            }
            runNextQueuedRequest();
        } else if (state == STATE_SYNCSTATEREADY && updateState.getCode() == 1 && splashScreen != null) {
            splashScreen.showStatus(getResources().getString(R.string.noneed_update));
            splashPending = true;
            runNextQueuedRequest();
        } else if (state == STATE_SYNCSTATEREADY && updateState.getCode() == 1) {
            runNextQueuedRequest();
        } else if (state == STATE_SYNCSTATEREADY && updateState.getCode() == 3 && this.webView != null && webView.isInFront()) {
            this.webView.showToast(getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT);
            runNextQueuedRequest();
            if (!webView.isPageLoaded()) {
                webView.queueScript("if (window.hideWakeUpNotification) {hideWakeUpNotification();} if (window.hideLocalLoading) {hideLocalLoading();}");
            } else {
                evaluateScript("if (window.hideWakeUpNotification) {hideWakeUpNotification();} if (window.hideLocalLoading) {hideLocalLoading();}", null);
            }
        } else if (state == STATE_SYNCSTATEREADY && updateState.getCode() == 3 && splashScreen != null) {
            splashPending = true;
            runNextQueuedRequest();
        } else if (state == STATE_SYNCSTATEREADY && updateState.getCode() == 3) {
            runNextQueuedRequest();
        } else if (state == STATE_SYNCSTATEREADY && updateState.getCode() == 5 && this.webView != null) {
            if (updateSilentMode != UPDATE_SILENT_MODE_BACKGROUND && updateSilentMode != UPDATE_SILENT_MODE_WAKEUP && updateSilentMode != UPDATE_SILENT_MODE_WAKEUP_LOCALLOADING) {
                this.webView.showToast(getResources().getString(R.string.socket_error), Toast.LENGTH_SHORT);
            }
            runNextQueuedRequest();
            if (!webView.isPageLoaded()) {
                webView.queueScript("if (window.hideWakeUpNotification) {hideWakeUpNotification();} if (window.hideLocalLoading) {hideLocalLoading();}");
            } else {
                evaluateScript("if (window.hideWakeUpNotification) {hideWakeUpNotification();} if (window.hideLocalLoading) {hideLocalLoading();}", null);
            }
        } else if (state == STATE_SYNCSTATEREADY && updateState.getCode() == 5 && splashScreen != null) {
            splashScreen.showStatus(getResources().getString(R.string.socket_error));
            splashPending = true;
            runNextQueuedRequest();
            if (webView != null) {
                if (!webView.isPageLoaded()) {
                    webView.queueScript("if (window.hideWakeUpNotification) {hideWakeUpNotification();} if (window.hideLocalLoading) {hideLocalLoading();}");
                } else {
                    evaluateScript("if (window.hideWakeUpNotification) {hideWakeUpNotification();} if (window.hideLocalLoading) {hideLocalLoading();}", null);
                }
            }
        } else if (state == STATE_SYNCSTATEREADY && updateState.getCode() == 4 && this.webView != null && webView.isInFront()) {
            this.webView.showToast(getResources().getString(R.string.versioncheck_error), Toast.LENGTH_SHORT);
            runNextQueuedRequest();
            if (!webView.isPageLoaded()) {
                webView.queueScript("if (window.hideWakeUpNotification) {hideWakeUpNotification();} if (window.hideLocalLoading) {hideLocalLoading();}");
            } else {
                evaluateScript("if (window.hideWakeUpNotification) {hideWakeUpNotification();} if (window.hideLocalLoading) {hideLocalLoading();}", null);
            }
        } else if (state == STATE_SYNCSTATEREADY && updateState.getCode() == 4 && splashScreen != null) {
            splashScreen.showStatus(getResources().getString(R.string.versioncheck_error));
            splashPending = true;
            runNextQueuedRequest();
        } else if (state == STATE_SYNCSTATEREADY && updateState.getCode() == 2) {
            if (packageStore.getUsableSpace() >= updateState.getDownloadSize()) {
                boolean useWifi = NetworkUtil.isWifi(this);
                long limit = appConfig.getMobileDownloadLimit() != null ? appConfig.getMobileDownloadLimit() : 600 * 1024; // default limit is 600 kB in mobile networks
                long wifiLimit = appConfig.getWifiDownloadLimit() != null ? appConfig.getWifiDownloadLimit() : 2 * 1024 * 1024; // default limit is 2 MB in wifi networks
                if (useWifi) {
                    limit = wifiLimit;
                }
                if (limit != 0 && updateState.getDownloadSize() > limit && (updateState.getForceUpdate() == null || !updateState.getForceUpdate().equals("Y"))) {
                    // Before the size prompt the timer markers are cleared, so stateTimeoutTask no
                    // longer applies them. launchHandled is reset so the splash can hand over as
                    // soon as the answer sets splashPending.
                    pendingStateShort = 0;
                    pendingStateMedium = 0;
                    pendingStateLong = 0;
                    launchHandled = false;
                    // The prompt is shown over the web view if one exists, else over the splash
                    // screen.
                    showDownloadSizeDialog(updateState.getDownloadSize(), this.webView != null ? this.webView : splashScreen);
                } else {
                    if (this.webView != null && this.webView.isInFront()) {
                        if (updateSilentMode != UPDATE_SILENT_MODE_WAKEUP && updateSilentMode != UPDATE_SILENT_MODE_WAKEUP_LOCALLOADING && updateSilentMode != UPDATE_SILENT_MODE_BACKGROUND) {
                            this.webView.showToast(getResources().getString(R.string.sync_in_background), Toast.LENGTH_SHORT);
                        }
                    }
                    if (this.webView != null) {
                        // The download starts without a prompt. The page shows its local-loading
                        // hint, and a toast appears only in non-silent modes.
                        evaluateScript("if (window.showLocalLoading) {showLocalLoading();}", null);
                    }
                    startUpdateDownload();
                }
            } else {
                // Not enough space: a warning dialog is shown, the splash is released and the
                // queue advances without a download.
                if (this.splashScreen != null) {
                    showNotEnoughSpaceDialog(this.splashScreen);
                    splashPending = true;
                } else {
                    showNotEnoughSpaceDialog(this.webView);
                }
                runNextQueuedRequest();
            }
        } else if (state == STATE_DOWNLOAD_NO && this.webView != null && this.webView.isInFront()) {
            runNextQueuedRequest();
        } else if (state == STATE_DOWNLOAD_NO && splashScreen != null) {
            splashPending = true;
            runNextQueuedRequest();
        } else if (state == STATE_DOWNLOAD_NO) {
            runNextQueuedRequest();
        } else if (state == STATE_DOWNLOAD_YES) {
            if (this.splashScreen != null) {
                splashScreen.setInfoText(getResources().getString(R.string.download_in_background));
                splashScreen.showProgressBar();
            }
            startUpdateDownload();
        } else if (state == STATE_ZIPREADY && this.webView != null) {
            this.webView.dismissDialogs();
            if (updateState.getForceUpdate() != null && updateState.getForceUpdate().equals("Y")) {
                // forced update is applied without asking
                setApplicationState(STATE_APPLYUPDATE);
                return;
            }
            if (updateSilentMode > UPDATE_SILENT_MODE_OFF) {
                // silent modes apply the update without asking
                setApplicationState(STATE_APPLYUPDATE);
                return;
            }
            if (!this.webView.isInFront()) {
                // web view not in front: apply the update without asking
                setApplicationState(STATE_APPLYUPDATE);
                return;
            }
            showDownloadToast(this.webView);
        } else if (state == STATE_ZIPREADY && this.splashScreen != null) {
            this.splashScreen.showStatus(getResources().getString(R.string.one_moment));
            this.zipExtractor = new ZipExtractor();
            Handler uiHandler = new ExtractHandler(this);
            this.zipExtractor.init(this, uiHandler, updateState.getZipFile());
            new Thread(zipExtractor).start();
        } else if (state == STATE_UNZIPREADY && this.webView != null && this.webView.isInFront()) {
            packageStore.finishUpdate();
            webView.showUpdateOverlay(false);
            if (pendingUrl != null) {
                webView.loadLandingPage(pendingUrl);
                pendingUrl = null;
            } else if (updateState.getStartUrl() != null && !updateState.getStartUrl().equals("")) {
                webView.loadLandingPage(updateState.getStartUrl());
            } else if (updateSilentMode == UPDATE_SILENT_MODE_WAKEUP || updateSilentMode == UPDATE_SILENT_MODE_WAKEUP_LOCALLOADING || updateSilentMode == UPDATE_SILENT_MODE_BACKGROUND) {
                if (!webView.isPageLoaded()) {
                    this.webView.queueScript("if (window.hideWakeUpNotification) {hideWakeUpNotification();} if (window.hideLocalLoading) {hideLocalLoading();}");
                } else {
                    evaluateScript("if (window.hideWakeUpNotification) {hideWakeUpNotification();} if (window.hideLocalLoading) {hideLocalLoading();}", null);
                }
                if (this.zipExtractor != null) {
                    String currentPage = this.webView.getCurrentUrl();
                    if (currentPage != null) {
                        // The file name is the part after the last slash of the current URL; a URL
                        // ending in /pages/home.html gives home.html. The page is asked to refresh
                        // only if the extractor extracts that file.
                        String fileName = currentPage.substring(currentPage.lastIndexOf("/")+1);
                        boolean result = this.zipExtractor.extract(fileName);
                        if (result) {
                            evaluateScript("if (window.refreshCurrentPage) {refreshCurrentPage();}", null);
                        }
                    }
                }
            } else {
                Toast.makeText(this.webView, R.string.install_finish, Toast.LENGTH_LONG).show();
            }
            // The post-update script runs once and is cleared, so a later STATE_UNZIPREADY does
            // not repeat it.
            if (updateState.getScript() != null && !updateState.getScript().equals("")) {
                evaluateScript(updateState.getScript(), null);
                updateState.setScript(null);
            }
            // After an update the request queue resumes and lazy loading of still missing files
            // starts.
            runNextQueuedRequest();
            prepareLazyLoad();
        } else if (state == STATE_UNZIPREADY && this.splashScreen != null) {
            splashPending = true;
            packageStore.finishUpdate();
            if (this.webView != null)
                webView.showUpdateOverlay(false);
            runNextQueuedRequest();
            prepareLazyLoad();
        } else if (state == STATE_UNZIPREADY) {
            packageStore.finishUpdate();
            if (this.webView != null)
                webView.showUpdateOverlay(false);
            runNextQueuedRequest();
            prepareLazyLoad();
        } else if (state == STATE_APPLYUPDATE && this.webView != null) {
            if (updateSilentMode != UPDATE_SILENT_MODE_BACKGROUND && updateSilentMode != UPDATE_SILENT_MODE_WAKEUP && updateSilentMode != UPDATE_SILENT_MODE_WAKEUP_LOCALLOADING) {
                webView.showUpdateOverlay(true);
            }
            zipExtractor = new ZipExtractor();
            Handler uiHandler = new ExtractHandler(this);
            zipExtractor.init(this, uiHandler, updateState.getZipFile());
            new Thread(zipExtractor).start();
        } else if (state == STATE_CALLSERVERRESULT && this.webView != null && currentRequest != null) {
            ServerRequestTask request = currentRequest; // a follow-up state may start the next queued request
            // A request that returned update information becomes an update: its code is set to 2,
            // and STATE_SYNCSTATEREADY starts the download or the size prompt. Without a download
            // size only a toast is shown. Either way the method returns here.
            if (request.getUpdateState() != null) {
                updateState = request.getUpdateState();
                if (updateState.getDownloadSize() != null) {
                    updateState.setCode(2);
                    setApplicationState(STATE_SYNCSTATEREADY);
                } else {
                    this.webView.showToast(getResources().getString(R.string.minor_error), Toast.LENGTH_SHORT);
                }
                return;
            }
            // Otherwise the request's own follow-up state is applied first. Its script runs next,
            // then a named web view function, and last its function, called as
            // function('argument') when an argument exists. Example: function onSaved with
            // argument 42 gives onSaved('42').
            if (request.getState() != null) {
                setApplicationState(request.getState());
            }
            if (request.getScript() != null) {
                evaluateScript(request.getScript(), null);
            }
            if (request.getFunctionName() != null) {
                callWebViewFunction(request.getFunctionName(), null);
            }
            if (request.getArgument() != null) {
                String script = request.getFunction() + "('" + request.getArgument() + "')";
                evaluateScript(script, null);
            } else if (request.getFunction() != null) {
                String script = request.getFunction();
                evaluateScript(script, null);
            }
            // The queue advances only if the nested state did not already replace currentRequest.
            if (currentRequest == request) {
                runNextQueuedRequest();
            }
        } else if (state == pendingStateLong && splashScreen != null) {
            splashPending = true;
        } else if (state == pendingStateMedium && splashScreen != null) {
            if (updateDownloader != null && updateDownloader.getProgress() < 70) {
                splashPending = true;
            }
        } else if (state == pendingStateShort) {
            launchHandled = false;
        } else if ((state == STATE_SKIPSPLASH) && splashScreen != null) {
            splashPending = true;
        } else if (state >= STATE_ERROR && splashScreen != null) {
            splashScreen.showStatus(getResources().getString(R.string.versioncheck_error));
            splashPending = true;
            logger.log("State change failure " + state);
            runNextQueuedRequest();
        } else if (state >= STATE_ERROR && this.webView != null) {
            webView.showUpdateOverlay(false);
            webView.showToast(getResources().getString(R.string.versioncheck_error), Toast.LENGTH_SHORT);
            logger.log("State change failure " + state);
            runNextQueuedRequest();
        }

        // The hand-over is checked after every state change. Once splashPending is set and
        // launchHandled is cleared, a missing web view is started, or an existing one that is
        // behind is restarted through launchWebView.
        if (splashPending && !launchHandled && splashScreen != null && webView == null) {
            startWebView();
        } else if (splashPending && !launchHandled && splashScreen != null && webView != null && !webView.isInFront()) {
            launchWebView();
        }
    }

    /**
     * Restarts the web view activity.
     */
    public void launchWebView() {

        // Does nothing in the background. An existing web view is dismissed and finished first, so
        // a new instance is started.
        if (!isForeground()) {
            return;
        }

        if (this.webView != null) {
            webView.dismissDialogs();
            webView.finish();
            webView = null;
        }

        Intent i = new Intent();
        i.setClass(this, WebViewActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    public synchronized void openSocket(String domain) {
        // The socket is created once. Later calls only reconnect it when disconnected, so domain
        // is used only on the first call. With the default chat path the socket path is
        // /chat/socket.io, and the query carries domain and uuid.
        if (this.socket == null) {
            try {
                io.socket.client.IO.Options opts = new io.socket.client.IO.Options();
                opts.path = getChatPath() + "/socket.io";
                opts.query = "domain=" + domain + "&uuid=" + appConfig.getUuid();
                this.socket = io.socket.client.IO.socket(getSocketUrl(), opts);
                this.socket.connect();
                socket.on("message", new io.socket.emitter.Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        // Each message event is passed into the page as webSocketEvent(first
                        // argument), with the argument inserted as text. It must therefore already
                        // be valid script source such as JSON.
                        evaluateScript("if (window.webSocketEvent) {webSocketEvent(" + args[0].toString() + ")}", null);
                        Log.d(TAG, "websocket 'message' event: " + args[0].toString());
                    }
                });
            } catch (URISyntaxException e) {
                // On a bad URL socket stays null, so the next call tries to create it again.
                Log.w(TAG, "Socket URL error");
            }
        } else if (!socket.connected()) {
            socket.connect();
        }
    }

    public void reconnectSocket() {
        if (this.socket != null && !this.socket.connected()) {
            this.socket.connect();
        }
    }

    public void disconnectSocket() {
        if (this.socket != null && this.socket.connected()) {
            this.socket.disconnect();
        }
    }

    public void setPendingUrl(String url) {
        this.pendingUrl = url;
    }

    public String getPendingUrl() {
        return pendingUrl;
    }

    public void runNextQueuedRequest() {
        // Resets applicationState to 0 on every call, which checkWakeUp requires before it starts
        // a wake-up. If requests are waiting, the oldest becomes currentRequest and starts on a
        // new thread; otherwise currentRequest is left for ServerRequestHandler to clear.
        applicationState = 0;
        if (this.requestQueue != null && !this.requestQueue.isEmpty()) {
            currentRequest = this.requestQueue.pollFirst();
            new Thread(currentRequest).start();
        }
    }

    public void loadLocalFile(String url) {
        // The url is resolved against the package files directory and loaded only if that file
        // exists and a web view is present.
        File file = new File(packageStore.getFilesDir(), url);
        if (webView != null && file.exists()) {
            webView.getWebView().load("file:///" + file.toString(), null);
        }
    }

    /**
     * Opens the given url in the browser activity.
     */
    public void openBrowser(String url, String title, String toolbarPosition) {
        if (this.webView != null) {
            Intent browserIntent = new Intent(this.webView, BrowserActivity.class);
            browserIntent.putExtra("url", url);
            browserIntent.putExtra("title", title);
            browserIntent.putExtra("toolbarPosition", toolbarPosition);
            // The wake-up flag is set before leaving the web view for another activity.
            setWakeUpRequested(true);
            this.webView.startActivity(browserIntent);
        }
    }

    /**
     * Sets the update silent mode, see UPDATE_SILENT_MODE_* constants.
     */
    public void setUpdateSilentMode(int mode) {
        this.updateSilentMode = mode;
    }

    public int getApplicationState() {
        return applicationState;
    }

    /**
     * This method returns the server API url from the app config, or the default url.
     */
    public String getServerUrl() {
        // All four parts must be non-empty, or the built-in default is returned. They are joined
        // with no separators, so the scheme must carry its separator and the path its slashes.
        if (appConfig != null && appConfig.getScheme() != null && !appConfig.getScheme().equals("") && appConfig.getHost() != null
                && !appConfig.getHost().equals("") && appConfig.getPath() != null && !appConfig.getPath().equals("")
                && appConfig.getScriptName() != null && !appConfig.getScriptName().equals("") ) {
            return appConfig.getScheme() + appConfig.getHost() + appConfig.getPath() + appConfig.getScriptName();
        } else {
            return "https://my.app-service.example/app/app.php";
        }
    }

    /**
     * This method returns the base url of the server from the app config, or the default url.
     */
    public String getBaseUrl() {
        // Only scheme and host are needed here, joined directly.
        if (appConfig != null && appConfig.getScheme() != null && !appConfig.getScheme().equals("") && appConfig.getHost() != null
                && !appConfig.getHost().equals("")) {
            return appConfig.getScheme() + appConfig.getHost();
        } else {
            return "https://my.app-service.example";
        }
    }

    public String getChatPath() {
        // An empty or missing chat path falls back to /chat, which openSocket extends with
        // /socket.io.
        if (appConfig != null && appConfig.getChatPath() != null && !appConfig.getChatPath().equals("")) {
            return appConfig.getChatPath();
        } else {
            return "/chat";
        }
    }

    public String getSocketUrl() {
        // An empty or missing socket URL falls back to the built-in default.
        if (appConfig != null && appConfig.getSocketUrl() != null && !appConfig.getSocketUrl().equals("")) {
            return appConfig.getSocketUrl();
        } else {
            return "https://io.app-service.example";
        }
    }

    public void setWebView(WebViewActivity webView) {
        this.webView = webView;
    }

    /**
     * Sets the current splash screen activity instance.
     */
    public void setSplashScreen(SplashScreenActivity splashScreen) {
        this.splashScreen = splashScreen;
    }

    /**
     * This method returns the file helper.
     * (It will be initialized in onCreate())
     */
    public OperationFileHelper getPackageStore() {
        return packageStore;
    }

    /**
     * This method returns the OTP generator.
     * (It will be initialized in onCreate())
     */
    public GoogleAuthenticator getOtpGenerator() {
        return otpGenerator;
    }

    public UpdateState getUpdateState() {
        return updateState;
    }

    public void showErrorMessage(String msg) {
        if (webView != null) {
            webView.showToast(msg, Toast.LENGTH_SHORT);
        } else if (splashScreen != null) {
            splashScreen.showMessage(msg);
        }
    }

    /**
     * Informational only: its single button just closes the dialog, and no state changes.
     */
    private void showNotEnoughSpaceDialog(Activity context) {

        if (context == null || context.isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        String text = getResources().getString(R.string.not_enough_space_on_device);
        builder.setTitle(R.string.warning_title);
        builder.setMessage(text);

        builder.setPositiveButton(R.string.yes_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * This method returns the loaded app config. Caller must check for null pointer.
     */
    public AppConfig getAppConfig() {
        return this.appConfig;
    }

    /**
     * Bottom-anchored choice shown when a downloaded update is ready while the user is in front. A
     * tap outside cannot dismiss it, so one of the buttons decides. The negative button only
     * advances the request queue and leaves the zip unapplied; the positive one sets
     * STATE_APPLYUPDATE.
     */
    private void showDownloadToast(Activity context) {

        if (context == null || context.isFinishing()) {
            return;
        }
        final ToastDialog toast = new ToastDialog(context);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_toast, null);
        toast.setup(view, R.id.positiveButton, R.id.negativeButton, R.id.toast_title);

        toast.setCanceledOnTouchOutside(false);
        String negativeText = getResources().getString(R.string.download_toast_bt_n);
        String positiveText = getResources().getString(R.string.yes_btn);
        toast.setMessage(getResources().getString(R.string.download_toast_info));
        toast.setNegativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toast.dismiss();
                runNextQueuedRequest();
            }
        });
        toast.setNegativeText(negativeText);
        toast.setPositiveText(positiveText);
        toast.setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setApplicationState(AppdialogApplication.STATE_APPLYUPDATE);
                toast.dismiss();
            }
        });
        // show at the bottom of the screen
        Window window = toast.getWindow();
        window.setGravity(Gravity.BOTTOM);
        toast.show();
    }

    public void setFcmToken(String token) {
        this.fcmToken = token;
    }

    public void sendFcmTokenToServer() {
        // send the token to the server
        if (fcmToken != null) {
            HttpPoster poster = new HttpPoster();
            HashMap<String, String> postData = new HashMap<String, String>();
            postData.put("token", fcmToken);
            postData.put("app", "stadtmission");
            String url = getServerUrl() + "?action=fcm&method=share";
            if (appConfig != null && appConfig.getUuid() != null) {
                postData.put("uuid", appConfig.getUuid());
            }
            String response = "";
            try {
                response = poster.post(url, "POST", postData);
            } catch (Exception e) {
                Log.w(TAG, "The JSON call to store reg id failed");
                e.printStackTrace();
            }
            Log.d(TAG, "response from server: " + response);
        }
    }

    public void addActivity(Activity activity) {
        // The list is created on first use; finishAllActivities sets it back to null.
        if (this.activities == null) {
            this.activities = new ArrayList<>();
        }
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        if (this.activities != null) {
            activities.remove(activity);
        }
    }

    public String getNonce() {
        return this.nonce;
    }

    /**
     * Nonces are stored as one string separated by semicolons. The first becomes the current nonce
     * and the rest is written back. Example: a;b;c gives a and stores b;c; a single c gives c and
     * stores an empty string; a missing or empty value gives null.
     */
    public String popNonce() {
        SharedPreferences preferences = AppPreferences.getPreferences(this);
        String nonces = preferences.getString("nonces", null);
        if (nonces != null && nonces.indexOf(";") > 0) {
            this.nonce = nonces.substring(0,nonces.indexOf(";"));
            nonces = nonces.substring(nonces.indexOf(";")+1);
        } else if (nonces != null && nonces.length() > 0) {
            this.nonce = nonces;
            nonces = "";
        } else {
            this.nonce = null;
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("nonces", nonces);
        // apply writes asynchronously: the stored value in memory changes at once and the disk
        // write follows.
        editor.apply();
        return this.nonce;
    }

    public void saveNonces(String nonces) {
        // Replaces the whole stored list that popNonce consumes.
        SharedPreferences.Editor editor = AppPreferences.getPreferences(this).edit();
        editor.putString("nonces", nonces);
        editor.apply();
    }

    public void saveLastSync(String timeString) {
        SharedPreferences.Editor editor = AppPreferences.getPreferences(this).edit();
        // Expected in yyyyMMddHHmmss form, UTC, which getMillisSinceSync parses.
        editor.putString("lastSync", timeString);
        editor.apply();
    }

    public String getLastSync() {
        SharedPreferences preferences = AppPreferences.getPreferences(this);
        return preferences.getString("lastSync", null);
    }

    /**
     * Returns the milliseconds since the stored last sync, read as UTC. A missing or unparseable
     * value returns null, which checkWakeUp and syncCheckTask treat as never synced. Example: a
     * sync stored 10 minutes ago returns about 600,000.
     */
    public Long getMillisSinceSync() {
        String lastSync = getLastSync();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        long nowInMillis = System.currentTimeMillis();
        try {
            Date lastSyncDate = sdf.parse(lastSync);
            return nowInMillis - lastSyncDate.getTime();
        } catch (Exception e) {
            return null;
        }
    }

    public void openImageViewer(String fileName) {
        if (this.webView == null) {
            return;
        }
        // A file present in the package is shown locally. Otherwise, when online, the image is
        // requested from the server URL with the uuid, a time-based one-time password from the
        // config secret (empty if missing) and the URL-encoded file name as id. Offline, only a
        // message is shown.
        File file = new File(this.getPackageStore().getFilesDir(), fileName);
        if (file.exists()) {
            Intent viewIntent = new Intent(this.webView, ImageViewActivity.class);
            viewIntent.putExtra("file", file.getAbsolutePath());
            setWakeUpRequested(true);
            this.webView.startActivity(viewIntent);
        } else if (NetworkUtil.isOnline(this.webView)) {
            Intent viewIntent = new Intent(this.webView, ImageViewActivity.class);
            String otp = getAppConfig() != null && getAppConfig().getOtpSecret() != null && this.getOtpGenerator() != null ?
                    "" + this.getOtpGenerator().getTotpPassword(getAppConfig().getOtpSecret()) : "";
            String uuid = getAppConfig() != null ? getAppConfig().getUuid() : "";
            viewIntent.putExtra("url", this.getServerUrl()
                    + "?action=file&app=stadtmission&uuid="
                    + uuid
                    + "&otp=" + otp
                    + "&id=" + URLEncoder.encode(fileName));
            setWakeUpRequested(true);
            this.webView.startActivity(viewIntent);
        } else {
            showErrorMessage("Aktion nur online m\u00f6glich");
        }
    }
}
