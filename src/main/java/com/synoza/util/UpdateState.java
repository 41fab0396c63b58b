package com.synoza.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.synoza.appdialog.AppdialogApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.ProtocolException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * The result of an update check: the code of the outcome and, when an update is offered,
 * its download size and what to do after it is installed.
 * Codes: 1 no update needed, 2 update needed, 3 no internet, 4 server fault, 5 connection failure.
 */
public class UpdateState {

	private static final String ZIP_NAME = "update.zip";
	private static final String TAG = "UpdateState";

	private final AppdialogApplication app;
	private int code;
	private Long downloadSize;
	private String forceUpdate;
	private String startUrl;
	private String script;
	private String landingPage;
	private String syncStateScript;

	public UpdateState(Context context) {
		this.app = (AppdialogApplication) context.getApplicationContext();
	}

	/**
	 * The parameters every server call carries: app, uuid, otp and the installed package version
	 */
	public static HashMap<String, String> requestParams(AppdialogApplication app) {
		HashMap<String, String> params = new HashMap<>();
		AppConfig config = app.getAppConfig();
		params.put("app", "stadtmission");
		params.put("uuid", config != null && config.getUuid() != null ? config.getUuid() : "");
		params.put("otp", config != null && config.getOtpSecret() != null && app.getOtpGenerator() != null ?
				"" + app.getOtpGenerator().getTotpPassword(config.getOtpSecret()) : "");
		params.put("version", config != null && config.getPackageDate() != null ? config.getPackageDate() : "");
		return params;
	}

	/**
	 * Runs the sync call in the background and then sets STATE_SYNCSTATEREADY on the main thread
	 */
	public void startCheck(final AppConfig config, final String route) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				code = check(route);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						app.setApplicationState(AppdialogApplication.STATE_SYNCSTATEREADY);
					}
				});
			}
		}).start();
	}

	private int check(String route) {
		if (!NetworkUtil.isOnline(app)) {
			return 3;
		}
		HashMap<String, String> params = requestParams(app);
		params.put("route", route != null ? route : "");
		try {
			JSONObject answer = new JSONObject(new HttpPoster().post(app.getServerUrl() + "?action=sync", "POST", params));
			if (!"ok".equals(answer.optString("state"))) {
				return 4;
			}
			app.saveNonces(answer.optString("nonces", ""));
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			app.saveLastSync(sdf.format(new Date()));
			return read(answer) ? 2 : 1;
		} catch (ProtocolException | JSONException e) {
			Log.w(TAG, "Server fault in sync call: " + e.getLocalizedMessage());
			return 4;
		} catch (IOException e) {
			Log.w(TAG, "Sync call failed: " + e.getLocalizedMessage());
			return 5;
		}
	}

	/**
	 * Takes the update from a server answer; returns whether the answer offers one
	 */
	public boolean read(JSONObject answer) throws JSONException {
		if (!"Y".equals(answer.optString("update"))) {
			return false;
		}
		downloadSize = answer.getLong("size");
		forceUpdate = answer.optString("force", "N");
		startUrl = answer.optString("startUrl", "");
		script = answer.optString("script", "");
		landingPage = answer.optString("landingPage", "");
		syncStateScript = answer.optString("syncStateScript", "");
		return true;
	}

	public int getCode() { return code; }
	public void setCode(int code) { this.code = code; }
	public Long getDownloadSize() { return downloadSize; }
	public String getForceUpdate() { return forceUpdate; }
	public String getStartUrl() { return startUrl; }
	public String getScript() { return script; }
	public void setScript(String script) { this.script = script; }
	public String getLandingPage() { return landingPage; }
	public String getSyncStateScript() { return syncStateScript; }
	public void setSyncStateScript(String syncStateScript) { this.syncStateScript = syncStateScript; }

	public File getZipFile() {
		return new File(app.getPackageStore().getSyncDir(), ZIP_NAME);
	}
}
