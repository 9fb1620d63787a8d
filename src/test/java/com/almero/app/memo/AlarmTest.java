/*
 * Robolectric tests of a memo alarm, driven through the screens as a user would. The long test
 * creates a memo, picks a date and time in AlarmEdit's wheel dialogs, returns the result to
 * MemoEdit and saves. It then checks the provider row, the scheduled AlarmManager entry, and the
 * notification posted when that entry fires. It also checks that saving the fired memo leaves its
 * alarm alone, that saving the alarm again reschedules it, and that deleting the memo cancels it.
 * The short test checks what AlarmEdit returns on back with no change.
 */
package com.almero.app.memo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TimePicker;

import com.almero.app.memo.data.AlarmInfo;
import com.almero.app.memo.provider.DataBaseUtil;
import com.almero.app.memo.provider.MemoProvider;
import com.almero.widget.SkyWheelDatePicker;
import com.almero.widget.SkyWheelTimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    @Before
    public void setUp() {
        Memos.mountStorage();
    }

    /**
     * Depth-first, parent before children: returns the first view that is an instance of cls, or
     * null; for a view that is not a ViewGroup the loop never runs.
     */
    private static <T> T find(View view, Class<T> cls) {
        if (cls.isInstance(view)) {
            return cls.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), cls);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Idling the main looper lets the work queued by the click run before the latest dialog is
     * read.
     */
    private static AlertDialog pickerDialog(Activity activity, int buttonId) {
        activity.findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Presses the set button and idles so its callback has updated the alarm screen before the
     * next step.
     */
    private static void set(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alarmIsStoredScheduledFiredAndCancelledWithTheMemo() {
        MemoList list = Memos.open(MemoList.class, null);
        list.findViewById(R.id.btn_create_memo).performClick();
        MemoEdit edit = Memos.open(MemoEdit.class, shadowOf(list).getNextStartedActivity());
        ((EditText) edit.findViewById(R.id.actionTitleEditText)).setText("Dentist");
        shadowOf(edit).clickMenuItem(R.id.action_alarm);
        Intent toAlarm = shadowOf(edit).getNextStartedActivity();
        AlarmEdit alarmEdit = Memos.open(AlarmEdit.class, toAlarm);

        // Two days ahead at 09:30, with seconds and milliseconds zeroed because the pickers set
        // only the date, hour and minute; this is the exact millisecond value that the row and the
        // alarm must hold.
        Calendar when = Calendar.getInstance();
        when.add(Calendar.DAY_OF_MONTH, 2);
        when.set(Calendar.HOUR_OF_DAY, 9);
        when.set(Calendar.MINUTE, 30);
        when.set(Calendar.SECOND, 0);
        when.set(Calendar.MILLISECOND, 0);
        AlertDialog dateDialog = pickerDialog(alarmEdit, R.id.alarm_date);
        find(dateDialog.getWindow().getDecorView(), SkyWheelDatePicker.class).updateDate(
                when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        set(dateDialog);
        AlertDialog timeDialog = pickerDialog(alarmEdit, R.id.alarm_time);
        SkyWheelTimePicker timePicker = find(timeDialog.getWindow().getDecorView(), SkyWheelTimePicker.class);
        // The wheels must be the spinner mode of TimePicker.
        assertEquals(TimePicker.MODE_SPINNER, timePicker.getMode());
        timePicker.setCurrentHour(9);
        timePicker.setCurrentMinute(30);
        set(timeDialog);
        shadowOf(alarmEdit).clickMenuItem(R.id.action_alarm_save);
        assertEquals(Activity.RESULT_OK, shadowOf(alarmEdit).getResultCode());

        // The test carries AlarmEdit's result back to MemoEdit itself, together with the intent
        // that started AlarmEdit.
        shadowOf(edit).receiveResult(toAlarm, Activity.RESULT_OK, shadowOf(alarmEdit).getResultIntent());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.alarmLayout).getVisibility());
        shadowOf(edit).clickMenuItem(R.id.action_save);

        // With no selection, the first row is the one memo this test made.
        Cursor c = Memos.context().getContentResolver().query(MemoProvider.CONTENT_URI, MemoProvider.PROJECTION_MEMO, null, null, null);
        assertTrue(c.moveToFirst());
        int id = c.getInt(MemoProvider._ID_IDX);
        String dir = c.getString(MemoProvider.ITEM_PATH_IDX);
        assertEquals(when.getTimeInMillis(), c.getLong(MemoProvider.ALARMTIME_IDX));
        assertEquals(1, c.getInt(MemoProvider.ALARMON_IDX));
        assertEquals(MemoProvider.ALARMSTATE_SCHEDULED, c.getInt(MemoProvider.ALARMSTATE_IDX));
        // The attachment types must include 1000 as DataBaseUtil.isContain reads them.
        assertTrue(DataBaseUtil.isContain(1000, c.getInt(MemoProvider.TYPES_OF_ATTACHMENTS_IDX)));
        c.close();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) Memos.context().getSystemService(Context.ALARM_SERVICE));
        // getNextScheduledAlarm also removes the entry from the shadow's list, so a later peek
        // that finds null shows that nothing new was scheduled.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(when.getTimeInMillis(), alarm.triggerAtTime);

        try {
            // Sending the pending intent does what the alarm would do at its time; the idle then
            // runs the work it started.
            alarm.operation.send();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) Memos.context().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted under the memo's _id, and tapping it opens MemoView at the
        // memo's folder path.
        Notification posted = shadowOf(notifications).getNotification(id);
        assertEquals("Dentist", shadowOf(posted).getContentTitle().toString());
        assertEquals(Memos.context().getString(R.string.memo_alarm), shadowOf(posted).getContentText().toString());
        Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(MemoView.class.getName(), opens.getComponent().getClassName());
        assertEquals(dir, opens.getStringExtra("MEMO_ITEM_PATH"));
        assertEquals(MemoProvider.ALARMSTATE_FIRED, alarmState(id));

        // Saving a text change to a memo whose alarm has fired keeps FIRED and schedules nothing.
        MemoEdit reopened = Memos.open(MemoEdit.class, new Intent().putExtra("MEMO_ITEM_PATH", dir));
        assertEquals(View.VISIBLE, reopened.findViewById(R.id.alarmLayout).getVisibility());
        ((EditText) reopened.findViewById(R.id.mainEditText)).setText("at nine");
        shadowOf(reopened).clickMenuItem(R.id.action_save);
        assertEquals(MemoProvider.ALARMSTATE_FIRED, alarmState(id));
        assertNull(alarms.peekNextScheduledAlarm());

        // Saving the alarm screen again without changes, then the memo, puts the alarm back to
        // SCHEDULED at the same time; peek leaves the entry in the list, so deleting the memo can
        // be seen to remove it.
        MemoEdit again = Memos.open(MemoEdit.class, new Intent().putExtra("MEMO_ITEM_PATH", dir));
        shadowOf(again).clickMenuItem(R.id.action_alarm);
        Intent toAlarmAgain = shadowOf(again).getNextStartedActivity();
        AlarmEdit alarmAgain = Memos.open(AlarmEdit.class, toAlarmAgain);
        shadowOf(alarmAgain).clickMenuItem(R.id.action_alarm_save);
        shadowOf(again).receiveResult(toAlarmAgain, Activity.RESULT_OK, shadowOf(alarmAgain).getResultIntent());
        shadowOf(again).clickMenuItem(R.id.action_save);
        assertEquals(MemoProvider.ALARMSTATE_SCHEDULED, alarmState(id));
        assertEquals(when.getTimeInMillis(), alarms.peekNextScheduledAlarm().triggerAtTime);
        DataBaseUtil.memoDbDeleteByPath(Memos.context(), dir);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(alarms.getNextScheduledAlarm());
    }

    /**
     * Reads one row's alarm state by _id; the result of moveToFirst is not checked, so the row
     * must exist.
     */
    private static int alarmState(int id) {
        Cursor c = Memos.context().getContentResolver().query(MemoProvider.CONTENT_URI, MemoProvider.PROJECTION_MEMO,
                "_id = " + id, null, null);
        c.moveToFirst();
        int state = c.getInt(MemoProvider.ALARMSTATE_IDX);
        c.close();
        return state;
    }

    @Test
    public void backWithoutAChangeReturnsTheTimeAsItCame() {
        // A new AlarmInfo carries alarm time 0; back without a change still returns it in the
        // result intent, with RESULT_CANCELED.
        AlarmInfo info = new AlarmInfo();
        AlarmEdit alarmEdit = Memos.open(AlarmEdit.class,
                new Intent(Memos.context(), AlarmEdit.class).putExtra(AlarmInfo.EXTRA_ALARM_INFO, info));
        alarmEdit.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(alarmEdit).getResultCode());
        AlarmInfo back = shadowOf(alarmEdit).getResultIntent().getParcelableExtra(AlarmInfo.EXTRA_ALARM_INFO);
        assertEquals(0, back.getAlarmTime());
    }
}
