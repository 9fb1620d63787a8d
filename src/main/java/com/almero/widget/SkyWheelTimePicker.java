package com.almero.widget;

import android.content.Context;
import android.widget.TimePicker;

/**
 * A time picker shown as scrolling wheels: the platform's TimePicker with no style, which is its spinner mode.
 */
public class SkyWheelTimePicker extends TimePicker {

	public SkyWheelTimePicker(Context context) {
		super(context, null, 0);
	}
}
