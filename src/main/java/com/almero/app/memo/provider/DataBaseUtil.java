/*
 * Wraps the memo content provider's single table in static helpers that build ContentValues or
 * selections, pass them through the Context's resolver or a given ContentResolver, and turn the
 * returned cursors into scalars, formatted strings or MemoDBData objects. The lookups by id or by
 * item_path return a default such as -1, 0 or null, or format a zero value, when no row matches,
 * and they close each cursor they open before returning. Deletions through memoDbDelete and
 * memoDbDeleteByPath also broadcast a MEMO_DELETE action carrying the row id, while deleteDB only
 * deletes. Both readAllDB variants share one static list field, and each call replaces it with a
 * new list.
 */
package com.almero.app.memo.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.almero.app.memo.alerts.Alarms;
import com.almero.app.memo.common.Utils;
import com.almero.app.memo.recorder.VRUtil;

import java.util.ArrayList;

public class DataBaseUtil {
    private static ArrayList<MemoDBData> mArrBMemo = null;
    /**
     * Holds the list built by the most recent readAllDB call; each call assigns a new list here,
     * so a list returned earlier is not changed by later reads.
     */
    private static ArrayList<MemoDBData> mArrBMemoInfo = null;

    /**
     * Inserts one row and returns its new _id, parsed from the last segment of the URI the
     * provider returns; the long id is cast to int.
     */
    public static int memoDbInsert(Context context, ContentValues values) {
        ContentResolver resolver = context.getContentResolver();
        Uri uri;

        uri = resolver.insert(MemoProvider.CONTENT_URI, values);
        return (int) ContentUris.parseId(uri);
    }

    /**
     * Updates only the row whose _id equals id; the id is written into the selection text, so no
     * selection arguments are passed.
     */
    public static void memoDbUpdate(Context context, int id, ContentValues values) {
        ContentResolver resolver = context.getContentResolver();

        resolver.update(MemoProvider.CONTENT_URI, values, "_id = " + id, null);
    }

    /**
     * The selection is passed through unchanged with no arguments, so any values it compares
     * against must already be embedded in the Where text.
     */
    public static void memoDbUpdate(Context context, ContentValues values, String Where) {
        ContentResolver resolver = context.getContentResolver();

        resolver.update(MemoProvider.CONTENT_URI, values, Where, null);
    }

    /**
     * Deletes by _id first and then broadcasts MEMO_DELETE with the same id; the broadcast is sent
     * whether or not a row matched.
     */
    public static void memoDbDelete(Context context, int id) {
        ContentResolver resolver = context.getContentResolver();
        resolver.delete(MemoProvider.CONTENT_URI, "_id = " + id, null);
        Alarms.sendBroadcast(context, "com.almero.app.memo.action.MEMO_DELETE", id);
    }

    /**
     * Returns true only when the provider reports at least one deleted row, e.g. a path shared by
     * two rows gives cnt 2 and true, while an unknown path gives 0 and false.
     */
    public static boolean memoDbDeleteByPath(Context context, String path_check) {
        ContentResolver resolver = context.getContentResolver();
        boolean ret = true;
        int cnt = 0;

        // The id has to be looked up before the delete, because once the row is gone getIdByPath
        // finds nothing and the broadcast would carry -1; for an unknown path it carries -1 in any
        // case.
        Alarms.sendBroadcast(context, "com.almero.app.memo.action.MEMO_DELETE", getIdByPath(context, path_check));
        cnt = resolver.delete(MemoProvider.CONTENT_URI, "item_path=?", new String[] {
            String.valueOf(path_check)
        });
        if (cnt <= 0) {
            ret = false;
        }
        // Observers of the table URI are notified even when nothing was deleted.
        resolver.notifyChange(MemoProvider.CONTENT_URI, null);
        return ret;
    }

    /**
     * Binds path as a selection argument and returns the _id of the first matching row, or -1 when
     * the cursor is null or empty; a null path is bound as the text "null" by String.valueOf.
     */
    public static int getIdByPath(Context context, String path) {
        int id = -1;
        String[] PROJECTION_DETAIL = {
            "_id"
        };
        String Where = "item_path = ?";
        Cursor cs = context.getContentResolver().query(MemoProvider.CONTENT_URI, PROJECTION_DETAIL, Where,
                new String[] {
                    String.valueOf(path)
                }, null);

        if (cs != null && cs.getCount() > 0) {
            cs.moveToFirst();
            id = cs.getInt(cs.getColumnIndex("_id"));
        }
        if (cs != null) {
            cs.close();
        }
        return id;
    }

