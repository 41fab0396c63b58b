/*
 * Answers from AppdialogApplication's network type whether any connection is active and whether
 * the active one is wifi.
 */
package com.synoza.util;

import android.content.Context;

import com.synoza.appdialog.AppdialogApplication;

/**
 * Helper to check the active network connection
 */
public final class NetworkUtil {

	public static boolean isOnline(Context context) {
		return AppdialogApplication.getNetworkType(context) != AppdialogApplication.networkNone;
	}

	public static boolean isWifi(Context context) {
		return AppdialogApplication.getNetworkType(context) == AppdialogApplication.networkWifi;
	}
}
