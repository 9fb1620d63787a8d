/*
 * Links a Google account from the device AccountManager and starts a Drive backup of stored memos
 * from a settings screen. onResume calls initGoogleAccountState, which reads the token and account
 * id kept in MemoConfig's static fields, picks what a tap on the account row will do and fills in
 * both rows. Tokens are fetched on worker threads and applied on the UI thread through
 * saveAuthToken, which saves the config and refreshes the rows. A backup first renews the token,
 * then shows a progress dialog whose onShow starts the sync in an AsyncTask. The
 * GoogleDriveSyncProc callbacks set mInActiveSync and dismiss the dialog, and its dismiss listener
 * turns that state into a toast.
 */
package com.almero.app.memo;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gdata.data.DateTime;
import com.almero.app.memo.common.Utils;
import com.almero.app.memo.gdrive.GoogleDriveSyncProc;
import com.almero.app.memo.gdrive.MemoConfig;
import com.almero.app.memo.provider.DataBaseUtil;

import java.io.IOException;

/**
 * The activity is both the sync callback and the click listener, so one instance receives
 * GoogleDriveSyncProc results and taps on the rows.
 */
public class MemoSettings extends Activity implements GoogleDriveSyncProc.Callback, View.OnClickListener {

	private static final String TAG = "MemoSettings";
	private static final boolean DEBUG = true;
	/**
	 * Lifecycle values held in mInActiveSync: runSync sets STARTED, the sync callbacks or a
	 * background exception set COMPLETE, STOPED or FAILED, and the progress dialog's dismiss
	 * listener reads the value once and resets it to SYNC_NONE.
	 */
	private static final int SYNC_NONE = 0;
	private static final int SYNC_STARTED = 1;
	private static final int SYNC_COMPLETE = 2;
	private static final int SYNC_STOPED = 3;
	private static final int SYNC_FAILED = 4;
	private GoogleDriveSyncProc mSync;
	private int mInActiveSync = SYNC_NONE;
	/**
	 * Chooses what a tap on the account row does: ADD opens the system add-account flow, while
	 * NONE and GET show the chooser only when more than one Google account exists.
	 */
	private int mAccount_State;
	private View mAccountLayout;
	private TextView mAccountTitle;
	private TextView mAccountSummary;
	private View mBackupLayout;
	private TextView mBackupSummary;
	private static final int ACCOUNT_STATE_ADD = 0;
	private static final int ACCOUNT_STATE_NONE = 1;
	private static final int ACCOUNT_STATE_GET = 2;

	private ProgressDialog mProgressDialog;
	private Dialog mAccountDialog;
	private Account[] mAccounts;
	/**
	 * Set when the only account is linked automatically, so the next saveAuthToken skips its
	 * "saved" toast; saveAuthToken clears it on every call.
	 */
	private boolean mNotShow;

	@Override
	public void onDestroy() {
		// Dialogs are dismissed before teardown so none outlives the activity window, and the sync
		// object is closed before its reference is dropped.
		if (mProgressDialog != null)
			mProgressDialog.dismiss();
		if (mAccountDialog != null) {
			mAccountDialog.dismiss();
		}
		if (mSync != null) {
			mSync.close();
		}
		mSync = null;
		mAccounts = null;
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		initGoogleAccountState(true);
	}

	@Override
	public void onPause() {
		if (mAccountDialog != null) {
			mAccountDialog.dismiss();
		}
		// A sync still in the STARTED state is asked to stop when the screen leaves the
		// foreground.
		if (mInActiveSync == SYNC_STARTED)
			mSync.setStopSync();
		super.onPause();
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.memo_settings_activity);
		// Loads the persisted MemoConfig values before anything reads them; initGoogleAccountState
		// in onResume depends on them.
		Utils.loadBackupConfig(this);
		Log.e(TAG, "onCreate()" + MemoConfig.mLastSyncTime);

		mAccountLayout = findViewById(R.id.account_layout);
		mAccountLayout.setOnClickListener(this);
		mAccountTitle = (TextView) findViewById(R.id.account_title);
		mAccountSummary = (TextView) findViewById(R.id.account_summary);
		mBackupLayout = findViewById(R.id.backup_layout);
		mBackupLayout.setOnClickListener(this);
		mBackupSummary = (TextView) findViewById(R.id.backup_summary);

		if (icicle != null)
			restoreInstanceState(icicle);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	private void restoreInstanceState(Bundle savedInstanceState) {
	}

