/*
 * Holds the settings of an app package as a map from name to text, parsed from a config.xml in a
 * package folder or from the copy in the app's assets. Parsing keeps each direct child element of
 * the root, by tag name, with its trimmed text. The getters read from that map, and the numeric
 * ones parse the text on every call. Both loaders turn any read or parse failure into a null
 * result, so callers must handle a missing config.
 */
package com.synoza.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The settings of an app package, read from its config.xml: one child element of the
 * root element for each setting
 */
public final class AppConfig {

	private static final String TAG = "AppConfig";
	/**
	 * Keys are element names; values are never empty, since empty elements are skipped in parse.
	 */
	private final HashMap<String, String> settings = new HashMap<>();

	/**
	 * Loads config.xml from the given package folder, or returns null when it is missing or broken
	 */
	public static AppConfig load(Context context, File dir) {
		// A missing dir/config.xml throws here and so yields null, just as a malformed one does.
		try (InputStream in = new FileInputStream(new File(dir, "config.xml"))) {
			return parse(in);
		} catch (Exception e) {
			Log.w(TAG, "No valid config in " + dir + ": " + e.getLocalizedMessage());
			return null;
		}
	}

	/**
	 * Loads the config of the package bundled with the app, or returns null when it is broken
	 */
	public static AppConfig loadDefault(Context context) {
		// Reads app/config.xml from the app's assets.
		try (InputStream in = context.getAssets().open("app/config.xml")) {
			return parse(in);
		} catch (Exception e) {
			Log.w(TAG, "No valid bundled config: " + e.getLocalizedMessage());
			return null;
		}
	}

	private static AppConfig parse(InputStream in) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		AppConfig config = new AppConfig();
		// Only direct children of the root become settings; getTextContent below joins all text
		// nested inside each of them.
		NodeList children = doc.getDocumentElement().getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				String value = child.getTextContent().trim();
				// An element holding only whitespace is dropped, so its getter returns null as if
				// it were absent; a repeated element name keeps the last value.
				if (!value.equals("")) {
					config.settings.put(child.getNodeName(), value);
				}
			}
		}
		return config;
	}

	private Long getLong(String name) {
		try {
			// A missing or non-numeric value yields null. Example: "15" gives 15, while "1.5"
			// gives null.
			return settings.containsKey(name) ? Long.valueOf(settings.get(name)) : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public String getReleaseDate() { return settings.get("releaseDate"); }
	public String getPackageDate() { return settings.get("packageDate"); }
	public String getOverrideUrl() { return settings.get("overrideUrl"); }
	public String getUuid() { return settings.get("uuid"); }
	public String getOtpSecret() { return settings.get("otpSecret"); }
	public String getScheme() { return settings.get("scheme"); }
	public String getHost() { return settings.get("host"); }
	public String getPath() { return settings.get("path"); }
	public String getScriptName() { return settings.get("scriptName"); }
	public String getSocketUrl() { return settings.get("socketUrl"); }
	public String getChatPath() { return settings.get("chatPath"); }
	public String getDownloadMode() { return settings.get("downloadMode"); }
	/**
	 * Only the exact text "Y" counts as true; "y" or "yes" give false.
	 */
	public boolean isFullscreen() { return "Y".equals(settings.get("fullscreen")); }
	public Long getWakeUpMinutes() { return getLong("wakeUpMinutes"); }
	public Long getSyncMinutes() { return getLong("syncMinutes"); }
	/**
	 * Raw text of syncCheckMinutes, beside the parsed form below.
	 */
	public String getSyncCheckSetting() { return settings.get("syncCheckMinutes"); }
	public Long getSyncCheckMinutes() { return getLong("syncCheckMinutes"); }
	public String getForceSyncDays() { return settings.get("forceSyncDays"); }
	/**
	 * A missing or non-numeric forceSyncDays yields 0.
	 */
	public long getForceSyncDaysValue() { Long days = getLong("forceSyncDays"); return days != null ? days : 0; }
	public Long getMobileDownloadLimit() { return getLong("mobileDownloadLimit"); }
	public Long getWifiDownloadLimit() { return getLong("wifiDownloadLimit"); }
}
