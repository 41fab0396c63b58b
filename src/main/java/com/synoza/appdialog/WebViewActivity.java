/*
 * Hosts the app's HTML content in a Crosswalk XWalkView and connects it to Android features. On
 * start it picks a landing page from intent extras, a pending app URL, the update state, a
 * forced-sync deadline or a deep link. It then loads a localized or plain HTML file from the
 * package files folder, with the bundled asset index as the last resort. Pages reach Android
 * through the script interface registered as "appdialog", and the activity answers by evaluating
 * JavaScript strings: permission callbacks, file picker results and confirm handlers. Scripts that
 * must wait for a page sit in pendingScript and afterLoadScript until the resource client sees a
 * load finish. Lifecycle hooks pause and resume the view, the application's socket and its wake-up
 * sync, steered by screenLockStack and the application's wake-up-requested flag.
 */
package com.synoza.appdialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.synoza.util.AppPreferences;
import com.synoza.util.NetworkUtil;
import com.synoza.util.OperationFileHelper;
import com.synoza.util.WebViewJavaScriptInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.xwalk.core.JavascriptInterface;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

/**
 * Main activity to show web engine
 *
 */
public class WebViewActivity extends Activity {

    /**
     * The single Crosswalk view that every load, script evaluation and lifecycle call in this
     * activity targets.
     */
    private XWalkView webView;

    private final String logTag = WebViewActivity.class.getName();
    /**
     * Time of the last back press on the index page. It starts at 0, so the first press always
     * shows the exit toast instead of exiting.
     */
    private long lastBackPressTime = 0;

    /**
     * Refreshed from the page's getCurrentPageType() on each back key press; "index" or null means
     * back asks to exit the app instead of navigating.
     */
    private String currentPageType = "index"; // default is index for start page
    /**
     * Language suffix used to build localized file names. A saved "lang" preference wins over the
     * device locale.
     */
    private String languageCode;
    private AppdialogApplication app;
    private Resources resources;

    /**
     * Distinct request codes that let onRequestPermissionsResult tell which permission flow a
     * result belongs to.
     */
    public static final int MY_SMS_PERMISSIONS = 2;
    public static final int MY_LOCATION_PERMISSIONS = 4;
    public static final int MY_RECORDING_PERMISSIONS = 8;
    public static final int MY_FILEPICKER_PERMISSIONS = 16;
    /**
     * Names of page functions to call once a permission answer is known; they are stored because
     * the answer arrives later in onRequestPermissionsResult.
     */
    private String smsCallback, locationCallback, recordingCallback, pendingConfirmScript;
    private WebViewJavaScriptInterface jsInterface;

    /**
     * pendingScript runs once after the next finished load and is then cleared. afterLoadScript is
     * never cleared, so it runs after every later load.
     */
    private String afterLoadScript = null, pendingScript = null, currentUrl;
    /**
     * Counter adjusted in onPause below Android Q. A negative value makes onResume skip the
     * wake-up check.
     */
    private int screenLockStack = 0;
    private Context activityContext;

    private File newsFile, indexFile, localizedNewsFile, localizedIndexFile;
    /**
     * Static, so it is shared by every instance of this activity; onResume sets it and onPause
     * clears it.
     */
    private static boolean activeInForeground;
    /**
     * True when the activity was reopened from the recent-apps list. The launch intent's landing
     * page and script are then not replayed.
     */
    private boolean launchedFromHistory = false;
    /**
     * Set false right before a load is posted in loadFile and set true by
     * AppResourceClient.onLoadFinished.
     */
    protected boolean pageLoaded = false;

    // Upload files integration
    private Integer maxImageSize;
    /**
     * Kept so onRequestPermissionsResult can repeat showFileChooser with the same arguments after
     * storage access is granted.
     */
    private String filePickerCallback, filePickerType;

    /**
     * Holds the alert and confirm dialogs so dismissDialogs can close them. The permission
     * rationale dialogs are not added here.
     */
    private final List<Dialog> dialogs = new ArrayList<>();

    /**
     * Actions of the broadcasts that sendSms asks the system to send per message part; the part
     * index travels in EXTRA_MESSAGE_PART.
     */
    private static final String ACTION_SMS_SENT = "SMS_SENT";
    private static final String ACTION_SMS_DELIVERED = "SMS_DELIVERED";
    private static final String EXTRA_MESSAGE_PART = "msg_part";

