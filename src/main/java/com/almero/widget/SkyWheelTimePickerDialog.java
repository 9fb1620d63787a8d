/*
 * The constructor sets the 24-hour mode and the starting hour and minute on a new picker, shows it
 * as the dialog's view and routes the positive button to this class's onClick; the negative button
 * only dismisses.
 */
package com.almero.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Shows a SkyWheelTimePicker; its set button hands the chosen time to the listener.
 */
public class SkyWheelTimePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

	public interface OnTimeSetListener {
		void onTimeSet(SkyWheelTimePicker view, int hourOfDay, int minute);
	}

	private final SkyWheelTimePicker mTimePicker;
	private final OnTimeSetListener mCallBack;

	public SkyWheelTimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minute,
			boolean is24HourView) {
		super(context);
		mCallBack = callBack;
		mTimePicker = new SkyWheelTimePicker(context);
		mTimePicker.setIs24HourView(is24HourView);
		// hourOfDay runs from 0 to 23 whether the wheels show 12 or 24 hours.
		mTimePicker.setCurrentHour(hourOfDay);
		mTimePicker.setCurrentMinute(minute);
		setView(mTimePicker);
		setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), this);
		setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), (DialogInterface.OnClickListener) null);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (mCallBack != null) {
			// Clearing focus first takes a value still being edited in a wheel; a null listener
			// makes the set button only close the dialog.
			mTimePicker.clearFocus();
			mCallBack.onTimeSet(mTimePicker, mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute());
		}
	}
}
