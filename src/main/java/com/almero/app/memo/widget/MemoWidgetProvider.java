/*
 * Drives the memo home-screen widget, which switches between a memo list and a one-memo detail
 * view inside one layout. onUpdate builds the full views for each widget with updateWidget,
 * including click templates whose actions end in the widget id. onReceive parses those actions
 * back, sets the static mDetailViewId that MemoDetailRemoteViewsFactory queries by, and applies
 * partial updates that swap the visible list. A shared HandlerThread runs a provider query that
 * counts memos and registers a MemoWidgetProviderObserver, whose changes come back through
 * onChangeCalled to refresh every list view. Static fields keep the thread, handler, observer,
 * count and selection across provider instances, and onDisabled tears them down.
 */
package com.almero.app.memo.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.almero.app.memo.R;
import com.almero.app.memo.provider.MemoProvider;
import com.almero.app.memo.recorder.VRConst;

public class MemoWidgetProvider extends AppWidgetProvider implements
		MemoWidgetProviderObserver.CallBack {
	/**
	 * One observer serves all provider instances; it is registered in onEnabled or by the
	 * background task in onReceive, and unregistered in onDisabled.
	 */
	private static MemoWidgetProviderObserver mMemoObserver;
	private static HandlerThread mThread;
	private static Handler mHandler;
	/**
	 * Holds the memo count from the last background query in onReceive. That query runs on
	 * mHandler asynchronously, so an onUpdate reached through the same broadcast may still read an
	 * earlier count.
	 */
	private static int listCount = 0;
	
	/**
	 * Holds the _id of the memo in detail view, or INVALID. onReceive writes it and
	 * MemoDetailRemoteViewsFactory reads it in the same process.
	 */
	public static int mDetailViewId = MemoWidgetConst.INVALID;

	public MemoWidgetProvider() {
		super();
		Log.e("eee", "    ::::::::::   MemoWidgetProvider  ::::::::::::  ");
		
		// The thread and its handler are static and shared by every provider instance; one is
		// started only when none runs.
		if (mThread == null) {
			mThread = new HandlerThread("MemoWidgetProvider-thread");
			mThread.start();
			mHandler = new Handler(mThread.getLooper());
		}

	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		Log.e("eee", "    ::::::::::   onEnabled   ");

		ContentResolver r = context.getContentResolver();
		
		// Only the first call registers; passing true for descendants makes changes to any URI
		// under CONTENT_URI notify the observer.
		if (mMemoObserver == null) {
			AppWidgetManager mgr = AppWidgetManager.getInstance(context);
			ComponentName cn = new ComponentName(context,
					MemoWidgetProvider.class);
			mMemoObserver = new MemoWidgetProviderObserver(context, mgr, cn, mHandler);
			mMemoObserver.setCallBack(this);
			r.registerContentObserver(MemoProvider.CONTENT_URI, true, mMemoObserver);
		}
	}

	@Override
	public void onReceive(final Context context, Intent intent) {
		Log.e("eee", "    ::::::::::   onReceive    = " + intent.getAction());
		
		final AppWidgetManager mgr = AppWidgetManager.getInstance(context);
		final ComponentName cn = new ComponentName(context,
				MemoWidgetProvider.class);
		final Context ctx = context;
		
		mHandler.removeMessages(0);
		// The provider query runs on the handler thread rather than on the broadcast's main
		// thread.
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				
				ContentResolver r = ctx.getContentResolver();
				
				// A null cursor skips both the observer registration and the count update.
				Cursor c = r.query(MemoProvider.CONTENT_URI, null, null, null, null);
				
				if(c != null){
					// The observer is registered once, when it is made.
					if (mMemoObserver == null) {
						mMemoObserver = new MemoWidgetProviderObserver(ctx, mgr, cn, mHandler);
						mMemoObserver.setCallBack(MemoWidgetProvider.this);
						r.registerContentObserver(MemoProvider.CONTENT_URI, true, mMemoObserver);
					}
					Log.e("eee", "    ::::::::::   onReceive    = " +c.getCount());
					listCount = c.getCount();
					
					c.close();
				}
			}
		});

		if (intent != null) {
			String action = intent.getAction();

			if (action != null) {
				// Item taps arrive here with the action CLICKED_MEMOLIST plus the widget id, from
				// the template in updateWidget, and with extras from the row's fill-in intent.
				if (action
						.startsWith(MemoWidgetConst.CLICKED_MEMOLIST)) {
					
					String type = intent.getStringExtra(MemoWidgetConst.EXTRA_MEMOTYPE);
					
					// A voice memo opens the player activity in a new task with its item path; any
					// other memo switches the widget to detail view.
					if(VRConst.AUDIO_MP4.equals(type)){
						String memoPath = intent.getStringExtra(MemoWidgetConst.EXTRA_MEMOPATH);
						
						Intent memoContentIntent = new Intent();
						memoContentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
								Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
						memoContentIntent.setClassName("com.almero.app.memo", MemoWidgetConst.GOTO_VOICEPLAYVEIW);
						memoContentIntent.setAction(MemoWidgetConst.ACTION_MEMOVOICEVIEW);
						memoContentIntent.putExtra("MEMO_TYPE", 1);
						memoContentIntent.putExtra("MEMO_ITEM_PATH", memoPath);
						
						// A failed start, such as a missing activity, is only printed, and the
						// widget stays as it was.
						try{
							context.startActivity(memoContentIntent);	
						}catch(Exception e){
							e.printStackTrace();
						}
						
					}else {
						
						// The widget id comes from the action suffix: "...CLICKED_MEMOLIST7" gives
						// 7. A non-numeric suffix throws NumberFormatException.
						int id = Integer.parseInt(action
								.substring(MemoWidgetConst.CLICKED_MEMOLIST
										.length()));

						String title = intent
								.getStringExtra(MemoWidgetConst.EXTRA_MEMOTITLE);

						// This must be set before notifyAppWidgetViewDataChanged below, so the
						// detail factory's onDataSetChanged queries the newly chosen memo.
						mDetailViewId = intent.getIntExtra(
								MemoWidgetConst.EXTRA_MEMOID, -1);
						
						RemoteViews remoteView = updateWidgetDetailView(
								context, id, title);
						remoteView.setViewVisibility(R.id.addButton, View.GONE);
						remoteView.setViewVisibility(R.id.listButton,
								View.VISIBLE);

						// A partial update keeps the click intents that updateWidget set.
						mgr.partiallyUpdateAppWidget(id, remoteView);

						// This triggers the detail factory's onDataSetChanged, which requeries by
						// mDetailViewId.
						mgr.notifyAppWidgetViewDataChanged(id,
								R.id.listDetail);
					}
				} else if (action
						.startsWith(MemoWidgetConst.CLICKED_MEMOTITLE)) {
					
					// The back tap carries the same id suffix, set on listButton in updateWidget.
					int id = Integer.parseInt(action
							.substring(MemoWidgetConst.CLICKED_MEMOTITLE
									.length()));

					// Resetting to INVALID before notifying makes the detail list fall back to its
					// placeholders instead of keeping the old memo.
					mDetailViewId = MemoWidgetConst.INVALID;
					mgr.notifyAppWidgetViewDataChanged(id, R.id.listDetail);

					RemoteViews remoteView = updateWidgetListView(context, id);
					remoteView.setViewVisibility(R.id.addButton, View.VISIBLE);
					remoteView.setViewVisibility(R.id.listButton, View.GONE);
					mgr.partiallyUpdateAppWidget(id, remoteView);
					mgr.notifyAppWidgetViewDataChanged(id, R.id.listMain);
				}
			}
		}
		// The base class dispatches the standard widget broadcasts to onUpdate, onEnabled,
		// onDisabled and onDeleted; the click actions above match none of them.
		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		Log.e("eee", "    ::::::::::   onUpdate");

		// The appWidgetIds argument is not used; every widget of this provider is rebuilt.
		int[] allAppWidgetIds = appWidgetManager
				.getAppWidgetIds(new ComponentName(context,
						MemoWidgetProvider.class));
		
		for (int i = 0; i < allAppWidgetIds.length; i++) {
			RemoteViews remoteView = updateWidget(context, allAppWidgetIds[i]);
			appWidgetManager.updateAppWidget(allAppWidgetIds[i], remoteView);
			super.onUpdate(context, appWidgetManager, allAppWidgetIds);
		}
	}

	/**
	 * Builds a partial update for detail mode: only the listDetail adapter, the header text from
	 * string, and the visibility of the two lists.
	 */
	private RemoteViews updateWidgetDetailView(Context context, int id,
			String string) {

		Intent memoDetailIntent = new Intent(context,
				MemoWidgetDetailService.class);
		memoDetailIntent.setData(Uri.parse(memoDetailIntent.toUri(Intent.URI_INTENT_SCHEME)));
		
		RemoteViews remoteView = new RemoteViews(context.getPackageName(),
				R.layout.widget_main_memo);

		remoteView.setRemoteAdapter(R.id.listDetail, memoDetailIntent);

		remoteView.setTextViewText(R.id.titleMain, string);

		remoteView.setViewVisibility(R.id.listMain, View.GONE);
		remoteView.setViewVisibility(R.id.listDetail, View.VISIBLE);

		return remoteView;
	}

	/**
	 * Reached from onChangeCalled on the handler thread. It applies the list view to each id,
	 * which also switches a widget showing a detail back to list mode, then notifies listMain so
	 * MemoRemoteViewsFactory requeries.
	 */
	private void updateAllWidgetListView(Context context, AppWidgetManager mgr,
			int[] appWidgetIds) {
		for (int i = 0; i < appWidgetIds.length; i++) {
			RemoteViews remoteView = updateWidgetListView(context,
					appWidgetIds[i]);
			mgr.partiallyUpdateAppWidget(appWidgetIds[i], remoteView);
			mgr.notifyAppWidgetViewDataChanged(appWidgetIds[i], R.id.listMain);
		}
	}

	/**
	 * The id parameter is not used. Buttons and click templates are not set here; callers apply it as
	 * a partial update, so the ones from updateWidget stay as they were.
	 */
	private RemoteViews updateWidgetListView(Context context, int id) {
		
		Intent memoServiceIntent = new Intent(context, MemoWidgetService.class);
		
		//데이터를 갱신하기 위해 uri를 세팅해준다
		memoServiceIntent.setData(Uri.parse(memoServiceIntent.toUri(Intent.URI_INTENT_SCHEME)));

		RemoteViews remoteView = new RemoteViews(context.getPackageName(),
				R.layout.widget_main_memo);
		
		remoteView.setRemoteAdapter(R.id.listMain, memoServiceIntent);
		// This sets empty_view as the empty view, while updateWidget starts with loading_view.
		remoteView.setEmptyView(R.id.listMain, R.id.empty_view);
		remoteView.setTextViewText(R.id.titleMain,
				context.getResources().getString(R.string.app_name));

		remoteView.setViewVisibility(R.id.listMain, View.VISIBLE);
		remoteView.setViewVisibility(R.id.listDetail, View.GONE);
		remoteView.setViewVisibility(R.id.addButton, View.VISIBLE);
		remoteView.setViewVisibility(R.id.listButton, View.GONE);

		return remoteView;
	}

	/**
	 * Builds the complete widget: adapters for both lists, the empty-view choice, the item click
	 * template, the button and title intents, and list mode as the starting state. Each
	 * PendingIntent uses the widget id as its request code, and the broadcast actions embed it, so
	 * each widget's intents stay separate.
	 */
	private RemoteViews updateWidget(Context context, int id) {
		RemoteViews remoteView = new RemoteViews(context.getPackageName(),
				R.layout.widget_main_memo);

		Intent memoServiceIntent = new Intent(context, MemoWidgetService.class);
		memoServiceIntent.setData(Uri.parse(memoServiceIntent.toUri(Intent.URI_INTENT_SCHEME)));

		remoteView.setRemoteAdapter(R.id.listMain, memoServiceIntent);
		// loading_view is the default, but with listCount 0 empty_view replaces it. For example,
		// an update before any count has been stored shows empty_view.
		remoteView.setEmptyView(R.id.listMain, R.id.loading_view);
		
		if(listCount == 0){
			Log.d("eee", ":::::::: list Count 0 :::::::::::");
			remoteView.setViewVisibility(R.id.loading_view, View.GONE);
			remoteView.setViewVisibility(R.id.empty_view, View.VISIBLE);
			remoteView.setEmptyView(R.id.listMain, R.id.empty_view);
		}
		
		// detail view
		Intent memoDetailIntent = new Intent(context,
				MemoWidgetDetailService.class);
		memoDetailIntent.setData(Uri.parse(memoDetailIntent.toUri(Intent.URI_INTENT_SCHEME)));

		remoteView.setRemoteAdapter(R.id.listDetail, memoDetailIntent);

		// item click

		Intent memoClickIntent = new Intent(context, MemoWidgetProvider.class);
		memoClickIntent.setData(Uri.parse(memoClickIntent.toUri(Intent.URI_INTENT_SCHEME)));
		memoClickIntent.setAction(MemoWidgetConst.CLICKED_MEMOLIST
				+ String.valueOf(id));
		// FLAG_UPDATE_CURRENT makes an existing matching PendingIntent take this intent's extras.
		PendingIntent pendingIntent_Click = PendingIntent.getBroadcast(context,
				id, memoClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// This template serves every list row; each row's fill-in intent from
		// MemoRemoteViewsFactory adds the memo extras.
		remoteView.setPendingIntentTemplate(R.id.listMain, pendingIntent_Click);

		// listButton

		Intent widgetListIntent = new Intent(context, MemoWidgetProvider.class);
		widgetListIntent.setData(Uri.parse(widgetListIntent.toUri(Intent.URI_INTENT_SCHEME)));
		widgetListIntent.setAction(MemoWidgetConst.CLICKED_MEMOTITLE
				+ String.valueOf(id));
		PendingIntent pendingIntentWidgetList = PendingIntent.getBroadcast(
				context, id, widgetListIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		remoteView.setOnClickPendingIntent(R.id.listButton,
				pendingIntentWidgetList);

		// title Intent (MemoList Activity)

		Intent memoListIntent = new Intent();
		//기존에 있다면 바로 띄우기, 없다면 기존 Activity 위에 띄우기
		memoListIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
				Intent.FLAG_ACTIVITY_CLEAR_TOP);
	
		memoListIntent.setClassName("com.almero.app.memo",
				MemoWidgetConst.GOTO_MEMOLIST);
		memoListIntent.setAction(MemoWidgetConst.ACTION_MEMOLIST);
		memoListIntent.setData(Uri.parse(memoListIntent.toUri(Intent.URI_INTENT_SCHEME)));

		// Tapping the title opens the memo list activity.
		PendingIntent pendingIntent_List = PendingIntent.getActivity(context,
				id, memoListIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteView.setOnClickPendingIntent(R.id.titleMain, pendingIntent_List);

		// add button Intent (MemoEdit Activity)

		Intent memoEditIntent = new Intent();
		
		memoEditIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
				Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		
		memoEditIntent.setClassName("com.almero.app.memo",
				MemoWidgetConst.GOTO_MEMOEDIT);
		
		memoEditIntent.setAction(MemoWidgetConst.ACTION_MEMOEDIT);
	
		memoEditIntent.setData(Uri.parse(memoEditIntent.toUri(Intent.URI_INTENT_SCHEME)));

		// The add button opens the memo edit activity.
		PendingIntent pendingIntent_edit = PendingIntent.getActivity(context,
				id, memoEditIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteView.setOnClickPendingIntent(R.id.addButton, pendingIntent_edit);

		// A full update always starts in list mode, whatever mDetailViewId holds.
		remoteView.setViewVisibility(R.id.listMain, View.VISIBLE);
		remoteView.setViewVisibility(R.id.listDetail, View.GONE);

		return remoteView;
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		Log.e("eee", "    ::::::::::   onDeleted   ");
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		Log.e("eee", "    ::::::::::   onDisabled   ");
		// onDisabled runs when the last widget of this provider is removed. The statics are nulled
		// so the next constructor starts a new thread and the next onEnabled registers a new
		// observer.
		if (mMemoObserver != null) {
			ContentResolver resolver = context.getContentResolver();
			resolver.unregisterContentObserver(mMemoObserver);
			mMemoObserver = null;
		}
		
		if(mThread != null){
			// Quitting the looper ends the thread.
			mThread.quit();
			mThread = null;
		}
		
		mHandler = null;
		
	}

	/**
	 * The observer calls this on the thread of the handler it was given, here mThread.
	 */
	@Override
	public void onChangeCalled(Context context, AppWidgetManager mgr,
			ComponentName cn) {
		int[] appWidgetIds = mgr.getAppWidgetIds(cn);
		updateAllWidgetListView(context, mgr, appWidgetIds);
	}
}
