/*
 * The constructor builds the picker at the given date, makes it the dialog's only view and routes
 * the positive button to this class's onClick; the negative button has no listener, so it only
 * dismisses.
 */
package com.almero.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Shows a SkyWheelDatePicker; its set button hands the chosen date to the listener.
 */
public class SkyWheelDatePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

	public interface OnDateSetListener {
		void onDateSet(SkyWheelDatePicker view, int year, int monthOfYear, int dayOfMonth);
	}

	private final SkyWheelDatePicker mDatePicker;
	private final OnDateSetListener mCallBack;

	public SkyWheelDatePickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear,
			int dayOfMonth) {
		super(context);
		mCallBack = callBack;
		mDatePicker = new SkyWheelDatePicker(context);
		// monthOfYear is zero-based, as DatePicker.updateDate takes it.
		mDatePicker.updateDate(year, monthOfYear, dayOfMonth);
		setView(mDatePicker);
		setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), this);
		setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), (DialogInterface.OnClickListener) null);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (mCallBack != null) {
			// Focus is cleared before reading so a value still being edited in a wheel is taken;
			// with no listener, the set button only closes the dialog.
			mDatePicker.clearFocus();
			mCallBack.onDateSet(mDatePicker, mDatePicker.getYear(), mDatePicker.getMonth(),
					mDatePicker.getDayOfMonth());
		}
	}
}
