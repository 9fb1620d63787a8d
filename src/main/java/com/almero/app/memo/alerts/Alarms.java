package com.almero.app.memo.alerts;

import android.content.Context;
import android.content.Intent;

/**
 * Memo alarm helpers.
 */
public class Alarms {
	public static final String EXTRA_MEMO_ID = "MEMO_ID";

	/** Broadcasts the action for one memo to this app's alarm receiver. */
	public static void sendBroadcast(Context context, String action, int memoId) {
		Intent intent = new Intent(action);
		intent.setPackage(context.getPackageName());
		intent.putExtra(EXTRA_MEMO_ID, memoId);
		context.sendBroadcast(intent);
	}
}
