package com.synoza.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Gives access to the app's shared preferences
 */
public final class AppPreferences {

	private static final String NAME = "appdialog";

	public static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}
}
