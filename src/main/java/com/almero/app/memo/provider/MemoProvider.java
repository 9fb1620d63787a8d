/*
 * Stores memo records and search-suggestion rows in a local SQLite database and exposes them to
 * other components through content URIs. A static UriMatcher turns each incoming URI into one of
 * four codes. query, insert, update, delete and getType each switch on that code to pick the
 * table, and for id URIs they add an _id filter taken from the second path segment. Memo inserts
 * fill every absent column with a default, then go through the nested helper's cached
 * InsertHelper. Insert, update and delete notify observers and call Utils.backupDataBase before
 * returning, and insert does so only when it gets back a row id above zero.
 */
package com.almero.app.memo.provider;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.almero.app.memo.common.UtilLog;
import com.almero.app.memo.common.Utils;
import com.almero.app.memo.recorder.VRUtil;

import java.util.HashMap;

public class MemoProvider extends ContentProvider {

	public static final String AUTHORITY = "com.almero.app.memo";
	public static final String DATABASE_NAME = "memo.db";

	private static final int DATABASE_VERSION = 1;

	public static final String TABLE_MEMO = "memo_TABLE";
	public static final String TABLE_SEARCH = "search_TABLE";
	public static final String TABLE_ALERTS = "alerts_TABLE";
	public static final String TABLE_MEMO_BACKUP = "memo_TABLE_Backup";
	public static final String TABLE_SEARCH_BACKUP = "search_TABLE_Backup";
	public static final String TABLE_ALERTS_BACKUP = "alerts_TABLE_Backup";
	
	public static final String _ID = "_id";
	public static final String ITEM_PATH = "item_path";
	public static final String ITEM_TYPE = "item_type";
	public static final String TITLE = "title";
	public static final String CONTENT = "content";
	public static final String SYNC_RID = "sync_id";
	public static final String DATE_ADDED = "date_added";
	public static final String DATE_MODIFIED = "date_modified";
	public static final String DATE_HEADER_SORT = "date_header_sort";
	public static final String TYPES_OF_ATTACHMENTS = "types_of_attachments";
	public static final String VOICE_DURATION = "voice_duration";
	public static final String SIZE = "size";
	public static final String VOICE_MIME_TYPE = "mime_type";
	public static final String UPLOADED = "uploaded";
	public static final String ALARMTIME = "alarmTime";
	public static final String ALARMON = "alarmOn";
	public static final String ALARMSTATE = "alarmState";	

	private static final String SCHEME = "content://";
	private static final String PATH_MEMO = "/memo";
	private static final String PATH_MEMO_ID = "/memo/";
	private static final String PATH_SEARCH = "/search";
	private static final String PATH_SEARCH_ID = "/search/";
	public static final int MEMO_ID_PATH_POSITION = 1;

