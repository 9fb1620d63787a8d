/*
 * Shared string keys for the widget: broadcast actions, activity class names and actions, and
 * intent extra names. It also holds INVALID, the no-memo-selected value of
 * MemoWidgetProvider.mDetailViewId.
 */
package com.almero.app.memo.widget;

public class MemoWidgetConst {
	public static final String MEMO_UPDATE = "com.almero.app.memo.MEMO_UPDATE";
	
	public static final String GOTO_MEMOLIST = "com.almero.app.memo.MemoList";
	public static final String ACTION_MEMOLIST = "com.almero.app.memo.action.MEMO_LIST";
	
	public static final String GOTO_MEMOVIEW = "com.almero.app.memo.MemoView";
	public static final String ACTION_MEMOVIEW = "com.almero.app.memo.action.MEMO_VIEW";
	
	public static final String ACTION_MEMOEDIT = "com.almero.app.memo.action.MEMO_EDIT";
	public static final String GOTO_MEMOEDIT = "com.almero.app.memo.MemoEdit";
	
	public static final String GOTO_VOICEPLAYVEIW = "com.almero.app.memo.recorder.VoicePlayView";
	public static final String ACTION_MEMOVOICEVIEW = "com.almero.app.memo.action.MEMO_VOICE_VIEW";
	
	/**
	 * These extra keys are written by MemoRemoteViewsFactory into each row's fill-in intent and
	 * read back by MemoWidgetProvider.onReceive.
	 */
	public static final String EXTRA_MEMOPATH  = "com.almero.app.memo.EXTRA_MEMOPATH";
	public static final String EXTRA_MEMOTYPE = "com.almero.app.memo.EXTRA_MEMOTYPE";
	public static final String EXTRA_MEMOID = "com.almero.app.memo.EXTRA_MEMOID";
	public static final String EXTRA_MEMOTITLE = "com.almero.app.memo.EXTRA_MEMOTITLE";
	
	/**
	 * Both click actions are used as prefixes: the provider appends the app widget id and parses
	 * it back with substring, so a new value must not start with the other one.
	 */
	public static final String CLICKED_MEMOLIST = "com.almero.app.memo.CLICKED_MEMOLIST";
	public static final String CLICKED_MEMOTITLE = "com.almero.app.memo.action.CLICKED_MEMOTITLE" ;
	
	/**
	 * INVALID also matches the -1 default passed to getIntExtra for EXTRA_MEMOID.
	 */
	public final static int INVALID = -1;

}
