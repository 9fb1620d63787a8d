/*
 * Gives the widget host a new MemoDetailRemoteViewsFactory for the detail list, built on the
 * application context.
 */
package com.almero.app.memo.widget;

import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViewsService;

public class MemoWidgetDetailService extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		Log.e("eee", "   MemoWidgetDetailService onGetViewFactory");
		return new MemoDetailRemoteViewsFactory(this.getApplicationContext(),
				intent);
	}

}
