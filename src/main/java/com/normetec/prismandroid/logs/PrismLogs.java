/*
 * Writes an error message and its throwable to Logcat under one fixed tag.
 */
package com.normetec.prismandroid.logs;

import android.util.Log;

public class PrismLogs {

	private static final String LOGCAT_TAG = "Prism";

	public static void log(String message, Throwable e) {
		Log.e(LOGCAT_TAG, message, e);
	}
}