	/**
	 * init separates the full refresh from onResume from a refresh after a token save or sync.
	 * With init false and no stored token, the account row is left as it was and only the backup
	 * summary changes.
	 */
	private void initGoogleAccountState(boolean init) {
		// A stored token and account id mean an account is linked; the number of device accounts
		// then decides the row: several offer a change, one is adopted if its name differs, and
		// none falls back to ADD.
		if (MemoConfig.mAuthToken.length() > 0 && MemoConfig.mAccountId.length() > 0) {
			Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
			Log.e(TAG, "initGoogleAccountState() accounts.length:" + accounts.length);			
			if (accounts.length > 1) {
				mAccountSummary.setVisibility(View.VISIBLE);
				mAccountSummary.setText(R.string.change_account);
				mAccount_State = ACCOUNT_STATE_GET;
				mAccountTitle.setText(MemoConfig.mAccountId);
			} else if (accounts.length == 1) {
				mAccountSummary.setText("");
				mAccountSummary.setVisibility(View.GONE);
				mAccount_State = ACCOUNT_STATE_GET;
				if (MemoConfig.mAccountId.equals(accounts[0].name)) {
				} else {
					AccountManager manager = AccountManager.get(this);
					MemoConfig.mAccountId = accounts[0].name;
					gotAccount(manager, accounts[0]);
					gotAccount(false);
				}
				mAccountTitle.setText(MemoConfig.mAccountId);
			} else {
				mAccount_State = ACCOUNT_STATE_ADD;
				mAccountTitle.setText(R.string.add_account);
				mAccountSummary.setText("");
				mAccountSummary.setVisibility(View.GONE);
			}
		} else if (checkHaveAccount() && init) {
			Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
			if (accounts.length == 1) {
				gotAccount(false);
				mAccountSummary.setText("");
				mAccountSummary.setVisibility(View.GONE);
				mAccount_State = ACCOUNT_STATE_GET;
				mAccountTitle.setText(MemoConfig.mAccountId);
				mNotShow = true;
			} else {
				mAccount_State = ACCOUNT_STATE_NONE;
				mAccountTitle.setText(R.string.get_account);
				mAccountSummary.setText("");
				mAccountSummary.setVisibility(View.GONE);
			}
		} else if (init) {
			mAccount_State = ACCOUNT_STATE_ADD;
			mAccountTitle.setText(R.string.add_account);
			mAccountSummary.setText("");
			mAccountSummary.setVisibility(View.GONE);
		}
		
		Log.e(TAG, "initGoogleAccountState() " + MemoConfig.mLastSyncTime);

		// mLastSyncTime is read as epoch milliseconds through a gdata DateTime; 0 means no sync
		// since the last token change, so only the plain label is shown.
		if (MemoConfig.mLastSyncTime > 0) {
			DateTime date = new DateTime(MemoConfig.mLastSyncTime);
			String noti = getText(R.string.process_sync_start) + "\n" + Utils.getDateString(this, date.getValue(), false);
			mBackupSummary.setText(noti);
		} else {
			mBackupSummary.setText(R.string.process_sync_start);
		}
	}

