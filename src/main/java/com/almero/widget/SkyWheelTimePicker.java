package com.almero.widget;

import android.content.Context;
import android.widget.TimePicker;

/**
 * A time picker shown as scrolling wheels: the platform's TimePicker, in the spinner mode of the app's Holo theme.
 */
public class SkyWheelTimePicker extends TimePicker {

	public SkyWheelTimePicker(Context context) {
		super(context);
	}
}