	public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + PATH_MEMO);
	public static final Uri CONTENT_ID_URI_BASE = Uri.parse(SCHEME + AUTHORITY + PATH_MEMO_ID);

	public static final Uri CONTENT_SEARCH_URI = Uri.parse(SCHEME + AUTHORITY + PATH_SEARCH);
	public static final Uri CONTENT_SEARCH_ID_URI_BASE = Uri.parse(SCHEME + AUTHORITY + PATH_SEARCH_ID);

	public static final String DEFAULT_SORT_DESC_ORDER = DATE_MODIFIED + " DESC";
	public static final String DEFAULT_SORT_ASC_ORDER = DATE_MODIFIED + " ASC";
	/**
	 * Title orders compare with the LOCALIZED collation, and rows with equal titles fall back to
	 * the newest modification first.
	 */
	public static final String TITLE_DES_SORT_ORDER = TITLE + " COLLATE LOCALIZED DESC, " + DATE_MODIFIED + " DESC";
	public static final String TITLE_ASC_SORT_ORDER = TITLE + " COLLATE LOCALIZED ASC, " + DATE_MODIFIED + " DESC";
	public static final String ID_DES_SORT_ORDER = _ID + " DESC";
	public static final String ID_ASC_SORT_ORDER = _ID + " ASC";
	public static final String DATE_DES_SORT_ORDER = DATE_MODIFIED + " DESC";
	public static final String DATE_ASC_SORT_ORDER = DATE_MODIFIED + " ASC";

	/**
	 * Orders suggestion rows alphabetically by their display text column, which is the only non-id
	 * column the search table has.
	 */
	public static final String DEFAULT_SEARCH_SORT_ORDER = SearchManager.SUGGEST_COLUMN_TEXT_1 + " ASC";

	/**
	 * Codes returned by sUriMatcher. A URI matching no pattern yields UriMatcher.NO_MATCH and
	 * lands in the default branch of each switch.
	 */
	private static final int MEMO_ITEMS = 1;
	private static final int MEMO_ITEM_ID = 2;
	private static final int MEMO_SEARCH = 3;
	private static final int MEMO_SEARCH_ID = 4;

	/**
	 * Values stored in the ALARMSTATE column. NONE (-1) is both the insert default below and the
	 * column default in the schema.
	 */
	public static final int ALARMSTATE_NONE = -1;
	public static final int ALARMSTATE_SCHEDULED = 0;
	public static final int ALARMSTATE_FIRED = 1;
	public static final int ALARMSTATE_DISMISSED = 2;

	public static final String[] PROJECTION_MEMO = new String[] { _ID, ITEM_PATH, ITEM_TYPE, TITLE, CONTENT, SYNC_RID,
			DATE_ADDED, DATE_MODIFIED, DATE_HEADER_SORT, TYPES_OF_ATTACHMENTS, VOICE_DURATION, SIZE, VOICE_MIME_TYPE,
			UPLOADED, ALARMTIME, ALARMON, ALARMSTATE};

	/**
	 * Positions within PROJECTION_MEMO, valid only for cursors queried with exactly that
	 * projection. TITLE is the fourth entry, for example, so TITLE_IDX is 3. Adding or reordering
	 * columns there means renumbering these.
	 */
	public static final int _ID_IDX = 0;
	public static final int ITEM_PATH_IDX = 1;
	public static final int ITEM_TYPE_IDX = 2;
	public static final int TITLE_IDX = 3;
	public static final int CONTENT_IDX = 4;
	public static final int SYNC_RID_IDX = 5;
	public static final int DATE_ADDED_IDX = 6;
	public static final int DATE_MODIFIED_IDX = 7;
	public static final int DATE_HEADER_SORT_IDX = 8;
	public static final int TYPES_OF_ATTACHMENTS_IDX = 9;
	public static final int VOICE_DURATION_IDX = 10;
	public static final int SIZE_IDX = 11;
	public static final int VOICE_MIME_TYPE_IDX = 12;
	public static final int UPLOADED_IDX = 13;
	public static final int ALARMTIME_IDX = 14;
	public static final int ALARMON_IDX = 15;
	public static final int ALARMSTATE_IDX = 16;

	/**
	 * Projection maps restrict which columns a query may name. Through the search URIs only _id
	 * and the suggestion text are reachable, and SQLiteQueryBuilder rejects a requested column
	 * missing from the active map.
	 */
	private static final UriMatcher sUriMatcher;
	private static HashMap<String, String> sMemoProjectionMap;
	private static HashMap<String, String> sSearchProjectionMap;
	static {

		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI(AUTHORITY, "memo", MEMO_ITEMS);
		// The "#" wildcard matches only a numeric segment, so memo/abc gives NO_MATCH rather than
		// MEMO_ITEM_ID.
		sUriMatcher.addURI(AUTHORITY, "memo/#", MEMO_ITEM_ID);
		sUriMatcher.addURI(AUTHORITY, "search", MEMO_SEARCH);
		sUriMatcher.addURI(AUTHORITY, "search/#", MEMO_SEARCH_ID);

		sMemoProjectionMap = new HashMap<String, String>();
		sMemoProjectionMap.put(_ID, _ID);
		sMemoProjectionMap.put(ITEM_PATH, ITEM_PATH);
		sMemoProjectionMap.put(ITEM_TYPE, ITEM_TYPE);
		sMemoProjectionMap.put(TITLE, TITLE);
		sMemoProjectionMap.put(CONTENT, CONTENT);
		sMemoProjectionMap.put(SYNC_RID, SYNC_RID);
		sMemoProjectionMap.put(DATE_ADDED, DATE_ADDED);
		sMemoProjectionMap.put(DATE_MODIFIED, DATE_MODIFIED);
		sMemoProjectionMap.put(DATE_HEADER_SORT, DATE_HEADER_SORT);
		sMemoProjectionMap.put(TYPES_OF_ATTACHMENTS, TYPES_OF_ATTACHMENTS);
		sMemoProjectionMap.put(VOICE_DURATION, VOICE_DURATION);
		sMemoProjectionMap.put(SIZE, SIZE);
		sMemoProjectionMap.put(VOICE_MIME_TYPE, VOICE_MIME_TYPE);
		sMemoProjectionMap.put(UPLOADED, UPLOADED);
		sMemoProjectionMap.put(ALARMTIME, ALARMTIME);
		sMemoProjectionMap.put(ALARMON, ALARMON);
		sMemoProjectionMap.put(ALARMSTATE, ALARMSTATE);

		sSearchProjectionMap = new HashMap<String, String>();
		sSearchProjectionMap.put(_ID, _ID);
		sSearchProjectionMap.put(SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_1);
	}

	/**
	 * Created in onCreate, and every data method below depends on it having been set.
	 */
	private DatabaseHelper mOpenHelper;

	@Override
	public boolean onCreate() {
		UtilLog.w("onCreate");		
		// The check and any restore run before the helper exists and before the first open, so any
		// change restoreDataBase makes to the stored database is in place before SQLite opens it.
		if (!Utils.checkDataBase())
		{
			Utils.restoreDataBase();
		}
		mOpenHelper = new DatabaseHelper(getContext());
		// Opening here, rather than on the first request, triggers the helper's onCreate or onOpen
		// callbacks at provider start.
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		return (db == null)?false:true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		// Stays null for search URIs, so any caller-supplied sortOrder is ignored there.
		String orderBy = null;

		int match = sUriMatcher.match(uri);
		UtilLog.w("match=" + match);
		switch (match) {
		case MEMO_ITEMS:
			qb.setTables(TABLE_MEMO);
			qb.setProjectionMap(sMemoProjectionMap);
			// An empty sort string becomes null, so no ORDER BY clause is emitted and row order is
			// left to SQLite.
			orderBy = TextUtils.isEmpty(sortOrder) ? null : sortOrder;
			break;
		case MEMO_ITEM_ID:
			qb.setTables(TABLE_MEMO);
			qb.setProjectionMap(sMemoProjectionMap);
			// The id is concatenated unquoted. The "#" pattern guarantees it is all digits, and
			// appendWhere combines it with the caller's selection using AND.
			qb.appendWhere(_ID + "=" + uri.getPathSegments().get(MEMO_ID_PATH_POSITION));
			orderBy = TextUtils.isEmpty(sortOrder) ? null : sortOrder;
			break;
		case MEMO_SEARCH:
			qb.setTables(TABLE_SEARCH);
			qb.setProjectionMap(sSearchProjectionMap);
			break;
		case MEMO_SEARCH_ID:
			qb.setTables(TABLE_SEARCH);
			qb.setProjectionMap(sSearchProjectionMap);
			qb.appendWhere(_ID + "=" + uri.getPathSegments().get(MEMO_ID_PATH_POSITION));
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		// No GROUP BY or HAVING is applied, and the cursor is returned open for the caller to
		// close.
		final Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		ContentValues values;
		// Stays -1 and newItemUri stays null when the URI matches neither insertable code, such as
		// memo/5, so control reaches the SQLException at the end.
		long rowId = -1;
		Uri newItemUri = null;
		Uri contextUri = null;

		switch (sUriMatcher.match(uri)) {
		case MEMO_ITEMS: {
			if (initialValues != null) {
				// The copy keeps the defaults added below out of the caller's ContentValues.
				values = new ContentValues(initialValues);
			} else {
				values = new ContentValues();
			}

			// Every memo column gets an explicit value, so the schema's column defaults never
			// apply to rows inserted here. ITEM_PATH, for instance, becomes "" rather than the
			// schema's NULL.
			if (values.containsKey(ITEM_PATH) == false)
				values.put(ITEM_PATH, "");
			if (values.containsKey(ITEM_TYPE) == false)
				values.put(ITEM_TYPE, 0);
			if (values.containsKey(TITLE) == false)
				values.put(TITLE, "");
			if (values.containsKey(CONTENT) == false)
				values.put(CONTENT, "");
			if (values.containsKey(SYNC_RID) == false)
				values.put(SYNC_RID, "");
			if (values.containsKey(DATE_ADDED) == false) {
				// The two timestamps read the clock separately, so for a new row they can differ
				// by a millisecond.
				Long now = Long.valueOf(System.currentTimeMillis());
				values.put(DATE_ADDED, now);
			}
			if (values.containsKey(DATE_MODIFIED) == false) {
				Long now = Long.valueOf(System.currentTimeMillis());
				values.put(DATE_MODIFIED, now);
			}
			if (values.containsKey(DATE_HEADER_SORT) == false)
				values.put(DATE_HEADER_SORT, "");
			if (values.containsKey(TYPES_OF_ATTACHMENTS) == false)
				values.put(TYPES_OF_ATTACHMENTS, 0);
			if (values.containsKey(VOICE_DURATION) == false)
				values.put(VOICE_DURATION, 0);
			if (values.containsKey(SIZE) == false)
				values.put(SIZE, 0);

			// The MIME type is derived only for rows whose ITEM_TYPE is 1. Everything from the
			// last "." of ITEM_PATH is passed on, so "rec/a.3gpp" sends ".3gpp" to
			// VRUtil.getContentTypeValue. A path without a dot, or any other item type, keeps
			// "unknown".
			if (values.containsKey(VOICE_MIME_TYPE) == false)
			{
				String mime_type = "unknown";
				if (values.getAsInteger(ITEM_TYPE) == 1) {
					String strItemPath = values.getAsString(ITEM_PATH);
					if (strItemPath.lastIndexOf(".") >= 0) {
						String strExt = strItemPath.substring(strItemPath.lastIndexOf("."),
								strItemPath.length());
	
	                    mime_type = VRUtil.getContentTypeValue(strExt);
					}
				}
				values.put(VOICE_MIME_TYPE, mime_type);
			}
			if (values.containsKey(UPLOADED) == false)
				values.put(UPLOADED, 0);
			if (values.containsKey(ALARMTIME) == false)
				values.put(ALARMTIME, 0);
			if (values.containsKey(ALARMON) == false)
				values.put(ALARMON, 0);
			if (values.containsKey(ALARMSTATE) == false)
				values.put(ALARMSTATE, ALARMSTATE_NONE);

			// The row id comes from the helper's InsertHelper, which reports failure as -1. That
			// fails the rowId > 0 test and ends in the SQLException.
			rowId = mOpenHelper.setInsert(values);
			if (rowId > 0) {
				newItemUri = ContentUris.withAppendedId(CONTENT_ID_URI_BASE, rowId);
				contextUri = newItemUri;
			}
			break;
		}
		case MEMO_SEARCH: {
			if (initialValues != null) {
				values = new ContentValues(initialValues);
			} else {
				values = new ContentValues();
			}

			// Search rows are inserted exactly as supplied, with no defaults added.
			rowId = mOpenHelper.setSearchInsert(values);
			if (rowId > 0) {
				newItemUri = ContentUris.withAppendedId(CONTENT_SEARCH_ID_URI_BASE, rowId);
				contextUri = newItemUri;
			}
			break;
		}
		}

		if (newItemUri != null) {
			// Observers are told about the new row's own URI, not the collection URI that was
			// passed in.
			getContext().getContentResolver().notifyChange(newItemUri, null);
			Utils.backupDataBase();
			return contextUri;
		}

		// Reached for both failed inserts and unsupported URIs.
		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count;
		switch (sUriMatcher.match(uri)) {
		case MEMO_ITEMS:
			count = db.update(TABLE_MEMO, values, where, whereArgs);
			break;
		case MEMO_ITEM_ID:
			String memoId = uri.getPathSegments().get(MEMO_ID_PATH_POSITION);
			// The caller's clause is wrapped in parentheses so it cannot widen the id filter. With
			// id 7 and where "a=1 OR b=2", the clause becomes "_id = 7 AND (a=1 OR b=2)".
			count = db.update(TABLE_MEMO, values, _ID + " = " + memoId + (where != null ? " AND (" + where + ")" : ""),
					whereArgs);
			break;
		default:
			// Search URIs are not updatable here and throw like unknown ones.
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// The notification and backup run even when count is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		Utils.backupDataBase();
		return count;
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count;

		switch (sUriMatcher.match(uri)) {
		case MEMO_ITEMS:
			count = db.delete(TABLE_MEMO, where, whereArgs);
			break;
		case MEMO_ITEM_ID:
			String memoId = uri.getPathSegments().get(MEMO_ID_PATH_POSITION);
			// Unlike update, an empty where string is treated like null here, so "" adds no extra
			// clause.
			count = db.delete(TABLE_MEMO, _ID + " = " + memoId
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		getContext().getContentResolver().notifyChange(uri, null);
		Utils.backupDataBase();
		return count;
	}

	@Override
	public String getType(Uri uri) {
		String msg = null;
		// Collection URIs report the dir MIME type and id URIs report the item type. Both search
		// and memo URIs share the same subtype.
		switch (sUriMatcher.match(uri)) {
		case MEMO_ITEMS:
		case MEMO_SEARCH:
			msg = "vnd.android.cursor.dir/com.almero.app.memo";
			break;
		case MEMO_ITEM_ID:
		case MEMO_SEARCH_ID:
			msg = "vnd.android.cursor.item/com.almero.app.memo";
			break;
		default:
			throw new IllegalArgumentException("Unknown URL");
		}

		return msg;
	}

	/**
	 * Opens the database file and keeps one InsertHelper per table. setInsert, setSearchInsert and
	 * setAlertInsert create their helper lazily if onOpen has not yet set it, then insert through
	 * it.
	 */
	static class DatabaseHelper extends SQLiteOpenHelper {

		/**
		 * Each InsertHelper is bound to the database handle it was built with.
		 */
		private DatabaseUtils.InsertHelper mInserter;
		private DatabaseUtils.InsertHelper mSearchInserter;
		private DatabaseUtils.InsertHelper mAlertsInserter;

		public long setInsert(ContentValues values) {
			if (mInserter == null) {
				SQLiteDatabase db = this.getReadableDatabase();
				mInserter = new DatabaseUtils.InsertHelper(db, TABLE_MEMO);
			}
			return mInserter.insert(values);
		}

		public long setSearchInsert(ContentValues values) {
			if (mSearchInserter == null) {
				SQLiteDatabase db = this.getReadableDatabase();
				mSearchInserter = new DatabaseUtils.InsertHelper(db, TABLE_SEARCH);
			}
			return mSearchInserter.insert(values);
		}

		/**
		 * Follows the same lazy pattern for the alerts table.
		 */
		public long setAlertInsert(ContentValues values) {
			if (mAlertsInserter == null) {
				SQLiteDatabase db = this.getReadableDatabase();
				mAlertsInserter = new DatabaseUtils.InsertHelper(db, TABLE_ALERTS);
			}
			return mAlertsInserter.insert(values);
		}

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onOpen(SQLiteDatabase db) {
			UtilLog.w("onOpen");
			// Rebuilt on every open so each helper is bound to the handle that was just opened.
			mInserter = new DatabaseUtils.InsertHelper(db, TABLE_MEMO);
			mSearchInserter = new DatabaseUtils.InsertHelper(db, TABLE_SEARCH);
			mAlertsInserter = new DatabaseUtils.InsertHelper(db, TABLE_ALERTS);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			UtilLog.w("onCreate : start");
			// The memo table uses AUTOINCREMENT, so ids of deleted rows are not handed out again.
			// SIZE and ALARMTIME carry no column default, but the provider's insert always
			// supplies them.
			db.execSQL("CREATE TABLE " + TABLE_MEMO + " (" + _ID
					+ " INTEGER PRIMARY KEY AUTOINCREMENT," + ITEM_PATH + " TEXT DEFAULT NULL,"
					+ ITEM_TYPE + " INTEGER DEFAULT 0," + TITLE + " TEXT," 
					+ CONTENT + " TEXT," + SYNC_RID + " TEXT DEFAULT NULL,"
					+ DATE_ADDED + " LONG," + DATE_MODIFIED + " LONG," 
					+ DATE_HEADER_SORT + " TEXT DEFAULT NULL,"
					+ TYPES_OF_ATTACHMENTS + " INTEGER DEFAULT 0,"
					+ VOICE_DURATION + " INTEGER DEFAULT 0," + SIZE + " LONG,"
					+ VOICE_MIME_TYPE + " TEXT,"
					+ UPLOADED + " BOOLEAN DEFAULT 0,"
					+ ALARMTIME + " LONG," + ALARMON + " INTEGER DEFAULT 0,"
					+ ALARMSTATE + " INTEGER DEFAULT -1"
					+ ");");

			// The search table's _id is a plain INTEGER PRIMARY KEY, an alias of the rowid,
			// without AUTOINCREMENT.
			db.execSQL("CREATE TABLE " + TABLE_SEARCH + " (" + _ID + " INTEGER PRIMARY KEY,"
					+ SearchManager.SUGGEST_COLUMN_TEXT_1 + " TEXT);");

			UtilLog.w("onCreate : end");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// A version change discards stored memos: the memo table is dropped and the schema
			// rebuilt through onCreate.
			UtilLog.w("Upgrading database from version " + oldVersion + " to " + newVersion
					+ ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_MEMO);
			onCreate(db);
		}

		/**
		 * Drops all three tables if they exist.
		 */
		private void dropTables(SQLiteDatabase db) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_MEMO + ";");
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_SEARCH + ";");
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_ALERTS + ";");
		}
	}
}
