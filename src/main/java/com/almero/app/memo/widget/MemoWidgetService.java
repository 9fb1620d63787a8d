package com.almero.app.memo.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Supplies the factory for the main memo list; every request gets a new factory.
 */
public class MemoWidgetService extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new MemoRemoteViewsFactory(this.getApplicationContext(), intent);
	}

}