    /**
     * Registers with the application, resolves the language and landing page, sets up the view and
     * its clients, and loads the first page. Scripts to run after that load are queued here too.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resizes the window when the soft keyboard opens, so focused page inputs are not hidden
        // behind it.
        getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        app = (AppdialogApplication) getApplication();
        // The application keeps this activity for finishAllActivities and for calls back into the
        // web view.
        app.addActivity(this);
        app.setWebView(this);
        activityContext = this;

        // A non-empty "lang" preference overrides the device language; an empty stored value keeps
        // the locale.
        String lang = Locale.getDefault().getLanguage();
        final SharedPreferences preferences = AppPreferences.getPreferences(activityContext);
        String tempLang = preferences.getString("lang", "");
        if (!tempLang.equals(""))
            lang = tempLang;
        languageCode = lang;

        setContentView(R.layout.activity_main_view);

        // Immersive sticky flags hide the status and navigation bars only when the app config asks
        // for fullscreen.
        if ((app !=null) && (app.getAppConfig() !=null) && app.getAppConfig().isFullscreen())
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        String path = app.getPackageStore().getFilesDir().getAbsolutePath();
        indexFile = new File(path, "index.html");
        // Builds the localized name by inserting the language code before ".html"; with
        // languageCode "de" it gives "index_de.html".
        String filename = "index.html".replace(".html", "_" + languageCode + ".html");
        localizedIndexFile = new File(path, filename);

        XWalkPreferences.setValue("enable-javascript", true);

        webView = findViewById(R.id.activity_main);
        resources = getResources();

        // Cached resources are dropped on every create, so pages are read fresh from the files
        // folder.
        webView.clearCache(true);

        jsInterface = new WebViewJavaScriptInterface(this, resources, webView);

        // Exposes jsInterface to page scripts as the global object "appdialog".
        webView.addJavascriptInterface(jsInterface, "appdialog");

        webView.setResourceClient(new AppResourceClient(webView ,this));
        webView.setUIClient(new AppUiClient(webView));

        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Passes a long press to the page's longPress function, if it defines one, after a
                // 100 ms delay.
                webView.evaluateJavascript("if (typeof longPress === 'function') setTimeout(window.longPress, 100);", null);
                // report as handled, otherwise, the Long click event may be handled twice
                return true;
            }
        });

        // The FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY bit is set when the user reopens the app from
        // recents. The old intent is then stale.
        launchedFromHistory = ((getIntent() != null) && ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0));

        String landingPage = null;

        // The extra is removed after reading so a later pass over the same intent does not load it
        // again.
        if (!launchedFromHistory) {
            landingPage = getIntent().getStringExtra("landingPage");
            getIntent().removeExtra("landingPage");
        }

        // Landing page precedence: intent extra, then the application's pending URL (cleared once
        // taken), then the update state's landing page. After that, force sync and then a deep
        // link override it.
        if (landingPage == null) {
            landingPage = app.getPendingUrl();
            if (landingPage != null)
                app.setPendingUrl(null);
        }

        if ((landingPage == null) && (app.getUpdateState() !=null) && (app.getUpdateState().getLandingPage() != null) && (!app.getUpdateState().getLandingPage().equals("")))
            landingPage = app.getUpdateState().getLandingPage();

        // When the last sync plus the configured days lies in the past, the force-sync page
        // replaces any landing page chosen so far. A missing or unparsable last-sync value leaves
        // the choice as it was.
        if ((app.getAppConfig() !=null) && (app.getAppConfig().getForceSyncDays() !=null)) {
            // compare the last sync date plus the configured number of days
            final DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            try {
                Date lastUpdate = dateFormat.parse(app.getLastSync());

                // The 24L literal keeps the product in long arithmetic. In int, days times
                // 86,400,000 ms would pass Integer.MAX_VALUE beyond 24 days; 7 days adds
                // 604,800,000 ms.
                Date forceSyncDate = new Date(lastUpdate.getTime() + app.getAppConfig().getForceSyncDaysValue() * 24L * 60 * 60 * 1000);

                if (forceSyncDate.before(new Date())) {
                    landingPage ="force-sync.html";
                }
            } catch (Exception e) {
                // continue with fingers crossed
            }

        }

        // for deep link
        if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            // A view intent for the fixed host takes its first path segment as the landing page.
            // Each query parameter is saved as a "cli_"-prefixed preference, so this wins even
            // over force sync.
            Uri link = getIntent().getData();
            if ("stadtmission".equals(link.getHost())) {
                List<String> paths = link.getPathSegments();
                if (!paths.isEmpty() && paths.get(0)!=null)
                    landingPage = paths.get(0);

                for (String key : link.getQueryParameterNames()) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("cli_" + key, link.getQueryParameter(key));
                    editor.apply();
                }
            }
        }

        // With no landing page, the localized index is tried first, then the bundled asset copy if
        // the plain index file is missing, and otherwise the plain index.
        if ((landingPage == null) || landingPage.equals("")) {
            // first try localized page
            if (localizedIndexFile.exists()) {
                Log.d(logTag, "loading html in language " + languageCode + " from data folder");
                currentUrl = localizedIndexFile.toString();
                webView.loadUrl("file:///" + localizedIndexFile.toString());
            }
            else if (!indexFile.exists()) {
                Log.d(logTag, "loading default html");
                currentUrl = "file:///android_asset/app/index.html";
                webView.loadUrl("file:///android_asset/app/index.html");
            }
            else {
                Log.d(logTag, "loading html from data folder");
                currentUrl = indexFile.toString();
                webView.loadUrl("file:///" + indexFile.toString());
            }
        }

        else {
            loadLandingPage(landingPage);
        }

        // The sync state script is handed over once: it moves into pendingScript and is cleared in
        // the update state so it will not run again.
        if ((app.getUpdateState() !=null) && (app.getUpdateState().getSyncStateScript() != null) && (!app.getUpdateState().getSyncStateScript().equals(""))) {
            pendingScript = app.getUpdateState().getSyncStateScript();
            Log.d(logTag,"passing sync state script: " + pendingScript);
            app.getUpdateState().setSyncStateScript(null);
        }

        // handleIntent assigns pendingScript instead of appending, so an intent script replaces
        // the sync state script queued above.
        if (!launchedFromHistory)
            handleIntent(getIntent());
    }

    /**
     * Reads the "script", "message" and "title" extras of a launch or new intent. The script waits
     * for the next finished load; the message is shown at once.
     */
    private void handleIntent(Intent intent) {
        if (intent !=null) {
            String script = intent.getStringExtra("script");
            if ((script !=null) && !script.equals("")) {
                pendingScript = script;
                Log.d(logTag,"passing intent script: " + pendingScript);
            }

            String msg = intent.getStringExtra("message");
            String title = intent.getStringExtra("title");

            if ((msg != null) && !msg.equals("")) {
                // The style is read from getIntent(); onNewIntent calls setIntent first, so this
                // is the intent being handled. A missing style or "alert" gives a dialog, "toast"
                // a short toast, and any other value shows nothing.
                String alertStyle = getIntent().getStringExtra("alert");
                if ((alertStyle == null) || alertStyle.equals("alert")) {
                    showAlert(msg, (title != null) ? title : activityContext.getString(R.string.gcm_message));
                } else if (alertStyle.equals("toast")) {
                    showToast((title != null ? title + "\n" : "") + msg, Toast.LENGTH_SHORT);
                }
                Log.d(logTag, "intent alert: " + alertStyle + " with msg " + msg + "/" + title);
            }
        }

    }

