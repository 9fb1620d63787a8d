package com.almero.widget;

import android.content.Context;
import android.widget.DatePicker;

/**
 * A date picker shown as scrolling wheels: the platform's DatePicker in its spinner mode.
 */
public class SkyWheelDatePicker extends DatePicker {

	public SkyWheelDatePicker(Context context) {
		super(context, null, 0, android.R.style.Widget_DatePicker);
		setCalendarViewShown(false);
	}
}
