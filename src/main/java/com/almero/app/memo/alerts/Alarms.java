package com.almero.app.memo.alerts;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Memo alarms: each memo with an alarm has one AlarmManager alarm that fires AlarmReceiver with
 * ALARM_ALERT and the memo's id.
 */
public class Alarms {
	public static final String EXTRA_MEMO_ID = "MEMO_ID";
	public static final String ALARM_ALERT = "com.almero.app.memo.action.ALARM_ALERT";

	/** Broadcasts the action for one memo to this app's alarm receiver. */
	public static void sendBroadcast(Context context, String action, int memoId) {
		Intent intent = new Intent(action);
		intent.setPackage(context.getPackageName());
		intent.putExtra(EXTRA_MEMO_ID, memoId);
		context.sendBroadcast(intent);
	}

	/** Schedules the memo's alarm at the time, replacing any earlier one. */
	public static void setAlarm(Context context, int memoId, long time) {
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		manager.set(AlarmManager.RTC_WAKEUP, time, alertIntent(context, memoId));
	}

	public static void cancelAlarm(Context context, int memoId) {
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		manager.cancel(alertIntent(context, memoId));
	}

	private static PendingIntent alertIntent(Context context, int memoId) {
		Intent intent = new Intent(ALARM_ALERT);
		intent.setClass(context, AlarmReceiver.class);
		intent.putExtra(EXTRA_MEMO_ID, memoId);
		return PendingIntent.getBroadcast(context, memoId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
