package com.almero.app.memo.alerts;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.almero.app.memo.MemoView;
import com.almero.app.memo.R;
import com.almero.app.memo.provider.DataBaseUtil;
import com.almero.app.memo.provider.MemoProvider;

/**
 * At a memo's alarm time it posts a notification that opens the memo and marks the alarm fired;
 * when a memo is deleted it cancels the memo's alarm and notification.
 */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		int memoId = intent.getIntExtra(Alarms.EXTRA_MEMO_ID, -1);
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Alarms.ALARM_ALERT.equals(intent.getAction())) {
			String path = DataBaseUtil.getItemPathById(context, memoId);
			if (path == null) {
				return;
			}
			Intent view = new Intent(context, MemoView.class);
			view.putExtra("MEMO_ITEM_PATH", path);
			view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Notification notification = new Notification.Builder(context)
					.setSmallIcon(R.drawable.stat_notify_alarm)
					.setContentTitle(DataBaseUtil.getItemTitleById(context, memoId))
					.setContentText(context.getString(R.string.memo_alarm))
					.setContentIntent(PendingIntent.getActivity(context, memoId, view, PendingIntent.FLAG_UPDATE_CURRENT))
					.setAutoCancel(true)
					.build();
			notifications.notify(memoId, notification);

			ContentValues values = new ContentValues();
			values.put(MemoProvider.ALARMSTATE, MemoProvider.ALARMSTATE_FIRED);
			DataBaseUtil.memoDbUpdate(context, memoId, values);
		} else if ("com.almero.app.memo.action.MEMO_DELETE".equals(intent.getAction())) {
			Alarms.cancelAlarm(context, memoId);
			notifications.cancel(memoId);
		}
	}
}