    /**
     * Returns the item_path of the row with this _id, or null when no row matches or the stored
     * column is null.
     */
    public static String getItemPathById(Context context, int id) {
        String path = null;
        String[] PROJECTION_DETAIL = {
                "_id", "item_path"
        };

        String Where = "_id = " + id;

        Cursor cs = context.getContentResolver().query(MemoProvider.CONTENT_URI, PROJECTION_DETAIL, "" + Where, null,
                null);

        if (cs != null && cs.getCount() > 0) {
            cs.moveToFirst();
            path = cs.getString(cs.getColumnIndex("item_path"));
        }
        if (cs != null) {
            cs.close();
        }
        return path;
    }

    /**
     * Returns the packed attachment digits of the row, or -1 when it is missing; -1 passed to
     * isContain gives false for every type, because -1 % 10 is -1 and the higher digit expressions
     * come out 0.
     */
    public static int getTypesValueOfAttachmentById(Context context, int id) {
        int value = -1;
        String[] PROJECTION_DETAIL = {
            "types_of_attachments"
        };

        String Where = "_id = " + id;

        Cursor cs = context.getContentResolver().query(MemoProvider.CONTENT_URI, PROJECTION_DETAIL, Where, null,
                null);

        if (cs != null && cs.getCount() > 0) {
            cs.moveToFirst();
            value = cs.getInt(cs.getColumnIndex("types_of_attachments"));
        }
        if (cs != null) {
            cs.close();
        }
        return value;
    }

    /**
     * Same lookup as getTypesValueOfAttachmentById but matched on item_path through a bound
     * argument; when several rows share the path, the first row the provider returns is used.
     */
    public static int getTypesValueOfAttachmentByPath(Context context, String path) {
        int value = -1;
        String[] PROJECTION_DETAIL = {
            "types_of_attachments"
        };
        String Where = "item_path = ?";

        Cursor cs = context.getContentResolver().query(MemoProvider.CONTENT_URI, PROJECTION_DETAIL, Where,
                new String[] {
                    String.valueOf(path)
                }, null);

        if (cs != null && cs.getCount() > 0) {
            cs.moveToFirst();
            value = cs.getInt(cs.getColumnIndex("types_of_attachments"));
        }
        if (cs != null) {
            cs.close();
        }
        return value;
    }

    /**
     * Reads types_of_attachments from the first row matching a caller-built selection, or returns
     * -1 when none match or the cursor is null.
     */
    public static int getTypesValueOfAttachment(Context context, String Where) {
        int value = -1;
        String[] PROJECTION_DETAIL = {
            "types_of_attachments"
        };

        Cursor cs = context.getContentResolver().query(MemoProvider.CONTENT_URI, PROJECTION_DETAIL, Where, null,
                null);

        if (cs != null && cs.getCount() > 0) {
            cs.moveToFirst();
            value = cs.getInt(cs.getColumnIndex("types_of_attachments"));
        }
        if (cs != null) {
            cs.close();
        }
        return value;
    }

    // Each attachment type occupies one decimal digit of typesValue
    public static boolean isContain(int type, int typesValue) {
        // Only the digit picked by type is tested: for typesValue 1010, type 10 gives (1010 % 100)
        // / 10 = 1 and true, while type 1 gives 1010 % 10 = 0 and false. A type other than 1, 10,
        // 100 or 1000 leaves result 0 and returns false, as does a negative typesValue, whose
        // remainders are never positive.
        int result = 0;

        switch (type) {
            case 1:
                result = typesValue % 10;
                break;
            case 10:
                result = (typesValue % 100) / 10;
                break;
            case 100:
                result = (typesValue % 1000) / 100;
                break;
            case 1000:
                result = (typesValue % 10000) / 1000;
                break;
            default:
                break;
        }

        return (result > 0) ? true : false;
    }

