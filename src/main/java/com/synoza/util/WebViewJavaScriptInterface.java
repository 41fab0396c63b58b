/*
 * Exposes app functions to the page in the web view; each annotated public method can be called
 * from script. The methods mostly forward to the application or the activity. Those that open
 * screens, load pages or show dialogs wrap their call in onUiThread. The rest run directly on the
 * thread the bridge calls them on. Methods with a return value answer the page synchronously.
 */
package com.synoza.util;

import android.content.Intent;
import android.content.res.Resources;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.synoza.appdialog.AppdialogApplication;
import com.synoza.appdialog.R;
import com.synoza.appdialog.WebViewActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.xwalk.core.JavascriptInterface;
import org.xwalk.core.XWalkView;

/**
 * The "appdialog" bridge: the functions the page may call in the app.
 * Calls that change the screen run on the main thread.
 */
public class WebViewJavaScriptInterface {

	private static final String TAG = "WebViewJSInterface";

	/**
	 * The activity both hosts the page and receives the screen calls; app is its application, cast
	 * once here.
	 */
	private final WebViewActivity activity;
	private final Resources resources;
	private final AppdialogApplication app;

	public WebViewJavaScriptInterface(WebViewActivity activity, Resources resources, XWalkView view) {
		this.activity = activity;
		this.resources = resources;
		this.app = (AppdialogApplication) activity.getApplication();
	}

	private void onUiThread(Runnable task) {
		// runOnUiThread runs the task at once when already on the main thread, and otherwise
		// queues it there.
		activity.runOnUiThread(task);
	}

	/**
	 * Starts a new update check
	 */
	@JavascriptInterface
	public void updateApp(final String route) {
		onUiThread(new Runnable() {
			@Override
			public void run() {
				// A check started from the page always runs with the update silent mode off, set
				// before startWakeUp is called.
				app.setUpdateSilentMode(AppdialogApplication.UPDATE_SILENT_MODE_OFF);
				app.startWakeUp(route);
			}
		});
	}

	/**
	 * Replaces the installed package by the bundled one and opens its start page
	 */
	@JavascriptInterface
	public void resetApp() {
		onUiThread(new Runnable() {
			@Override
			public void run() {
				OperationFileHelper store = app.getPackageStore();
				// The installed files are cleared before the bundled "app" assets are copied in,
				// so no file of the old package remains.
				store.clearFilesDir();
				try {
					OperationFileHelper.copyAssetsDir(activity, "app", store.getFilesDir());
				} catch (Exception e) {
					Log.w(TAG, "Could not reset the package: " + e.getLocalizedMessage());
					activity.showToast(resources.getString(R.string.app_nospace), Toast.LENGTH_SHORT);
				}
				// The config is reloaded after the copy so the application reads the config.xml
				// that was just copied.
				app.loadAppConfig();
				activity.loadFile("index.html");
			}
		});
	}

	/**
	 * Opens the system's notification settings of the app
	 */
	@JavascriptInterface
	public void openGcmSettings() {
		// Unlike the calls above, this starts the settings screen from the calling thread.
		Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
		intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
		// Marks a wake-up as requested before the settings screen is opened.
		app.setWakeUpRequested(true);
		activity.startActivity(intent);
	}

	@JavascriptInterface
	public void startRequest(String caller, String data) {
		app.startRequest(caller, data);
	}

	@JavascriptInterface
	public void queueRequest(String caller, String data) {
		app.queueRequest(caller, data);
	}

	/**
	 * Starts a server call with the arguments given as a JSON array of strings
	 */
	@JavascriptInterface
	public void startRequestWithParams(String caller, String jsonArgs, String event) {
		try {
			// Example: '["a","b"]' gives args {"a","b"}, and getString also turns numbers into
			// text, so [1] gives "1". Anything that is not a JSON array is only logged, and no
			// request is started.
			JSONArray array = new JSONArray(jsonArgs);
			String[] args = new String[array.length()];
			for (int i = 0; i < args.length; i++) {
				args[i] = array.getString(i);
			}
			app.startRequestWithParams(caller, args, event);
		} catch (JSONException e) {
			Log.w(TAG, "startRequestWithParams needs a JSON array: " + jsonArgs);
		}
	}

	@JavascriptInterface
	public void openSocket(String domain) {
		app.openSocket(domain);
	}

