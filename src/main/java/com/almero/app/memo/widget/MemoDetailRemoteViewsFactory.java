/*
 * Supplies the single row of the widget's detail list. onDataSetChanged queries the memo provider
 * for the row whose _id equals the static MemoWidgetProvider.mDetailViewId, and getViewAt reads
 * that row's title, content, modification time and attachment flags into widget_detail_layout. The
 * cursor is state shared by onDataSetChanged, getCount and getViewAt, and onDestroy closes it.
 * getCount returns 0 until a query has run.
 */
package com.almero.app.memo.widget;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Binder;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.almero.app.memo.R;
import com.almero.app.memo.common.Utils;
import com.almero.app.memo.provider.DataBaseUtil;
import com.almero.app.memo.provider.MemoProvider;

class MemoDetailRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
	
	private Cursor mCursor;
	private Context mContext;

	public MemoDetailRemoteViewsFactory(Context context, Intent intent) {
		mContext = context;
	}

	@Override
	public void onCreate() {
	}

	@Override
	public void onDestroy() {
		mContext = null;
		if (mCursor != null) {
			mCursor.close();
			mCursor = null;
		}
	}

	@Override
	public int getCount() {
		return (mCursor != null) ? mCursor.getCount() : 0;
	}

	@Override
	public RemoteViews getViewAt(int position) {
		// These placeholders stay when no memo is selected or the query found no row; date 0 is
		// then formatted as the epoch start.
		String title = "Not Info";
		String content = "Not Info";
		long date = 0;
		int type = 0;

		if (MemoWidgetProvider.mDetailViewId != MemoWidgetConst.INVALID) {
			if (mCursor != null && mCursor.getCount() > 0) {
				// Row 0 is read whatever position is asked for, because the query selects one memo
				// by _id.
				if (mCursor.moveToPosition(0)) {
					title = mCursor.getString(mCursor
							.getColumnIndex("title"));
					content = mCursor.getString(mCursor
							.getColumnIndex("content"));
					date = mCursor.getLong(mCursor
							.getColumnIndex("date_modified"));
					type = mCursor.getInt(mCursor
							.getColumnIndex("types_of_attachments"));
				}
			}
		}

		RemoteViews rv = new RemoteViews(mContext.getPackageName(),
				R.layout.widget_detail_layout);
	
		String saveTime = Utils.getDateOnlyString(mContext, date, false) + " "
				+ Utils.getTimeString(mContext, date, false);
		
		rv.setTextViewText(R.id.date, saveTime);
		rv.setTextViewText(R.id.info, content);
		
		// An empty stored title is shown as the input_title string instead of a blank header.
		if(title.isEmpty()){
			title = mContext.getResources().getString(R.string.input_title);
		}
		rv.setTextViewText(R.id.title, title);
		
		// Each icon is shown only when DataBaseUtil.isContain reports the flag value in type: 1000
		// for alarm, 10 for map, 100 for voice and 1 for photo.
		if (DataBaseUtil.isContain(1000,
				type)) {
			rv.setViewVisibility(R.id.alarm, View.VISIBLE);
		} else {
			rv.setViewVisibility(R.id.alarm, View.GONE);
		}
		
		if (DataBaseUtil.isContain(10,
				type)) {
			rv.setViewVisibility(R.id.map, View.VISIBLE);
		} else {
			rv.setViewVisibility(R.id.map, View.GONE);
		}
		
		if (DataBaseUtil.isContain(100,
				type)) {
			rv.setViewVisibility(R.id.voice, View.VISIBLE);
		} else {
			rv.setViewVisibility(R.id.voice, View.GONE);
		}
		
		if (DataBaseUtil.isContain(1,
				type)) {
			rv.setViewVisibility(R.id.photo, View.VISIBLE);
		} else {
			rv.setViewVisibility(R.id.photo, View.GONE);
		}
	
		return rv;
	}

	@Override
	public RemoteViews getLoadingView() {
		return null;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public void onDataSetChanged() {
		if(mCursor != null){
			mCursor.close();
		}
		// Clearing the calling identity makes the query run as this app rather than as the widget
		// host that triggered the refresh; the finally block restores it even if the query throws.
		final long identityToken = Binder.clearCallingIdentity();
		try{
			// The selection is built from mDetailViewId; when it is INVALID, getViewAt ignores the
			// cursor and shows the placeholders.
			mCursor = mContext.getContentResolver().query(MemoProvider.CONTENT_URI, null, "_id = " + MemoWidgetProvider.mDetailViewId, null, null);
		}finally{
		    Binder.restoreCallingIdentity(identityToken);
		}
	}
}