    /**
     * Formats date_modified of the row as the date, a space, then the time through Utils; when no
     * row matches, nTime stays 0 and that value is formatted rather than null being returned.
     */
    public static String getDateTimeById(Context context, int id) {
        String strDate = null;
        long nTime = 0;
        String[] PROJECTION_DETAIL = {
                "_id", "date_modified"
        };

        String Where = "_id = " + id;

        Cursor cs = context.getContentResolver().query(MemoProvider.CONTENT_URI, PROJECTION_DETAIL, "" + Where, null,
                null);

        if (cs != null && cs.getCount() > 0) {
            cs.moveToFirst();
            nTime = cs.getLong(cs.getColumnIndex("date_modified"));
        }

        strDate = Utils.getDateOnlyString(context, nTime, false) + " " + Utils.getTimeString(context, nTime, false);
        if (cs != null) {
            cs.close();
        }

        return strDate;
    }

    /**
     * Reads voice_duration as an int, widens it to long and formats it with
     * VRUtil.getPlayTimeString; a missing row formats 0.
     */
    public static String getDurationById(Context context, int id) {
        String strPlayingTime = null;
        long nPlayTime = 0;
        String[] PROJECTION_DETAIL = {
                "_id", "voice_duration"
        };

        String Where = "_id = " + id;

        Cursor cs = context.getContentResolver().query(MemoProvider.CONTENT_URI, PROJECTION_DETAIL, "" + Where, null,
                null);

        if (cs != null && cs.getCount() > 0) {
            cs.moveToFirst();
            nPlayTime = cs.getInt(cs.getColumnIndex("voice_duration"));
        }
        strPlayingTime = VRUtil.getPlayTimeString(nPlayTime);
        if (cs != null) {
            cs.close();
        }
        return strPlayingTime;
    }

    /**
     * Returns item_type of the row, or 0 when no row matches, unlike the -1 default of the id and
     * attachment lookups, so a caller cannot tell a missing row from a stored 0.
     */
    public static int getItemTypeById(Context context, int id) {
        int item_type = 0;
        String[] PROJECTION_DETAIL = {
                "_id", "item_type"
        };

        String Where = "_id = " + id;

        Cursor cs = context.getContentResolver().query(MemoProvider.CONTENT_URI, PROJECTION_DETAIL, "" + Where, null,
                null);

        if (cs != null && cs.getCount() > 0) {
            cs.moveToFirst();
            item_type = cs.getInt(cs.getColumnIndex("item_type"));
        }
        if (cs != null) {
            cs.close();
        }
        return item_type;
    }

    /**
     * Returns the title of the row, or null when the row is missing or its title column is null.
     */
    public static String getItemTitleById(Context context, int id) {
        String title = null;
        String[] PROJECTION_DETAIL = {
                "_id", "title"
        };

        String Where = "_id = " + id;

        Cursor cs = context.getContentResolver().query(MemoProvider.CONTENT_URI, PROJECTION_DETAIL, "" + Where, null,
                null);
        if (cs != null && cs.getCount() > 0) {
            cs.moveToFirst();
            title = cs.getString(cs.getColumnIndex("title"));
        }
        if (cs != null) {
            cs.close();
        }
        return title;
    }

    /**
     * Counts all rows by fetching only the _id column; a null cursor gives 0.
     */
    public static int getItemCount(Context context) {
        int count = 0;
        String[] PROJECTION_DETAIL = {
            "_id"
        };

        Cursor cs = context.getContentResolver().query(MemoProvider.CONTENT_URI, PROJECTION_DETAIL, null, null, null);
        if (cs != null) {
            count = cs.getCount();
        }
        if (cs != null) {
            cs.close();
        }
        return count;
    }

    /**
     * Returns the row's content text, never null and at most 10000 characters long; a missing row
     * yields empty text.
     */
    public static String loadContent(Context context, int id) {
        String contents = "";

        String[] PROJECTION_DETAIL = {
                "_id", "content"
        };
        ContentResolver resolver = context.getContentResolver();

        Cursor c = resolver.query(MemoProvider.CONTENT_URI, PROJECTION_DETAIL, "_id = " + id,
                null, null);

        if (c != null) {
            if (c.getCount() > 0) {
                // With more than one matching row, the content of the last row is taken.
                c.moveToLast();
                contents = c.getString(c.getColumnIndex("content"));
            }
            c.close();
        }

        // A null content column reads as empty text.
        if (contents == null)
            contents = "";
        // A 12000-character content comes back as its first 10000 characters; shorter text is
        // returned whole.
        if (contents.length() > 10000)
            contents = contents.substring(0, 10000);

        return contents;
    }