    /**
     * Loads a page path relative to the package files folder. Query parameters are stored as
     * "cli_" preferences and the fragment is kept. The localized file is tried, then the plain
     * one, then a news and index fallback chain.
     */
    public void loadLandingPage(String pageUrl) {

        String path = app.getPackageStore().getFilesDir().getAbsolutePath();

        final SharedPreferences preferences = AppPreferences.getPreferences(activityContext);

        String fragmentPart = "";

        // The fragment is cut off first so it does not end up in a query value. For
        // "page.html?a=1&b=x%20y#top", fragmentPart is "#top". A '#' at index 0 is not treated as
        // a fragment.
        if (pageUrl.indexOf("#") > 0) {
            fragmentPart = pageUrl.substring(pageUrl.indexOf("#"));
            pageUrl = pageUrl.substring(0, pageUrl.indexOf("#"));
        }

        if ((pageUrl !=null) && (pageUrl.indexOf("?") > 0)) {
            String query = pageUrl.substring(pageUrl.indexOf("?") + 1);
            pageUrl = pageUrl.substring(0, pageUrl.indexOf("?"));

            // Splits pairs on '&' and '=' and stores URL-decoded values. For "a=1&b=x%20y" it
            // saves cli_a "1", then cli_b "x y", and stops once query is empty.
            while (query.indexOf("=") > 0) {
                String key = query.substring(0, query.indexOf("="));
                String value;

                if (query.indexOf("&") > 0) {
                    value = query.substring(query.indexOf("=") + 1, query.indexOf("&"));
                    query = query.substring(query.indexOf("&") + 1);
                } else {
                    value = query.substring(query.indexOf("=") + 1);
                    query = "";
                }

                final SharedPreferences.Editor editor = preferences.edit();
                try {
                    editor.putString("cli_" + key, URLDecoder.decode(value, "UTF-8"));
                    editor.apply();
                } catch (UnsupportedEncodingException e) {
                    Log.w(logTag, "Unsupported query string encoding for " + value + ": " + e.getLocalizedMessage());
                }
            }
        }

        // The localized name inserts the language code before ".html"; "page.html" with "de"
        // becomes "page_de.html" in the same folder.
        File htmlFile = new File(path, pageUrl.replace(".html", "_" + languageCode + ".html"));
        File dataFilePath = new File(path, pageUrl);
        boolean inFilesDir = true;
        try {
            OperationFileHelper.resolveZipEntry(new File(path), pageUrl);
        } catch (IOException e) {
            // a page outside of the files dir is not loaded: the news or index page stands in
            inFilesDir = false;
        }

        // The fragment is appended only to these two direct loads; the fallback pages below load
        // without it.
        if (inFilesDir && htmlFile.exists()) {
            Log.d(logTag, "loading landing page " + pageUrl + " in language " + languageCode + " from data folder");
            currentUrl = htmlFile.toString();
            webView.loadUrl("file:///" + htmlFile.toString() + fragmentPart);
        } else if (inFilesDir && dataFilePath.exists()) {
            Log.d(logTag, "loading landing page " + pageUrl + " from data folder");
            currentUrl = dataFilePath.toString();
            webView.loadUrl("file:///" + dataFilePath.toString() + fragmentPart);
        } else {
            // Fallback order: localized news page, news page, localized index, bundled asset index
            // if the plain index is missing, else the plain index.
            newsFile = new File(path, "stadtmission-app-news.html");
            localizedNewsFile = new File(path, "stadtmission-app-news.html".replace(".html", "_" + languageCode + ".html"));

            if (localizedNewsFile.exists()) {
                Log.d(logTag, "loading news page in language " + languageCode + " from config");
                currentUrl = localizedNewsFile.toString();
                webView.loadUrl("file:///" + localizedNewsFile.toString());
            } else if (newsFile.exists()) {
                Log.d(logTag, "loading news page from config");
                currentUrl = newsFile.toString();
                webView.loadUrl("file:///" + newsFile.toString());
            } else if (localizedIndexFile.exists()) {
                Log.d(logTag, "loading index html in language " + languageCode + " instead of news");
                currentUrl = localizedIndexFile.toString();
                webView.loadUrl("file:///" + localizedIndexFile.toString());
            } else if (!indexFile.exists()) {
                Log.d(logTag, "loading default html instead of news");
                currentUrl = "file:///android_asset/app/index.html";
                webView.loadUrl("file:///android_asset/app/index.html");
            } else {
                Log.d(logTag, "loading index html instead of news");
                currentUrl = indexFile.toString();
                webView.loadUrl("file:///" + indexFile.toString());
            }
        }
    }


