package com.almero.app.memo.common;

import android.os.Environment;

/**
 * Folders on the external storage. Memos are made as folders under MEMO_PATH; backups are zipped
 * into MEMO_ZIP_PATH before they are uploaded.
 */
public class MemoConst {
	public static final String SDCARD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
	public static final String MEMO_PATH = SDCARD_PATH + "/Memo";
	public static final String MEMO_ZIP_PATH = SDCARD_PATH + "/Memo_zip";
	public static final String BACKUP_DATABASE_PATH = SDCARD_PATH + "/Memo_backup";
	public static final String BACKUP_DATABASE_FULL_PATH = BACKUP_DATABASE_PATH + "/memo.db";
}
