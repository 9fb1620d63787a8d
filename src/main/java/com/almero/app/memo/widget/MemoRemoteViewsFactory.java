/*
 * Feeds the widget's main memo list. onDataSetChanged queries every memo from MemoProvider in
 * DEFAULT_SORT_DESC_ORDER, getCount exposes the row count, and getViewAt turns the row at a
 * position into a widget_simple_layout item. Each item also carries a fill-in intent with the
 * memo's path, MIME type, _id and title. That intent is merged into the click template
 * MemoWidgetProvider sets on the list, so the resulting broadcast can choose between voice
 * playback and the detail view. The cursor is the only shared state; it is closed on each refresh
 * and in onDestroy.
 */
package com.almero.app.memo.widget;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Binder;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.almero.app.memo.R;
import com.almero.app.memo.common.Utils;
import com.almero.app.memo.provider.DataBaseUtil;
import com.almero.app.memo.provider.MemoProvider;

class MemoRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
	private Cursor mCursor;
	private Context mContext;

	public MemoRemoteViewsFactory(Context context, Intent intent) {
		mContext = context;
	}

	@Override
	public void onCreate() {

	}

	@Override
	public void onDestroy() {
		if (mCursor != null) {
			mCursor.close();
			mCursor = null;
		}
		mContext = null;
	}

	@Override
	public int getCount() {
		return (mCursor != null) ? mCursor.getCount() : 0;
	}

	@Override
	public RemoteViews getViewAt(int position) {
		// These defaults are used when the cursor is null or the position can't be reached; path
		// and type then go out as null extras.
		String path = null;
		String title = "Not Info";
		String content = "Not Info";
		long date = 0;
		String type = null;

		int _id = 0;
		int attach = 0;

		if (mCursor != null) {
			// moveToPosition returns false for a position past the end, as after a refresh shrinks
			// the list, which leaves the defaults in place.
			if (mCursor.moveToPosition(position)) {
				_id = mCursor.getInt(mCursor
						.getColumnIndex("_id"));
				title = mCursor.getString(mCursor
						.getColumnIndex("title"));
				content = mCursor.getString(mCursor
						.getColumnIndex("content"));
				date = mCursor.getLong(mCursor
						.getColumnIndex("date_modified"));
				path = mCursor.getString(mCursor
						.getColumnIndex("item_path"));
				type = mCursor.getString(mCursor
						.getColumnIndex("mime_type"));
				attach = mCursor.getInt(mCursor
						.getColumnIndex("types_of_attachments"));
			}
		}

		// Each call builds a new RemoteViews, so nothing set for one row carries over to another.
		RemoteViews rv = new RemoteViews(mContext.getPackageName(),
				R.layout.widget_simple_layout);
		
		String saveTime = Utils.getDateOnlyString(mContext, date, false) + " "
				+ Utils.getTimeString(mContext, date, false);
		
		rv.setTextViewText(R.id.date, saveTime);
		rv.setTextViewText(R.id.info, content);
		
		if(title.isEmpty()){
			title = mContext.getResources().getString(R.string.input_title);
		}
		rv.setTextViewText(R.id.title, title);

		// The flag values match the detail factory: 1000 alarm, 10 map, 100 voice, 1 photo, each
		// tested against the row's types_of_attachments.
		if (DataBaseUtil.isContain(
				1000, attach)) {
			rv.setViewVisibility(R.id.alarm, View.VISIBLE);
		} else {
			rv.setViewVisibility(R.id.alarm, View.GONE);
		}
		
		if (DataBaseUtil.isContain(
				10, attach)) {
			rv.setViewVisibility(R.id.map, View.VISIBLE);
		} else {
			rv.setViewVisibility(R.id.map, View.GONE);
		}
		
		if (DataBaseUtil.isContain(
				100, attach)) {
			rv.setViewVisibility(R.id.voice, View.VISIBLE);
		} else {
			rv.setViewVisibility(R.id.voice, View.GONE);
		}
		
		if (DataBaseUtil.isContain(
				1, attach)) {
			rv.setViewVisibility(R.id.photo, View.VISIBLE);
		} else {
			rv.setViewVisibility(R.id.photo, View.GONE);
		}

		// These extras are merged into the template set on listMain. MemoWidgetProvider opens the
		// voice player when EXTRA_MEMOTYPE equals VRConst.AUDIO_MP4. Otherwise it stores
		// EXTRA_MEMOID in mDetailViewId and shows EXTRA_MEMOTITLE as the detail header.
		final Intent fillInIntent = new Intent();
		final Bundle extras = new Bundle();
		extras.putString(MemoWidgetConst.EXTRA_MEMOPATH, path);
		extras.putString(MemoWidgetConst.EXTRA_MEMOTYPE, type);
		extras.putInt(MemoWidgetConst.EXTRA_MEMOID, _id);
		extras.putString(MemoWidgetConst.EXTRA_MEMOTITLE, title);

		fillInIntent.putExtras(extras);
		// The fill-in targets simple_item, so only taps on that view of the row send the
		// broadcast.
		rv.setOnClickFillInIntent(R.id.simple_item, fillInIntent);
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
		// Item ids are plain positions, matching hasStableIds returning false.
		return position;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are row positions, which move whenever a memo is added or reordered by date, so they
		// are not stable.
		return false;
	}

	@Override
	public void onDataSetChanged() {
		if(mCursor != null){
			mCursor.close();
		}
		// The query runs under this app's identity, not the caller's, and the identity is restored
		// in finally even if the query throws.
		final long identityToken = Binder.clearCallingIdentity();
		try{
			// A null projection and selection return all columns of all memos.
			mCursor = mContext.getContentResolver().query(
					MemoProvider.CONTENT_URI,
					null,
					null,
					null,
					MemoProvider.DEFAULT_SORT_DESC_ORDER);	
		}finally{
		    Binder.restoreCallingIdentity(identityToken);
		}
	}

}