    /**
     * Inserts every MemoDBData field except _ID, leaving the provider to assign the id; unlike
     * memoDbInsert, the id of the new row is not returned.
     */
    public static void writeDB(ContentResolver cr, MemoDBData mData) {
        Log.d("DataBaseUtil", "writeDB");

        ContentValues values = new ContentValues();

        values.put("item_path", mData.ITEM_PATH);
        values.put("item_type", mData.ITEM_TYPE);
        values.put("title", mData.TITLE);
        values.put("content", mData.CONTENT);
        values.put("sync_id", mData.SYNC_RID);
        values.put("date_added", mData.DATE_ADDED);
        values.put("date_modified", mData.DATE_MODIFIED);
        values.put("date_header_sort", mData.DATE_HEADER_SORT);
        values.put("types_of_attachments", mData.TYPES_OF_ATTACHMENTS);
        values.put("voice_duration", mData.VOICE_DURATION);
        values.put("size", mData.SIZE);
        values.put("mime_type", mData.VOICE_MIME_TYPE);
        values.put("uploaded", mData.UPLOADED);
        values.put("alarmTime", mData.ALARMTIME);
        values.put("alarmOn", mData.ALARMON);
        values.put("alarmState", mData.ALARMSTATE);

        cr.insert(MemoProvider.CONTENT_URI, values);
    }

    /**
     * Overwrites all sixteen non-id columns of the row whose _id equals the bound _id; a null
     * field in mData is put as null, so it clears that column rather than keeping the old value.
     */
    public static void updateDB(ContentResolver cr, MemoDBData mData, String _id) {
        Log.d("DataBaseUtil", "updateDB  ");

        ContentValues values = new ContentValues();

        values.put("item_path", mData.ITEM_PATH);
        values.put("item_type", mData.ITEM_TYPE);
        values.put("title", mData.TITLE);
        values.put("content", mData.CONTENT);
        values.put("sync_id", mData.SYNC_RID);
        values.put("date_added", mData.DATE_ADDED);
        values.put("date_modified", mData.DATE_MODIFIED);
        values.put("date_header_sort", mData.DATE_HEADER_SORT);
        values.put("types_of_attachments", mData.TYPES_OF_ATTACHMENTS);
        values.put("voice_duration", mData.VOICE_DURATION);
        values.put("size", mData.SIZE);
        values.put("mime_type", mData.VOICE_MIME_TYPE);
        values.put("uploaded", mData.UPLOADED);
        values.put("alarmTime", mData.ALARMTIME);
        values.put("alarmOn", mData.ALARMON);
        values.put("alarmState", mData.ALARMSTATE);

        cr
                .update(MemoProvider.CONTENT_URI, values, "_id = ?",
                        new String[] {
                            _id
                        });
    }

    /**
     * Sets only the uploaded column; idx must parse as a long or Long.valueOf throws
     * NumberFormatException, and the row is addressed by appending the id to the table URI with no
     * selection.
     */
    public static void updateDB_uploaded(ContentResolver cr, String idx, boolean newvalue) {
        Log.d("DataBaseUtil", "updateDB_uploaded");

        ContentValues values = new ContentValues();
        Long dbidx = Long.valueOf(idx);
        Uri mUri;
        mUri = ContentUris.withAppendedId(MemoProvider.CONTENT_URI, dbidx);

        values.put("uploaded", newvalue);
        cr.update(mUri, values, null, null);
    }

    /**
     * Returns the number of rows by running the full-projection query and reading only the
     * cursor's count.
     */
    public static int getCountAllDB(ContentResolver cr) {
        Log.d("DataBaseUtil", "getCountAllDB");
        Uri mUri;
        Cursor c;
        mUri = MemoProvider.CONTENT_URI;
        c = cr.query(mUri, MemoProvider.PROJECTION_MEMO, null, null, "_id"
                + " COLLATE LOCALIZED ASC");
        int mNum = c.getCount();
        Log.d("DataBaseUtil", "getCountAllDB:" + mNum);
        c.close();
        return mNum;
    }