	/**
	 * Needs a stored account id that matches a device Google account; if none matches, the method
	 * returns without any feedback. The token work runs on a plain thread because getResult
	 * blocks.
	 */
	private void updateAuthTokenAndSyncRun() {		
		if (checkHaveAccount()) {
			Account account = null;
			AccountManager manager = AccountManager.get(this);
			Account[] accounts = manager.getAccountsByType("com.google");
			for (Account candidate : accounts) {
				if (candidate.name.compareTo(MemoConfig.mAccountId) == 0) {
					account = candidate;
					break;
				}
			}
			final AccountManager fmanager = manager;
			final Account faccount = account;
			if (account == null)
				return;

			new Thread() {
				@Override
				public void run() {
					try {
						// The stored token may have expired, so it is handed back first and the
						// authenticator issues a new one instead of returning it from its cache.
						fmanager.invalidateAuthToken(faccount.type, MemoConfig.mAuthToken);
						// getResult blocks until the authenticator answers, so it must stay off
						// the UI thread; any exception lands in the catch below and shows the
						// account error toast.
						final AccountManagerFuture<Bundle> result = fmanager.getAuthToken(faccount, GoogleDriveSyncProc.AUTH_TOKEN_TYPE, true, null, null);
						final Bundle bundle = result.getResult();
						runOnUiThread(new Runnable() {
							public void run() {
								// A missing or empty token keeps the old one, and the sync starts
								// either way; the GoogleDriveSyncProc is created once and reused
								// by later runs.
								if(bundle != null && bundle.containsKey("authtoken")) {
									String authToken = bundle.getString("authtoken");
									if (authToken != null && authToken.length() > 0) {
										if (authToken.compareTo(MemoConfig.mAuthToken) != 0)
											MemoConfig.mAuthToken = authToken;
									}
								}
								if (mSync == null)
									mSync = new GoogleDriveSyncProc();
								popupRunSync();
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(getApplicationContext(), R.string.google_account_error, Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			}.start();
		}
	}

	private boolean checkHaveAccount() {
		Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
		Log.e(TAG, "checkHaveAccount() accounts:" + accounts.length);		
		return accounts.length > 0;
	}

	/**
	 * Fetches a token on a worker thread and hands it to saveAuthToken on the UI thread; failures
	 * are only printed, so the row keeps its previous state.
	 */
	void gotAccount(final AccountManager manager, final Account account) {
		new Thread() {
			@Override
			public void run() {
				try {
					final AccountManagerFuture<Bundle> result = manager.getAuthToken(account, GoogleDriveSyncProc.AUTH_TOKEN_TYPE, true, null, null);

					final Bundle bundle = result.getResult();
					runOnUiThread(new Runnable() {
						public void run() {
							try {
								// Passing true for notifyAuthFailure makes the system post a
								// notification when the user must grant access, and the bundle
								// then has no token, so nothing is saved.
								if (bundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
									String newAuthToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
									saveAuthToken(newAuthToken);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * A different token resets mLastSyncTime to 0, so the backup row loses its date. The config is
	 * saved on every call, even for an unchanged token, and the rows are refreshed with init
	 * false.
	 */
	private void saveAuthToken(String newAuthToken) {
		if (newAuthToken.equals(MemoConfig.mAuthToken) == false) {
			if (MemoConfig.mAuthToken.length() > 0) {
			}
			MemoConfig.mLastSyncTime = 0L;
			MemoConfig.mAuthToken = newAuthToken;
		}
		Log.e(TAG, "saveAuthToken()");			
		Utils.saveBackupConfig(this);
		if (mNotShow == false)
			Toast.makeText(this, R.string.saved, Toast.LENGTH_SHORT).show();
		mNotShow = false;
		initGoogleAccountState(false);
	}

	private void gotAccount(boolean tokenExpired) {
		// Callers reach this with at least one Google account. With several, a chooser lists their
		// names in mAccounts order; with one, that account is taken directly.
		mAccounts = AccountManager.get(this).getAccountsByType("com.google");
		if (mAccounts.length > 1) {
			CharSequence[] items = new CharSequence[mAccounts.length];
			for (int i = 0; i < mAccounts.length; i++) {
				items[i] = mAccounts[i].name;

			}
			mAccountDialog = new AlertDialog.Builder(this).setTitle(R.string.get_account).setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					gotAccount(whichButton);
				}
			}).create();
			// Clearing the field on dismiss lets onPause and onDestroy skip a dialog that is
			// already gone.
			mAccountDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					mAccountDialog = null;
				}
			});
			mAccountDialog.show();
		} else {
			AccountManager manager = AccountManager.get(this);
			MemoConfig.mAccountId = mAccounts[0].name;
			gotAccount(manager, mAccounts[0]);
		}
	}

	/**
	 * whichButton is the row index in the chooser, which matches mAccounts because the items were
	 * built from it in the same order.
	 */
	private void gotAccount(int whichButton) {
		AccountManager manager = AccountManager.get(this);
		MemoConfig.mAccountId = mAccounts[whichButton].name;
	Log.e(TAG, "gotAccount() " + MemoConfig.mAccountId);			
		gotAccount(manager, mAccounts[whichButton]);
	}

	private void popupRunSync() {
		// Only one progress dialog exists at a time, so a call while one is showing does nothing.
		// The sync starts from onShow, so the spinner is visible before any work begins.
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setTitle(R.string.backup);
			mProgressDialog.setMessage((getResources().getString(R.string.process_sync)));
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					mSync.setStopSync();
					Toast.makeText(getApplicationContext(), R.string.sync_stop, Toast.LENGTH_SHORT).show();
				}
			});
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {

					new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... args) {
							// runSync runs on the AsyncTask background thread; an exception marks
							// the run failed and dismisses the dialog, whose listener shows the
							// failure toast.
							try {
								runSync();
							} catch (Exception e) {
								e.printStackTrace();
								mInActiveSync = SYNC_FAILED;
								if (mProgressDialog != null)
									mProgressDialog.dismiss();
							}
							return null;
						}
					}.execute();
				}
			});
			mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface arg0, int currentKey, KeyEvent arg2) {
					boolean handled = false;
					// Back is consumed and turned into a stop request, so it cannot close the
					// dialog directly.
					if ((currentKey == KeyEvent.KEYCODE_BACK)) {
						MemoSettings.this.mSync.setStopSync();
						handled = true;
					}
					return handled;
				}
			});

