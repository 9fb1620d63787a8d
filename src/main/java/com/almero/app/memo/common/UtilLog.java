package com.almero.app.memo.common;

import android.util.Log;

/**
 * Logging under one tag for the classes that have none of their own.
 */
public class UtilLog {
	private static final String TAG = "Memo";

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}

	public static void w(String msg) {
		Log.w(TAG, msg);
	}
}
