/*
 * A ContentObserver that forwards each memo-data change to a CallBack, together with the context,
 * widget manager and component it was built with. onChange runs on the handler passed to the
 * constructor, so MemoWidgetProvider's refresh runs on its HandlerThread. A change that arrives
 * before setCallBack is dropped.
 */
package com.almero.app.memo.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

class MemoWidgetProviderObserver extends ContentObserver {
	public static interface CallBack {
		void onChangeCalled(Context context, AppWidgetManager mgr, ComponentName cn);
	}
	private CallBack mCallBack;
	private AppWidgetManager mAppWidgetManager;
	private ComponentName mComponentName;
	private Context mContext;

	public MemoWidgetProviderObserver(Context context, AppWidgetManager mgr, ComponentName cn, Handler handler) {
		super(handler);
		mAppWidgetManager = mgr;
		mComponentName = cn;
		mContext = context;
	}

	public void setCallBack(CallBack callback) {
		mCallBack = callback;
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		if (mCallBack != null) {
			mCallBack.onChangeCalled(mContext, mAppWidgetManager, mComponentName);
		}
	}
}
