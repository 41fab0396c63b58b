/*
 * One shared logger that writes each message to the system log and, once init has set a file, also
 * appends it with a local timestamp to error.log in the app's files folder.
 */
package com.synoza.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Appends error messages with their time to the app's error log file
 */
public final class ErrorLogger {

	private static final String TAG = "ErrorLogger";
	private static ErrorLogger instance;

	private File logFile;

	/**
	 * Synchronized so that two threads never create two instances.
	 */
	public static synchronized ErrorLogger getInstance() {
		if (instance == null) {
			instance = new ErrorLogger();
		}
		return instance;
	}

	public void init(Context context) {
		logFile = new File(context.getFilesDir(), "error.log");
	}

	public synchronized void log(String msg) {
		Log.w(TAG, msg);
		// Before init, a message reaches only the system log.
		if (logFile == null) {
			return;
		}
		try (FileWriter writer = new FileWriter(logFile, true)) {
			// Each line starts with a 14-digit local timestamp, year down to second, then a space
			// and the message.
			writer.write(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + " " + msg + "\n");
		} catch (IOException e) {
			Log.w(TAG, "Could not write the error log: " + e.getLocalizedMessage());
		}
	}
}
