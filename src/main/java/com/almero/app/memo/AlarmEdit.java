/*
 * Lets the user pick a date and time for the AlarmInfo in the "intent.extra.alarmInfo" extra, and
 * hands it back in that same extra as the activity result. onCreate fixes a starting time and
 * copies it into a Time that both picker dialogs read and write. Each pick updates the AlarmInfo
 * and its button label. Saving returns RESULT_OK with the alarm on; backing out restores the
 * original time and returns RESULT_CANCELED.
 */
package com.almero.app.memo;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.almero.app.memo.common.Utils;
import com.almero.app.memo.data.AlarmInfo;
import com.almero.app.memo.provider.MemoProvider;
import com.almero.widget.SkyWheelDatePicker;
import com.almero.widget.SkyWheelDatePickerDialog;
import com.almero.widget.SkyWheelTimePicker;
import com.almero.widget.SkyWheelTimePickerDialog;

import java.util.TimeZone;

public class AlarmEdit extends Activity {

    /**
     * Broken-down copy of the alarm time. Both pickers start from it and write into it, so a date
     * pick and a time pick combine.
     */
    private Time mAlarmTime;
    private AlarmInfo mAlarmInfo;
    /**
     * Time after onCreate has defaulted it; onBackPressed compares against it to tell whether the
     * user changed anything.
     */
    private long mCurrentAlarmTime;
    /**
     * Time as received, possibly 0, which canceledSetAlarm puts back.
     */
    private long mPrevAlarmTime;
    /**
     * Shared by both click listeners so that only one picker dialog is open at a time; cleared on
     * dismiss.
     */
    private boolean mDialogOpenFlag;
    private Button mAlarmDateBtn;
    private Button mAlarmTimeBtn;
    private Toast mToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        if (intent == null) {
            this.finish();
        } else {
            // A missing extra starts a fresh AlarmInfo instead of closing the screen.
            AlarmInfo alarm = intent.getParcelableExtra(AlarmInfo.EXTRA_ALARM_INFO);
            if (alarm == null) {
                alarm = new AlarmInfo();
            }

            mAlarmInfo = alarm;
            if (mAlarmInfo == null) {
                this.finish();
            } else {
                // Read before the zero check below, so a new alarm that is later cancelled goes
                // back to 0 rather than to the current time.
                mPrevAlarmTime = mAlarmInfo.getAlarmTime();
                // A zero time is replaced with now, so the pickers and the buttons start from a
                // real date.
                if (mAlarmInfo.getAlarmTime() == 0) {
                    mAlarmInfo.setAlarmTime(System.currentTimeMillis());
                }

                mCurrentAlarmTime = mAlarmInfo.getAlarmTime();
                mAlarmTime = new Time();
                mAlarmTime.set(mAlarmInfo.getAlarmTime());

                setContentView(R.layout.alarm_edit_activity);

                initTitle();
                initView();

                mToast = Toast.makeText(this, R.string.set_alarm, Toast.LENGTH_SHORT);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.alarm_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_alarm_save: {
                if (mAlarmInfo == null) {
                    Utils.callToast(mToast, R.string.savefailed);
                } else {
                    // Saving always switches the alarm on and sets its state to scheduled before
                    // returning it with RESULT_OK.
                    mAlarmInfo.setAlarmOn(true);
                    mAlarmInfo.setAlarmState(MemoProvider.ALARMSTATE_SCHEDULED);

                    Intent intent = new Intent();
                    intent.putExtra(AlarmInfo.EXTRA_ALARM_INFO, mAlarmInfo);

                    setResult(RESULT_OK, intent);
                    this.finish();
                }
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Example: the alarm arrived with 0 and was defaulted to now, and no picker changed it.
        // The times match, so the screen closes at once and returns 0 with RESULT_CANCELED. Any
        // pick asks for confirmation first.
        if (mCurrentAlarmTime == mAlarmInfo.getAlarmTime()) {
            canceledSetAlarm();
            super.onBackPressed();
        } else {
            new AlertDialog.Builder(this).setTitle(getString(R.string.set_alarm))
                    .setMessage(getString(R.string.set_alarm_confirm))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Confirming discards the change the same way an unchanged back press
                            // does; the cancel button only closes the dialog and leaves the screen
                            // open.
                            canceledSetAlarm();
                            AlarmEdit.this.finish();
                        }

                    }).setNegativeButton(android.R.string.cancel, null).show();
        }
    }

    private void initTitle() {
        ActionBar actionBar = getActionBar();

        // The title shows modify for an alarm that is already on, and set otherwise.
        if (mAlarmInfo.getAlarmOn() != true) {
            actionBar.setTitle(R.string.set_alarm);
        } else {
            actionBar.setTitle(R.string.modify_alarm);
        }
    }

    private void initView() {
        mAlarmDateBtn = (Button) findViewById(R.id.alarm_date);
        mAlarmDateBtn.setOnClickListener(new AlarmDateClickListener());
        setDate(mAlarmDateBtn, mAlarmInfo.getAlarmTime());

        mAlarmTimeBtn = (Button) findViewById(R.id.alarm_time);
        mAlarmTimeBtn.setOnClickListener(new AlarmTimeClickListener());
        setTime(mAlarmTimeBtn, mAlarmInfo.getAlarmTime());
    }

    private void setDate(TextView view, long millis) {
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR |
                DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_NUMERIC_DATE;
        String dateString = DateUtils.formatDateTime(this, millis, flags);
        view.setText(dateString);
    }

    private void setTime(TextView view, long millis) {
        int flags = DateUtils.FORMAT_SHOW_TIME;
        flags |= DateUtils.FORMAT_CAP_NOON | DateUtils.FORMAT_CAP_MIDNIGHT;
        // Follows the device 12/24-hour setting, the same one passed to the time picker.
        if (DateFormat.is24HourFormat(this)) {
            flags |= DateUtils.FORMAT_24HOUR;
        }
        String timeString;

        // After formatting, TimeZone.setDefault(null) makes the next TimeZone.getDefault() be
        // worked out again from the system. The lock keeps the formatting and the reset together
        // for other code that synchronizes on TimeZone.class.
        synchronized (TimeZone.class) {
            timeString = DateUtils.formatDateTime(this, millis, flags);
            TimeZone.setDefault(null);
        }
        view.setText(timeString);
    }

    /**
     * Puts back the time the screen received and sets RESULT_CANCELED with it. It does not finish,
     * so callers close the screen themselves.
     */
    private void canceledSetAlarm() {
        mAlarmInfo.setAlarmTime(mPrevAlarmTime);

        Intent intent = new Intent();
        intent.putExtra(AlarmInfo.EXTRA_ALARM_INFO, mAlarmInfo);
        setResult(RESULT_CANCELED, intent);
    }

    private class AlarmDateClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Ignores taps while any picker is open, so a quick double tap cannot stack two
            // dialogs.
            if (mDialogOpenFlag == false) {
                mDialogOpenFlag = true;
                SkyWheelDatePickerDialog DatePickDlg = new SkyWheelDatePickerDialog(
                        AlarmEdit.this, new AlarmDateSetListener(), mAlarmTime.year,
                        mAlarmTime.month, mAlarmTime.monthDay);
                DatePickDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
                        mDialogOpenFlag = false;
                    }
                });
                DatePickDlg.show();
            }
        }
    }

    private class AlarmDateSetListener implements SkyWheelDatePickerDialog.OnDateSetListener {

        @Override
        public void onDateSet(SkyWheelDatePicker view, int year, int monthOfYear, int dayOfMonth) {
            mAlarmTime.year = year;
            mAlarmTime.month = monthOfYear;
            mAlarmTime.monthDay = dayOfMonth;
            // Only the date fields change, so the hour and minute picked earlier are kept.
            // toMillis(true) ignores the isDst field when converting.
            mAlarmInfo.setAlarmTime(mAlarmTime.toMillis(true));
            setDate(mAlarmDateBtn, mAlarmInfo.getAlarmTime());
        }

    }

    private class AlarmTimeClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (mDialogOpenFlag == false) {
                mDialogOpenFlag = true;
                SkyWheelTimePickerDialog tpd = new SkyWheelTimePickerDialog(AlarmEdit.this,
                        new AlarmTimeSetListener(), mAlarmTime.hour, mAlarmTime.minute,
                        DateFormat.is24HourFormat(AlarmEdit.this));
                // Tapping outside or pressing back cancels the picker; the dismiss listener below
                // still clears the open flag.
                tpd.setCanceledOnTouchOutside(true);
                tpd.setCancelable(true);
                tpd.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
                        mDialogOpenFlag = false;
                    }
                });
                tpd.show();
            }
        }
    }

    private class AlarmTimeSetListener implements SkyWheelTimePickerDialog.OnTimeSetListener {

        @Override
        public void onTimeSet(SkyWheelTimePicker view, int hourOfDay, int minute) {
            // Applied only while an alarm time is set; onCreate has already replaced a zero time
            // with now.
            if (mAlarmTime != null && mAlarmInfo.getAlarmTime() != 0) {
                mAlarmTime.hour = hourOfDay;
                mAlarmTime.minute = minute;
                // Seconds are cleared, so 07:30:45 picked as 08:15 becomes 08:15:00.
                mAlarmTime.second = 0;
                mAlarmInfo.setAlarmTime(mAlarmTime.toMillis(true));
                setTime(mAlarmTimeBtn, mAlarmInfo.getAlarmTime());
            }
        }
    }

}