    /**
     * Returns the row whose _id matches as a MemoDBData with every column read as a string, or
     * null when none matches; _id is written into the selection text, and if several rows matched,
     * each pass replaces mData so the last one is returned.
     */
    public static MemoDBData readDB(ContentResolver cr, String _id) {
        Log.d("DataBaseUtil", "readDB");

        MemoDBData mData = null;

        Uri mUri;
        Cursor c;
        mUri = MemoProvider.CONTENT_URI;

        String selection = "_id" + " == " + _id;
        Log.d("DataBaseUtil", "selection:" + selection);
        c = cr.query(mUri, MemoProvider.PROJECTION_MEMO, selection, null, "_id"
                + " COLLATE LOCALIZED ASC");
        int mNum = c.getCount();
        Log.d("DataBaseUtil", "getCount:" + mNum);
        if (c.moveToFirst()) {
            do {
                mData = new MemoDBData();
                // Column positions come from MemoProvider's index constants, which must stay in
                // step with the column order of PROJECTION_MEMO used in the query.
                mData._ID = c.getString(MemoProvider._ID_IDX);
                mData.ITEM_PATH = c.getString(MemoProvider.ITEM_PATH_IDX);
                mData.ITEM_TYPE = c.getString(MemoProvider.ITEM_TYPE_IDX);
                mData.TITLE = c.getString(MemoProvider.TITLE_IDX);
                mData.CONTENT = c.getString(MemoProvider.CONTENT_IDX);
                mData.SYNC_RID = c.getString(MemoProvider.SYNC_RID_IDX);
                mData.DATE_ADDED = c.getString(MemoProvider.DATE_ADDED_IDX);
                mData.DATE_MODIFIED = c.getString(MemoProvider.DATE_MODIFIED_IDX);
                mData.DATE_HEADER_SORT = c.getString(MemoProvider.DATE_HEADER_SORT_IDX);
                mData.TYPES_OF_ATTACHMENTS = c.getString(MemoProvider.TYPES_OF_ATTACHMENTS_IDX);
                mData.VOICE_DURATION = c.getString(MemoProvider.VOICE_DURATION_IDX);
                mData.SIZE = c.getString(MemoProvider.SIZE_IDX);
                mData.VOICE_MIME_TYPE = c.getString(MemoProvider.VOICE_MIME_TYPE_IDX);
                mData.UPLOADED = c.getString(MemoProvider.UPLOADED_IDX);
                mData.ALARMTIME = c.getString(MemoProvider.ALARMTIME_IDX);
                mData.ALARMON = c.getString(MemoProvider.ALARMON_IDX);
                mData.ALARMSTATE = c.getString(MemoProvider.ALARMSTATE_IDX);

            } while (c.moveToNext());
        }
        c.close();
        return mData;
    }

    /**
     * Builds a list of every row in ascending _id order, stores it in mArrBMemoInfo and returns
     * that same list; an empty table yields an empty list, not null.
     */
    public static ArrayList<MemoDBData> readAllDB(ContentResolver cr) {
        Log.d("DataBaseUtil", "readAllDB");

        Uri mUri;
        Cursor c;
        mUri = MemoProvider.CONTENT_URI;
        c = cr.query(mUri, MemoProvider.PROJECTION_MEMO, null, null, "_id"
                + " COLLATE LOCALIZED ASC");
        int mNum = c.getCount();
        Log.d("DataBaseUtil", "getCount:" + mNum);

        // A new list is created on each call, so rows are never appended to a previous result.
        mArrBMemoInfo = new ArrayList<MemoDBData>();

        if (c.moveToFirst()) {
            do {
                MemoDBData mData = new MemoDBData();
                mData._ID = c.getString(MemoProvider._ID_IDX);
                mData.ITEM_PATH = c.getString(MemoProvider.ITEM_PATH_IDX);
                mData.ITEM_TYPE = c.getString(MemoProvider.ITEM_TYPE_IDX);
                mData.TITLE = c.getString(MemoProvider.TITLE_IDX);
                mData.CONTENT = c.getString(MemoProvider.CONTENT_IDX);
                mData.SYNC_RID = c.getString(MemoProvider.SYNC_RID_IDX);
                mData.DATE_ADDED = c.getString(MemoProvider.DATE_ADDED_IDX);
                mData.DATE_MODIFIED = c.getString(MemoProvider.DATE_MODIFIED_IDX);
                mData.DATE_HEADER_SORT = c.getString(MemoProvider.DATE_HEADER_SORT_IDX);
                mData.TYPES_OF_ATTACHMENTS = c.getString(MemoProvider.TYPES_OF_ATTACHMENTS_IDX);
                mData.VOICE_DURATION = c.getString(MemoProvider.VOICE_DURATION_IDX);
                mData.SIZE = c.getString(MemoProvider.SIZE_IDX);
                mData.VOICE_MIME_TYPE = c.getString(MemoProvider.VOICE_MIME_TYPE_IDX);
                mData.UPLOADED = c.getString(MemoProvider.UPLOADED_IDX);
                mData.ALARMTIME = c.getString(MemoProvider.ALARMTIME_IDX);
                mData.ALARMON = c.getString(MemoProvider.ALARMON_IDX);
                mData.ALARMSTATE = c.getString(MemoProvider.ALARMSTATE_IDX);

                mArrBMemoInfo.add(mData);
            } while (c.moveToNext());
        }
        c.close();
        return mArrBMemoInfo;
    }