	@JavascriptInterface
	public void sendFcmTokenToServer() {
		app.sendFcmTokenToServer();
	}

	@JavascriptInterface
	public String getFcmToken() {
		// The returned string is handed back to the page as the result of the call.
		return app.getFcmToken();
	}

	@JavascriptInterface
	public String popNonce() {
		return app.popNonce();
	}

	@JavascriptInterface
	public String getNonce() {
		return app.getNonce();
	}

	@JavascriptInterface
	public String getBaseUrl() {
		return app.getBaseUrl();
	}

	@JavascriptInterface
	public void setPendingUrl(String url) {
		app.setPendingUrl(url);
	}

	@JavascriptInterface
	public void postponeLazyLoad() {
		app.postponeLazyLoad();
	}

	@JavascriptInterface
	public void extractPackage() {
		app.extractPackage();
	}

	@JavascriptInterface
	public void openBrowser(final String url, final String title, final String toolbarPosition) {
		onUiThread(new Runnable() {
			@Override
			public void run() {
				app.openBrowser(url, title, toolbarPosition);
			}
		});
	}

	@JavascriptInterface
	public void openImageViewer(final String fileName) {
		onUiThread(new Runnable() {
			@Override
			public void run() {
				app.openImageViewer(fileName);
			}
		});
	}

	@JavascriptInterface
	public void loadLocalFile(final String url) {
		onUiThread(new Runnable() {
			@Override
			public void run() {
				app.loadLocalFile(url);
			}
		});
	}

	@JavascriptInterface
	public void loadFile(String fileUrl) {
		// Called directly on the bridge thread, unlike loadLocalFile and the other page loads
		// wrapped in onUiThread.
		activity.loadFile(fileUrl);
	}

	@JavascriptInterface
	public void showInWebView(final String url, final String jsonData, final String jsonSettings) {
		onUiThread(new Runnable() {
			@Override
			public void run() {
				app.showInWebView(url, jsonData, jsonSettings);
			}
		});
	}

	@JavascriptInterface
	public void callWebViewFunction(String functionName, String argument) {
		// Forwarded as is, without switching threads.
		app.callWebViewFunction(functionName, argument);
	}

	@JavascriptInterface
	public void showToast(String text, int duration) {
		// The text and duration go to the activity unchanged, on the bridge thread.
		activity.showToast(text, duration);
	}

	@JavascriptInterface
	public void showAlert(final String message, final String title) {
		onUiThread(new Runnable() {
			@Override
			public void run() {
				activity.showAlert(message, title);
			}
		});
	}

	@JavascriptInterface
	public void showConfirmDialog(final String message, final String title, final String handler) {
		onUiThread(new Runnable() {
			@Override
			public void run() {
				activity.showConfirmDialog(message, title, handler);
			}
		});
	}

	@JavascriptInterface
	public void setLoadingIndicator(boolean show) {
		// Runs on the bridge thread, like clearCache and setCurrentUrl below.
		activity.setLoadingIndicator(show);
	}

	@JavascriptInterface
	public void clearCache() {
		activity.clearCache();
	}

	@JavascriptInterface
	public void setCurrentUrl(String url) {
		activity.setCurrentUrl(url);
	}

	@JavascriptInterface
	public boolean sendSms(String to, String msg) {
		// Returns the activity's answer to the page synchronously.
		return activity.sendSms(to, msg);
	}

	@JavascriptInterface
	public void checkSmsPermission(final String callback) {
		onUiThread(new Runnable() {
			@Override
			public void run() {
				// The callback string is passed unchanged to the activity, as in the other two
				// permission checks below.
				activity.checkSmsPermission(callback);
			}
		});
	}

	@JavascriptInterface
	public void checkLocationPermission(final String callback) {
		onUiThread(new Runnable() {
			@Override
			public void run() {
				activity.checkLocationPermission(callback);
			}
		});
	}

	@JavascriptInterface
	public void checkRecordingPermission(final String callback) {
		onUiThread(new Runnable() {
			@Override
			public void run() {
				activity.checkRecordingPermission(callback);
			}
		});
	}

	@JavascriptInterface
	public void showFileChooser(final String handleFunction, final String filterType, final int imageSize) {
		onUiThread(new Runnable() {
			@Override
			public void run() {
				// The handler name, filter type and image size are passed unchanged to the
				// activity.
				activity.showFileChooser(handleFunction, filterType, imageSize);
			}
		});
	}
}