			mProgressDialog.show();
			// Attached after show(), this listener reads the state the callbacks left:
			// SYNC_COMPLETE refreshes the rows so a changed mLastSyncTime appears in the backup
			// summary, and any state is then reset to SYNC_NONE for the next run.
			mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface arg0) {
					mProgressDialog = null;
					Log.e(TAG, "onDismiss() mInActiveSync:" + mInActiveSync);					
					if (mInActiveSync == SYNC_COMPLETE) {
						initGoogleAccountState(false);
						Toast.makeText(getApplicationContext(), R.string.sync_complete, Toast.LENGTH_SHORT).show();
					} else if (mInActiveSync == SYNC_FAILED) {						
						Toast.makeText(getApplicationContext(), R.string.sync_fail, Toast.LENGTH_SHORT).show();
					}
					else if (mInActiveSync == SYNC_STOPED) {						
						Toast.makeText(getApplicationContext(), R.string.sync_stop, Toast.LENGTH_SHORT).show();
					}
					
					mInActiveSync = SYNC_NONE;
				}
			});
		}
	}

	private void runSync() {
		// STARTED is set before the work so that onPause can request a stop. This activity is
		// passed to process in both roles, then authenticatedClientLogin is called.
		mInActiveSync = SYNC_STARTED;
		mSync.process(this, this);
		mSync.authenticatedClientLogin();

	}

	@Override
	public void OnMemoSyncFinish(boolean complete) {
		Log.e(TAG, "OnMemoSyncFinish() complete:" + complete);	
		// complete true saves the config and marks COMPLETE, false marks STOPED; dismissing the
		// dialog then triggers the matching toast.
		if (complete) {
			Utils.saveBackupConfig(MemoSettings.this);
			mInActiveSync = SYNC_COMPLETE;
		} else {
			mInActiveSync = SYNC_STOPED;
		}

		if (mProgressDialog != null)
			mProgressDialog.dismiss();
	}

	@Override
	public void OnMemoSyncFail() {

		// Marks the run failed and closes the dialog; the dismiss listener shows the failure toast
		// and resets the state.
		mInActiveSync = SYNC_FAILED;
		if (mProgressDialog != null)
			mProgressDialog.dismiss();

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		Log.e(TAG, "onClick() id:" + id);	
		// Taps are matched by view id against the two rows.
		if (mAccountLayout.getId() == id) {					
			Log.e(TAG, "onClick() mAccount_State:" + mAccount_State);	
			switch (mAccount_State) {
			case ACCOUNT_STATE_ADD: {
				AccountManager.get(this).addAccount("com.google", null, null, null, this, mCallback, null);
			}
				break;
			case ACCOUNT_STATE_NONE:
			case ACCOUNT_STATE_GET: {
				Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
				if (accounts.length > 1)
					gotAccount(false);
			}
				break;
			}
		} else if (mBackupLayout.getId() == id) {
			// A backup needs at least one stored memo and a linked account; with memos but no
			// token or account id, the tap does nothing.
			int count = DataBaseUtil.getItemCount(this);
			if (count > 0) {
					if (MemoConfig.mAuthToken.length() > 0 && MemoConfig.mAccountId.length() > 0) {
						updateAuthTokenAndSyncRun();
					}
			} else {
				Toast.makeText(this, R.string.empty, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Receives the add-account result on the main thread, since no handler is given, so it may
	 * call saveAuthToken and touch views directly; a bundle without a token leaves the row to the
	 * next initGoogleAccountState.
	 */
	private AccountManagerCallback<Bundle> mCallback = new AccountManagerCallback<Bundle>() {

		public void run(AccountManagerFuture<Bundle> future) {

			try {
				Bundle bundle = future.getResult();
				for (String key : bundle.keySet()) {
					if (DEBUG) {
						Object value = bundle.get(key);
					}
				}
				if (bundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
					String newAuthToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
					saveAuthToken(newAuthToken);
				}
				if (Log.isLoggable("testtest", Log.VERBOSE)) {
					Log.v("testtest", "account added: " + bundle.getString(AccountManager.KEY_ACCOUNT_NAME));
				}
				Log.e(TAG, "account added");				
			} catch (OperationCanceledException e) {
				Log.e(TAG, "AccountManagerCallback/run - OperationCanceledException");
				Toast.makeText(getApplicationContext(), R.string.google_account_error, Toast.LENGTH_SHORT).show();
			} catch (IOException e) {
				Log.e(TAG, "AccountManagerCallback/run - IOException");
				Toast.makeText(getApplicationContext(), R.string.google_account_error, Toast.LENGTH_SHORT).show();
			} catch (AuthenticatorException e) {
				Log.e(TAG, "AccountManagerCallback/run - AuthenticatorException");
				Toast.makeText(getApplicationContext(), R.string.google_account_error, Toast.LENGTH_SHORT).show();
			}
		}

	};

}