    /**
     * On the index page, two back presses within 2000 ms exit the whole app. A press at t shows
     * the toast, t+1500 exits and t+2500 shows the toast again. Other pages get the page's
     * navigateBack or one history step back.
     */
    private void handleBackPress() {
        if ((currentPageType == null) || currentPageType.equals("index")) {
            if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                Toast.makeText(getApplicationContext(), R.string.back_exit, Toast.LENGTH_SHORT).show();
                lastBackPressTime = System.currentTimeMillis();
            } else {
                app.finishAllActivities();
            }
        } else
        webView.evaluateJavascript("if (typeof navigateBack === 'function') {" + "navigateBack();" + "} else {" + "window.history.go(-1);" + "}", null);
    }

    /**
     * Runs the handler saved by showConfirmDialog, posted to the UI thread because the view must
     * be used there.
     */
    private void runConfirmScript() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A bare name gets "()" appended: "onOk" becomes "if (typeof onOk == 'function')
                // onOk();". A name containing '(' after its first character is used as written.
                webView.evaluateJavascript(
                        "if (typeof " + pendingConfirmScript + " == 'function') " + pendingConfirmScript + (pendingConfirmScript.indexOf("(") > 0 ? "" : "()") + ";", null);
            }
        });
    }

    public void clearCache() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.clearCache(true);
            }
        });
    }

    /**
     * Appends to any script still waiting without adding a separator, so each queued piece needs
     * its own closing semicolon.
     */
    public void queueScript(String pendingScript) {
        this.pendingScript = (this.pendingScript != null) ? this.pendingScript + pendingScript : pendingScript;
    }


    /**
     * Can be called from any thread; the toast is built on the UI thread with its message text
     * centered when the text view is found.
     */
    public void showToast(final String text, final int duration) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(getApplicationContext(), text, duration);
                TextView v = toast.getView().findViewById(android.R.id.message);
                if (v != null)
                    v.setGravity(Gravity.CENTER);
                toast.show();

            }
        });

    }

    /**
     * Shows an OK and Cancel dialog; only OK runs the handler. Only the latest handler is kept, so
     * a second dialog opened before the first is answered replaces it for both.
     */
    public void showConfirmDialog(String message, String title, String handler) {

        if (handler == null)
            return;

        pendingConfirmScript = handler;

        AlertDialog.Builder confirmDialog = new AlertDialog.Builder(activityContext);

        confirmDialog.setTitle(title);
        confirmDialog.setMessage(message);
        confirmDialog.setPositiveButton(R.string.OK_btn,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        runConfirmScript();
                    }
                });

        confirmDialog.setNegativeButton(R.string.cancel_btn,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        // show() returns the dialog, which is tracked so dismissDialogs can close it later.
        dialogs.add(confirmDialog.show());

    }

    public void setLoadingIndicator(final boolean show) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (show)
                    webView.evaluateJavascript("if (typeof showLoading === 'function') showLoading();", null);
                else
                    webView.evaluateJavascript("if (typeof hideLoading === 'function') hideLoading();", null);
            }
        });
    }

    /**
     * Sends through the default SmsManager when SMS permission is held. Success here means the
     * message was handed to the system, not delivered. It returns false and shows the failure
     * toast on missing permission or on any exception.
     */
    public boolean sendSms(String to, String msg) {
        if (AppdialogApplication.hasPermissions(this, AppdialogApplication.smsPermissions)) {
            try {
                final SmsManager sm = SmsManager.getDefault();
                // Long texts are split into parts; each part gets its own sent and delivery
                // broadcast, carrying its index.
                final ArrayList<String> parts = sm.divideMessage(msg);
                final int numParts = parts.size();

                final ArrayList<PendingIntent> sentIntents = new ArrayList<>(numParts);
                final ArrayList<PendingIntent> deliveryIntents = new ArrayList<>(numParts);

                // Request code i keeps the pending intents of different parts apart; the differing
                // actions keep sent and delivery intents apart for the same i.
                for (int i = 0; i < numParts; i++) {
                    sentIntents.add(PendingIntent.getBroadcast(this, i, new Intent(ACTION_SMS_SENT).putExtra(EXTRA_MESSAGE_PART, i), PendingIntent.FLAG_ONE_SHOT));
                    deliveryIntents.add(PendingIntent.getBroadcast(this, i, new Intent(ACTION_SMS_DELIVERED).putExtra(EXTRA_MESSAGE_PART, i), PendingIntent.FLAG_ONE_SHOT));
                }

                sm.sendMultipartTextMessage(to, null, parts, sentIntents, deliveryIntents);
                showToast(String.format(getResources().getString(R.string.sms_success), to), Toast.LENGTH_SHORT);
                Log.i(logTag, "SMS sent: " + to);
                return true;
            } catch (Exception e) {
                showToast(String.format(getResources().getString(R.string.sms_failure), to), Toast.LENGTH_SHORT);
                Log.i(logTag, "SMS failed: " + to + " - " + e.getLocalizedMessage());
            }
        } else {
            showToast(String.format(getResources().getString(R.string.sms_failure), to), Toast.LENGTH_SHORT);
            Log.i(logTag, "SMS failed: " + to + " due to missing permission");
        }
        return false;
    }

    public String getCurrentUrl() {
        return currentUrl;
    }

    /**
     * Tells the page through locationCallback whether it may locate, with a JSON string argument
     * of isAbleToLocate "Y" or "N". Nothing happens while the activity is finishing.
     */
    public void checkLocationPermission(String locationCallback) {

        this.locationCallback = locationCallback;
        SharedPreferences settings = AppPreferences.getPreferences(this);
        String locationPermission = settings.getString("locationPermission", "");

        if (!this.isFinishing()) {
            if (!AppdialogApplication.hasPermissions(this, AppdialogApplication.locationPermissions)) {
                // A denial stored by onRequestPermissionsResult answers "N" at once, without
                // asking the system again.
                if (locationPermission.equals("denied")) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                webView.evaluateJavascript(locationCallback + "('{\"isAbleToLocate\":\"N\"}')", null);
                            } catch (Exception e) {
                                Log.w(logTag, "Could not execute isLocationAllowedCallback " + locationCallback + ": " + e.getLocalizedMessage());
                            }
                        }
                    });
                } else {
                    // Otherwise a non-cancelable rationale dialog is shown; its proceed button
                    // starts the system request, whose answer reaches the callback through
                    // onRequestPermissionsResult.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.myAlertDialogStyle);
                    String message = getResources().getString(R.string.location_permission_rationale);
                    builder.setTitle(R.string.title_info);
                    builder.setMessage(message);
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.proceed_btn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            requestLocationPermission();
                        }
                    });
                    Dialog alert = builder.create();
                    alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    alert.show();
                }
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            webView.evaluateJavascript(locationCallback + "('{\"isAbleToLocate\":\"Y\"}')", null);
                        } catch (Exception e) {
                            Log.w(logTag, "Could not execute isLocationAllowedCallback " + locationCallback + ": " + e.getLocalizedMessage());
                        }
                    }
                });
            }
        }
    }

    /**
     * Plain message dialog with an OK button, tracked in dialogs so dismissDialogs can close it.
     */
    public void showAlert(String message, String title) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activityContext);

        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(R.string.OK_btn,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        dialogs.add(alertDialog.show());
    }

    /**
     * Closes every tracked dialog still on screen and empties the list, so dismissed dialogs are
     * not held.
     */
    public void dismissDialogs() {
        for (Dialog dialog : dialogs) {
            if (dialog.isShowing())
                dialog.dismiss();
        }
        dialogs.clear();
    }

    public void showUpdateOverlay(final boolean show) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.update_overlay).setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Calls a page function only if it exists, with the argument as a single-quoted string or no
     * argument on null. callFunction("update", "it's") evaluates "if (typeof update ===
     * 'function') update('it\'s');".
     */
    public void callFunction(String functionName, String argument) {
        final String script = "if (typeof " + functionName + " === 'function') " + functionName
                + "(" + (argument != null ? "'" + escapeForScript(argument) + "'" : "") + ");";
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(script, null);
            }
        });
    }

    /**
     * Escapes a value for a single-quoted string in a script.
     */
    public static String escapeForScript(String value) {
        // Backslashes are doubled before quotes are escaped. In the other order the backslash
        // added before a quote would be doubled again. a'b\c becomes a\'b\\c.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Loads the given package file and hands the data and settings to its showContent function once loaded.
     */
    public void showContent(String url, String jsonData, String jsonSettings) {
        // jsonData and jsonSettings are inserted as raw script expressions, so they must be valid
        // JSON or script literals. Because afterLoadScript stays set, every later finished load
        // calls showContent again when the page defines it.
        afterLoadScript = "if (window.showContent) {showContent(" + jsonData + ", " + jsonSettings + ");}";
        loadFile(url);
    }

    /**
     * Setting the wake-up flag first makes the onResume that follows skip the wake-up check while
     * the request is pending.
     */
    public void requestStoragePermission() {
        if (app !=null)
            app.setWakeUpRequested(true);
        ActivityCompat.requestPermissions(this, AppdialogApplication.writeStoragePermissions, MY_FILEPICKER_PERMISSIONS);
    }

    /**
     * Tells the page through recordingCallback whether recording is allowed, as "Y" or "N" in a
     * JSON string argument. Without the permission, it shows a rationale dialog or answers
     * directly.
     */
    public void checkRecordingPermission(String recordingCallback) {
        this.recordingCallback = recordingCallback;
        SharedPreferences settings = AppPreferences.getPreferences(this);
        String recordingPermission = settings.getString("recordingPermission", "");
        if (!this.isFinishing()) {
            if (!AppdialogApplication.hasPermissions(this, AppdialogApplication.audioPermissions)) {
                // The "allowed" preference is written only when a grant arrives in
                // onRequestPermissionsResult. If it is stored but the permission is no longer
                // held, the page gets "N" with no prompt.
                if (recordingPermission.equals("allowed")) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                webView.evaluateJavascript(recordingCallback + "('{\"recordingPermission\":\"N\"}')", null);
                            } catch (Exception e) {
                                Log.w(logTag, "Could not execute isRecordingAllowedCallback " + recordingCallback + ": " + e.getLocalizedMessage());
                            }
                        }
                    });
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.myAlertDialogStyle);
                    String message = getResources().getString(R.string.recording_permission_rationale);
                    builder.setTitle(R.string.title_info);
                    builder.setMessage(message);
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.proceed_btn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            requestRecordingPermission();
                        }
                    });
                    Dialog alert = builder.create();
                    alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    alert.show();
                }
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            webView.evaluateJavascript(recordingCallback + "('{\"recordingPermission\":\"Y\"}')", null);
                        } catch (Exception e) {
                            Log.w(logTag, "Could not execute isRecordingAllowedCallback " + recordingCallback + ": " + e.getLocalizedMessage());
                        }
                    }
                });
            }
        }
    }

    /**
     * With SMS permission held, the callback gets true at once. Otherwise the system request is
     * started, and onRequestPermissionsResult later calls the callback with true or false.
     */
    public void checkSmsPermission(String smsCallback) {
        this.smsCallback = smsCallback;
        if (!AppdialogApplication.hasPermissions(this, AppdialogApplication.smsPermissions)) {
            ActivityCompat.requestPermissions(this, AppdialogApplication.smsPermissions, MY_SMS_PERMISSIONS);

        } else {

            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        webView.evaluateJavascript(smsCallback + "(true)", null);
                    } catch (Exception e) {
                        Log.w(logTag, "Could not execute isSMSAllowedCallback " + smsCallback + ": " + e.getLocalizedMessage());
                    }
                }
            });

        }

    }

    public boolean isPageLoaded() {
        return pageLoaded;
    }

    /**
     * The back key is given to the page instead of the framework. Neither back event reaches
     * super, so the default back handling never runs.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

            // Only the key-down event acts; the up event is consumed here so a press is handled
            // once.
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return true;
            }

            // evaluateJavascript returns the result JSON-encoded, so a string comes back wrapped
            // in double quotes, which are stripped before comparing.
            webView.evaluateJavascript("getCurrentPageType()", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    // replaces doublequotes coming back
                    currentPageType = s.replace("\"", "");

                    handleBackPress();
                }
            });

        }

        // false for the back key; every other key goes to the normal dispatch.
        return event.getKeyCode() != KeyEvent.KEYCODE_BACK && super.dispatchKeyEvent(event);
    }

    public void requestLocationPermission() {
        ActivityCompat.requestPermissions(this, AppdialogApplication.locationPermissions, MY_LOCATION_PERMISSIONS);
    }

    /**
     * Loads a path relative to the package files folder, localized file first, then the plain one.
     * Unlike loadLandingPage it handles no query or fragment and has no fallback; if neither file
     * exists, only a warning is logged and currentUrl keeps its value.
     */
    public void loadFile(String fileUrl) {

        // first try localized page
        final File htmlFile = new File(app.getPackageStore().getFilesDir(), fileUrl.replace(".html", "_" + languageCode + ".html"));
        final File dataFilePath = new File(app.getPackageStore().getFilesDir(), fileUrl);

        Runnable runnable = null;

        // currentUrl is updated right away on the calling thread. The load itself and the
        // pageLoaded reset run on the UI thread.
        if (htmlFile.exists()) {
            currentUrl = htmlFile.toString();
            runnable = new Runnable() {
                public void run() {
                    pageLoaded = false;
                    webView.loadUrl("file:///" + htmlFile);
                }
            };
        } else if (dataFilePath.exists()) {
            currentUrl = dataFilePath.toString();
            runnable = new Runnable() {
                public void run() {
                    pageLoaded = false;
                    webView.loadUrl("file:///" + dataFilePath);
                }
            };
        } else {
            Log.w(logTag, "Could not load " + fileUrl);
        }


        if (runnable != null) runOnUiThread(runnable);

    }

    public void requestRecordingPermission() {
        ActivityCompat.requestPermissions(this, AppdialogApplication.audioPermissions, MY_RECORDING_PERMISSIONS);
    }

    public void setCurrentUrl(String currentUrl) {
        this.currentUrl = currentUrl;
    }

    public XWalkView getWebView() {
        return webView;
    }

    public void setFilePickerCallback(String filePickerCallback) {
        this.filePickerCallback = filePickerCallback;
    }

    public boolean isInFront() {
        return activeInForeground;
    }

    /**
     * Records the callback, filter and image size, then opens a single-item file picker. Without
     * storage permission it asks for it first, and onRequestPermissionsResult calls this method
     * again with the recorded values.
     */
    @JavascriptInterface
    public void showFileChooser(String handleFunction, String filterType, Integer imageSize) {
        filePickerCallback = handleFunction;
        filePickerType = filterType;
        maxImageSize = imageSize;

        if (!AppdialogApplication.hasPermissions(activityContext, AppdialogApplication.writeStoragePermissions)) {
            // The permission request is posted 500 ms later on a new Handler instead of being made
            // at once.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    requestStoragePermission();
                }
            }, 500);
        } else {
            // Marks a wake-up as requested so returning from the picker does not trigger the
            // wake-up sync in onResume.
            if (app !=null)
                app.setWakeUpRequested(true);

            // File Picker

            setFilePickerCallback(handleFunction);
            // The "image" filter opens the photo picker; any other or null filter opens the
            // document picker. Both sort by name and allow one item.
            if (filterType != null && filterType.equals("image")) {
                // filePickerCallback contains js function to handle result
                // file path is passed as filePath and file type as fileType
                droidninja.filepicker.FilePickerBuilder pickerBuilder = droidninja.filepicker.FilePickerBuilder.getInstance();
                pickerBuilder.setMaxCount(1);
                pickerBuilder.setActivityTheme(R.style.LibAppTheme);
                pickerBuilder.sortDocumentsBy(droidninja.filepicker.SortingTypes.name);
                pickerBuilder.pickPhoto(this);

            } else {
                droidninja.filepicker.FilePickerBuilder pickerBuilder = droidninja.filepicker.FilePickerBuilder.getInstance();
                pickerBuilder.setMaxCount(1);
                pickerBuilder.setActivityTheme(R.style.LibAppTheme);
                pickerBuilder.sortDocumentsBy(droidninja.filepicker.SortingTypes.name);
                pickerBuilder.pickFile(this);
            }

        }

    }

    /**
     * Turns the picker result into a file in the upload folder and reports its name and MIME type
     * to filePickerCallback. Images are scaled when maxImageSize is set, and other files must fit
     * the size limit.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // The view receives every result first, whether or not it came from the picker.
        if (webView !=null)
            webView.onActivityResult(requestCode, resultCode, data);

        ArrayList<String> docPaths;
        String fileName = null;

        // Request code 233 reads the SELECTED_PHOTOS list and 234 the SELECTED_DOCS list. Only the
        // first path is used, and an empty list ends the method with no callback.
        if (requestCode == 233 && resultCode == Activity.RESULT_OK && data !=null) {
            docPaths = new ArrayList<>();
            docPaths.addAll(data.getStringArrayListExtra("SELECTED_PHOTOS"));
            if (docPaths.size()==0)
                return;
            fileName = docPaths.get(0);
        } else if (requestCode == 234 && resultCode == Activity.RESULT_OK && data != null) {

            docPaths = new ArrayList<>();
            docPaths.addAll(data.getStringArrayListExtra("SELECTED_DOCS"));

            if (docPaths.size()==0)
                return ;
            fileName = docPaths.get(0);
        }

        // Canceled results, other request codes or missing data leave fileName null, so nothing is
        // copied and the page gets no callback.
        if (fileName !=null) {
            File origFile = new File(fileName);
            String filePath = origFile.getAbsolutePath();
            String fileType = OperationFileHelper.getMimeType(filePath);
            Log.i(logTag, "Got file from chooser: " + filePath + " with file type " + fileType);
            String uploadFileName;

            // check if filePath is image
            if (fileType!=null && fileType.substring(0, 5).equals("image") && maxImageSize !=null && maxImageSize > 0) {
                // Reached for image MIME types when maxImageSize is positive; images without a
                // size limit take the non-image path, including its size check.
                Bitmap src = BitmapFactory.decodeFile(origFile.getAbsolutePath());
                int srcWidth = src.getWidth();
                int srcHeight = src.getHeight();

                Integer orientation = ExifInterface.ORIENTATION_NORMAL;

                ExifInterface exifInterface = null;
                try {
                    exifInterface = new ExifInterface(origFile.getAbsolutePath());
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (exifInterface != null)
                    orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                // maxImageSize bounds the longer side. A landscape or square image targets that
                // width; a portrait one gets the width that keeps its height at the limit. For
                // 3000x4000 with 1000 that is 3000*1000/4000 = 750.
                int currentWidth = maxImageSize;

                if (srcWidth < srcHeight)
                    currentWidth = srcWidth * maxImageSize / srcHeight;

                // Scales only when the source is wider than the target. 3000x4000 gives ratio 4.0
                // and a 750x1000 result; an 800x600 image with limit 1000 is copied unchanged.
                if (srcWidth > currentWidth) {
                    float ratio = (float) srcWidth/(float)currentWidth;
                    int destHeight = (int) (srcHeight / ratio);
                    Bitmap dst = Bitmap.createScaledBitmap(src, currentWidth, destHeight, false);

                    // The EXIF rotation is applied to the pixels of the scaled copy for 90, 180
                    // and 270 degrees; other orientation values leave it as decoded.
                    if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(90);
                        dst = Bitmap.createBitmap(dst, 0, 0, dst.getWidth(), dst.getHeight(), matrix, true);
                    } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(180);
                        dst = Bitmap.createBitmap(dst, 0, 0, dst.getWidth(), dst.getHeight(), matrix, true);
                    } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(270);
                        dst = Bitmap.createBitmap(dst, 0, 0, dst.getWidth(), dst.getHeight(), matrix, true);
                    }

                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    // Re-encodes as JPEG at quality 75, whatever the source format was.
                    dst.compress(Bitmap.CompressFormat.JPEG, 75, os);
                    // Keeps the original file name inside the upload folder; FileOutputStream
                    // truncates, so a file already there with that name is replaced.
                    File uploadFile = new File(app.getPackageStore().getUploadDir(), origFile.getName());

                    try {
                        uploadFile.createNewFile();
                        try (FileOutputStream fileOutputStream = new FileOutputStream(uploadFile)) {
                            fileOutputStream.write(os.toByteArray());
                        }
                        uploadFileName = uploadFile.getName();
                        OperationFileHelper.copyExifAttributes(origFile.getAbsolutePath(), uploadFile.getAbsolutePath(), new String[]{ExifInterface.TAG_IMAGE_LENGTH, ExifInterface.TAG_IMAGE_WIDTH, ExifInterface.TAG_ORIENTATION} );
                    } catch (Exception e) {
                        Log.w(logTag, "Could not create resized image " + filePath + " in upload folder");
                        showToast(activityContext.getString(R.string.filechooser_error), Toast.LENGTH_LONG);
                        return;
                    }

                } else {
                    // An image already within the limit is copied as is, under its own name.
                    File uploadFile = new File(filePath);
                    File origDestFile = new File(app.getPackageStore().getUploadDir(), origFile.getName());
                    uploadFileName = origDestFile.getName();
                    try {
                        OperationFileHelper.copyFile(uploadFile, origDestFile);
                    } catch (Exception e) {
                        Log.w(logTag, "Could not copy file for upload: " + filePath);
                        showToast(activityContext.getString(R.string.filechooser_error), Toast.LENGTH_LONG);
                        return;
                    }
                }
            } else {
                File uploadFile = new File(filePath);

                // Empty files and files over 5 MiB (5,242,880 bytes) are rejected with the size
                // toast, and no callback is made.
                if ((uploadFile.length() == 0) || (uploadFile.length() > (5 * 1024 * 1024))) {
                    Log.w(logTag, "Upload file size is 0: " + filePath);
                    showToast(activityContext.getString(R.string.filechooser_size_error), Toast.LENGTH_LONG);
                    return;
                }

                File origDestFile = new File(app.getPackageStore().getUploadDir(), origFile.getName());
                uploadFileName = origDestFile.getName();

                try {
                    OperationFileHelper.copyFile(uploadFile, origDestFile);
                } catch (Exception e) {
                    Log.w(logTag, "Could not copy file for upload: " + filePath);
                    showToast(activityContext.getString(R.string.filechooser_error), Toast.LENGTH_LONG);
                    return;
                }
            }

            // callback
            String result = "{\"filePath\":" + JSONObject.quote(uploadFileName) + ", \"fileType\":\"" + fileType + "\"}";
            // filePath holds only the upload file name, quoted with JSONObject.quote; fileType is
            // inserted unquoted. The JSON is escaped for the single quotes around it, and the
            // callback is called without a typeof check.
            webView.evaluateJavascript(filePickerCallback + "('" + escapeForScript(result) + "');", null);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Destroys the view, marks no page as loaded and unregisters this activity from the
     * application.
     */
    @Override
    protected void onDestroy() {
      super.onDestroy();
      Log.d(logTag,"onDestroy() is called");
      if (webView != null)
         webView.onDestroy();
      pageLoaded = false;
      app.removeActivity(this);
    }


    @Override
    public void onNewIntent(Intent intent) {
        Log.d(logTag,"new intent is called");
        super.onNewIntent(intent);
        // setIntent must come before handleIntent, which reads the alert style through
        // getIntent(). onResume also reads the landing page from getIntent().
        setIntent(intent);
        if (webView !=null)
            webView.onNewIntent(intent);

        handleIntent(intent);
    }

    /**
     * Update is only started when online, otherwise a toast says so. Update and reset are consumed
     * here; the push settings item also passes on to super and returns its result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_update:
                if (NetworkUtil.isOnline(activityContext)) {
                    jsInterface.updateApp(null);
                } else {
                    Toast.makeText(this, getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                }

                return true;
            case R.id.action_reset:
                jsInterface.resetApp();
                return true;
            case R.id.action_gcm_setting:
                jsInterface.openGcmSettings();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPause() {
        super.onPause();
        Log.d(logTag,"activity is paused with screenLockStack " + screenLockStack);
        if (webView !=null) {
            // pauseTimers stops script timers while the activity is hidden; onResume restarts them
            // in both branches.
            webView.pauseTimers();
            webView.onHide();
        }

        activeInForeground = false;

        // The application's socket is dropped on every pause and reconnected at the end of
        // onResume.
        app.disconnectSocket();

        // Below Android Q, a pause with the screen off lowers the counter and a pause with the
        // screen on raises it, capped at 0. An off-screen pause takes 0 to -1, which skips the
        // next wake-up check; the next on-screen pause brings it back to 0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            final boolean screenIsOn = pm.isScreenOn();

            // the stack never grows above zero while the screen is on
            if (screenIsOn) {
                screenLockStack++;
                if (screenLockStack > 0)
                    screenLockStack = 0;
            } else
                screenLockStack--;
        }

    }

    /**
     * Answers each pending permission flow through the stored page callback. Only the first grant
     * result is checked, and an empty result array counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_SMS_PERMISSIONS: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                webView.evaluateJavascript(smsCallback + "(true)", null);

                            } catch (Exception e) {
                                Log.w(logTag, "Could not execute isSMSAllowedCallback " + smsCallback + ": " + e.getLocalizedMessage());
                            }
                        }
                    });

                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                webView.evaluateJavascript(smsCallback + "(false)", null);

                            } catch (Exception e) {
                                Log.w(logTag, "Could not execute isSMSAllowedCallback " + smsCallback + ": " + e.getLocalizedMessage());
                            }
                        }
                    });
                }

                break;
            }


            case MY_LOCATION_PERMISSIONS: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                webView.evaluateJavascript(locationCallback + "('{\"isAbleToLocate\":\"Y\"}')", null);

                            } catch (Exception e) {
                                Log.w(logTag, "Could not execute isLocationAllowedCallback " + locationCallback + ": " + e.getLocalizedMessage());
                            }
                        }
                    });

                } else {
                    // The stored denial makes later checkLocationPermission calls answer "N"
                    // without asking again.
                    SharedPreferences settings = AppPreferences.getPreferences(activityContext);
                    SharedPreferences.Editor locationSettingsEditor = settings.edit();
                    locationSettingsEditor.putString("locationPermission", "denied");
                    locationSettingsEditor.apply();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                webView.evaluateJavascript(locationCallback + "('{\"isAbleToLocate\":\"N\"}')", null);

                            } catch (Exception e) {
                                Log.w(logTag, "Could not execute isLocationAllowedCallback " + locationCallback + ": " + e.getLocalizedMessage());
                            }
                        }
                    });

                }

                break;
            }

            case MY_RECORDING_PERMISSIONS: {

                // A grant is stored as "allowed", and the page is called with "Y" or "N" either
                // way.
                final boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    SharedPreferences settings = AppPreferences.getPreferences(activityContext);
                    SharedPreferences.Editor recordingSettingsEditor = settings.edit();
                    recordingSettingsEditor.putString("recordingPermission", "allowed");
                    recordingSettingsEditor.apply();
                }
                runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            webView.evaluateJavascript(recordingCallback + "('{\"recordingPermission\":\"" + (granted ? "Y" : "N") + "\"}')", null);

                        } catch (Exception e) {
                            Log.w(logTag, "Could not execute isRecordingAllowedCallback " + recordingCallback + ": " + e.getLocalizedMessage());
                        }
                    }
                });

                break;
            }

            case MY_FILEPICKER_PERMISSIONS: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // After a grant, the picker is opened again with the callback, filter and size
                    // recorded before the request.
                    showFileChooser(filePickerCallback, filePickerType, maxImageSize);

                } else {
                    app.callWebViewFunction(getResources().getString(R.string.need_filechooser_permissions), getResources().getString(R.string.no_permission));
                }

                break;
            }
        }
    }

    /**
     * Restarts the view and may run the application's wake-up check. It also loads an intent's
     * landing page once, clearing the intent's action afterwards so a later resume does not load
     * it again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(logTag,"activity is resumed with screenLockStack " + screenLockStack);

        activeInForeground = true;

        final Intent intent = getIntent();

        // A config missing at this point is loaded before the wake-up decisions below.
        if ((app != null) && (app.getAppConfig() == null))
            app.loadAppConfig();


        Log.d(logTag, "onResume with " + (app.isInBackground() ? "needsSync " : "no sync needed " ) + (app.isWakeUpRequested() ? "onTopActive " : "no onTopActive "));

        long wakeUpResult = 0;

        // The wake-up check runs only when the app was in the background or the intent carries an
        // action, the screen lock counter is not negative, and no picker or permission flow set
        // the wake-up flag.
        if ((app != null) && (screenLockStack >= 0) && ((app.isInBackground() || ((intent !=null) && (intent.getAction() !=null)) ) ) && (webView !=null) && !app.isWakeUpRequested()) {

            // The silent mode is chosen before the action is cleared below: an intent with an
            // action gives the local-loading wake-up mode.
            app.setUpdateSilentMode(((intent !=null) && (intent.getAction() !=null) ? AppdialogApplication.UPDATE_SILENT_MODE_WAKEUP_LOCALLOADING : AppdialogApplication.UPDATE_SILENT_MODE_WAKEUP));
            app.clearBackground();

            if ((getIntent().getAction()) != null) {
                String landingPage = getIntent().getStringExtra("landingPage");
                if ((landingPage !=null) && !landingPage.equals("")) {
                    loadLandingPage(landingPage);
                }
                // Clearing the action on the shared intent keeps the else branch and later resumes
                // from loading the same landing page again.
                getIntent().setAction(null);
            }


            wakeUpResult = app.checkWakeUp(((intent !=null) && (intent.getAction() !=null)));
            Log.d(logTag,"wakeUpResult = " + wakeUpResult);
        }

        // Both branches clear the wake-up flag and resume the timers and view; only the second
        // also looks for a landing page, because the wake-up branch has already consumed it.
        if ((wakeUpResult == AppdialogApplication.WAKEUP_STATUS_WAKEUP) || (wakeUpResult == AppdialogApplication.WAKEUP_STATUS_SYNC)) {

                app.setWakeUpRequested(false);

                webView.resumeTimers();
                webView.onShow();

        } else {
            if (app != null)
                app.setWakeUpRequested(false);

            if (webView !=null) {
                webView.resumeTimers();

                // check maybe we need to load a landingPage
                if (getIntent().getAction() != null) {
                    String landingPage = getIntent().getStringExtra("landingPage");
                    if ((landingPage !=null) && !landingPage.equals("")) {
                        loadLandingPage(landingPage);
                    }
                    getIntent().setAction(null);
                }
                webView.onShow();
           }
        }

        activeInForeground = true;
        // Sets the foreground flag again and restores the socket that onPause dropped.
        app.reconnectSocket();


    }


    //================================================
    // START INNER CLASS =============================
    //================================================

    class AppResourceClient extends XWalkResourceClient {

        /**
         * Keeps the activity so the load callback can set its package-visible pageLoaded field.
         */
        private WebViewActivity activity;
        AppResourceClient (XWalkView view, WebViewActivity activity) {
            super(view);
            this.activity = activity;
        }

        /**
         * When a load finishes, the page is marked loaded, the queued pendingScript runs once and
         * afterLoadScript runs every time.
         */
        @Override
        public void onLoadFinished(XWalkView view, String url) {
            super.onLoadFinished(view, url);
            activity.pageLoaded = true;

            // runOnUiThread runs at once when already on the UI thread, so the runnable reads
            // pendingScript before it is cleared below.
            if (pendingScript != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.evaluateJavascript(pendingScript, null);
                    }
                });

                pendingScript = null;
            }

            if (afterLoadScript != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.evaluateJavascript(afterLoadScript, null);
                    }
                });
            }

        }

        /**
         * currentUrl is set for every navigation, including those handed to other apps.
         */
        @Override
        public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
            // External links are handed to the system, local files stay inside of the app.

            currentUrl = url;

            // An address with "://" that is not a file URL goes to the system unless it carries
            // load_internal=true; addresses without "://" fall through to the checks below.
            if (url.contains("://") && !url.startsWith("file://") && !url.contains("load_internal=true")) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
                return true;
            }

            // Any address containing "file_" is checked for an existing file, and a missing one
            // shows a toast and cancels the load. File(URI) rejects URIs with a query or fragment,
            // so the outer catch lets such loads go on unchecked.
            if (url.contains("file_")) {
                // check file exists
                try {
                    URL urlObj = new URL(url);
                    File f;
                    try {
                        f = new File(urlObj.toURI());
                    } catch(URISyntaxException e){
                        f = new File(urlObj.getPath());
                    }

                    if (!f.exists()) {
                        showToast(getResources().getString(R.string.file_not_found), Toast.LENGTH_SHORT);
                        return true;
                    }

                } catch (Exception e) {
                    // ignored, loading continues
                }

            } else if (url.startsWith("file://") && url.contains(".html")) {
                // check file exists
                try {
                    URL urlObj = new URL(url);
                    File f;
                    try {
                        f = new File(urlObj.toURI());
                    } catch(URISyntaxException e){
                        f = new File(urlObj.getPath());
                    }

                    if (!f.exists()) {
                        showToast(getResources().getString(R.string.page_not_found), Toast.LENGTH_SHORT);
                        return true;
                    }

                } catch (Exception e) {
                    // ignored, loading continues
                }

            }

            // Other addresses, and existing files, get the library's default handling.
            return super.shouldOverrideUrlLoading(view, url);
        }



    }

    /**
     * Adds nothing to XWalkUIClient; it is installed with the default UI behaviour.
     */
    class AppUiClient extends XWalkUIClient {

        AppUiClient(XWalkView view) {
            super(view);
        }

    }

}