    /**
     * Same as readAllDB but limited to rows matching the caller's raw selection; it also replaces
     * mArrBMemoInfo with the filtered list.
     */
    public static ArrayList<MemoDBData> readAllDB(ContentResolver cr, String where) {
        Log.d("DataBaseUtil", "readAllDB where:" + where);

        Uri mUri;
        Cursor c;
        mUri = MemoProvider.CONTENT_URI;
        c = cr.query(mUri, MemoProvider.PROJECTION_MEMO, where, null, "_id"
                + " COLLATE LOCALIZED ASC");
        int mNum = c.getCount();
        Log.d("DataBaseUtil", "getCount:" + mNum);

        mArrBMemoInfo = new ArrayList<MemoDBData>();

        if (c.moveToFirst()) {
            do {
                MemoDBData mData = new MemoDBData();
                mData._ID = c.getString(MemoProvider._ID_IDX);
                mData.ITEM_PATH = c.getString(MemoProvider.ITEM_PATH_IDX);
                mData.ITEM_TYPE = c.getString(MemoProvider.ITEM_TYPE_IDX);
                mData.TITLE = c.getString(MemoProvider.TITLE_IDX);
                mData.CONTENT = c.getString(MemoProvider.CONTENT_IDX);
                mData.SYNC_RID = c.getString(MemoProvider.SYNC_RID_IDX);
                mData.DATE_ADDED = c.getString(MemoProvider.DATE_ADDED_IDX);
                mData.DATE_MODIFIED = c.getString(MemoProvider.DATE_MODIFIED_IDX);
                mData.DATE_HEADER_SORT = c.getString(MemoProvider.DATE_HEADER_SORT_IDX);
                mData.TYPES_OF_ATTACHMENTS = c.getString(MemoProvider.TYPES_OF_ATTACHMENTS_IDX);
                mData.VOICE_DURATION = c.getString(MemoProvider.VOICE_DURATION_IDX);
                mData.SIZE = c.getString(MemoProvider.SIZE_IDX);
                mData.VOICE_MIME_TYPE = c.getString(MemoProvider.VOICE_MIME_TYPE_IDX);
                mData.UPLOADED = c.getString(MemoProvider.UPLOADED_IDX);
                mData.ALARMTIME = c.getString(MemoProvider.ALARMTIME_IDX);
                mData.ALARMON = c.getString(MemoProvider.ALARMON_IDX);
                mData.ALARMSTATE = c.getString(MemoProvider.ALARMSTATE_IDX);

                mArrBMemoInfo.add(mData);
            } while (c.moveToNext());
        }
        c.close();
        return mArrBMemoInfo;
    }

    /**
     * Returns the open query cursor over all rows in descending _id order, highest id first; the
     * caller owns the cursor and has to close it.
     */
    public static Cursor readAllDBCursor(ContentResolver cr) {
        Log.d("DataBaseUtil", "readAllDBCursor");

        Uri mUri;
        mUri = MemoProvider.CONTENT_URI;
        return cr.query(mUri, MemoProvider.PROJECTION_MEMO, null, null, "_id"
                + " COLLATE LOCALIZED DESC");
    }

    /**
     * Deletes the row whose _id equals the bound argument and logs how many rows were removed;
     * unlike memoDbDelete, it sends no MEMO_DELETE broadcast.
     */
    public static void deleteDB(ContentResolver cr, String _id) {
        Log.d("DataBaseUtil", "deleteDB : " + _id);

        int count = cr
                .delete(MemoProvider.CONTENT_URI, "_id" + " = ?", new String[] {
                    _id
                });
        Log.d("DataBaseUtil", "deleteDB: Deleted " + count + " entries");
    }

}
