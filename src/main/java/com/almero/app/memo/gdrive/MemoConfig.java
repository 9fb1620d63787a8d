/*
 * Process-wide sync settings as static fields: the server URL that GoogleDriveSyncProc puts before
 * every feed path, the auth token it applies before listing, and the last successful sync time it
 * records.
 */
package com.almero.app.memo.gdrive;


public class MemoConfig 
{
	public static final String MEMO_CONFIG_DATA = "config_data"; 
	public static final String MEMO_CONFIG_ACCOUNT_ID = "config_account_id";
	public static final String MEMO_CONFIG_ACCOUNT_AUTHTOKEN = "config_account_authToken";
	public static final String MEMO_CONFIG_LAST_SYNC_TIME = "config_last_sync_time";
	public static final String MEMO_CONFIG_SERVER_URL = "config_server_url";
	public static final String DEFAULT_SERVER_URL = "https://docs.google.com";

	public static long mLastSyncTime = 0;

	public static String mAccountId = "";
	public static String mAuthToken = "";

	/**
	 * Scheme and host of the Docs list server that every backup URL starts with.
	 */
	public static String mServerUrl = DEFAULT_SERVER_URL;
}
