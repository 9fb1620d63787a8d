/*
 * Lists saved memos and voice recordings in a MemoListFragment, and runs every action on them from
 * the action bar, the bottom buttons and the fragment's click callbacks. On a click or long click
 * the activity reads the chosen id from the fragment into mNoteIndex and looks up the item's type
 * and path through DataBaseUtil. It then opens a viewer, player, editor or option dialog for that
 * item. Search text from the action bar SearchView is kept in mSearch, handed to the fragment with
 * setSearch and applied by listAdapterRefresh; onSearchClose collapses the view, and its collapse
 * listener clears the filter. Launched screens report back by request code to onActivityResult,
 * which resets the sort order where needed and refreshes the list and menu.
 */
package com.almero.app.memo;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SearchRecentSuggestionsProvider;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.SearchRecentSuggestions;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.Toast;

import com.almero.app.memo.adapter.MemoPopupAdapter;
import com.almero.app.memo.adapter.MemoSharedListAdapter;
import com.almero.app.memo.common.Utils;
import com.almero.app.memo.customview.MaxLengthFilter;
import com.almero.app.memo.data.AttachItemInfo;
import com.almero.app.memo.data.MemoItemData;
import com.almero.app.memo.fragment.MemoListFragment;
import com.almero.app.memo.provider.DataBaseUtil;
import com.almero.app.memo.provider.SuggestionProvider;
import com.almero.app.memo.recorder.RecorderView;
import com.almero.app.memo.recorder.VoicePlayView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Receives list callbacks from MemoListFragment and query events from the action bar SearchView.
 */
public class MemoList extends Activity implements SearchView.OnQueryTextListener,
			MemoListFragment.Callback, SearchView.OnSuggestionListener{

	/**
	 * DEBUG gates only the log call in initFragment; every other log call runs regardless.
	 */
	private static final boolean DEBUG = true;
	private static final String TAG = "MemoList";
	/**
	 * Bundle key for mNoteIndex, the only value saved across recreation; search text and sort
	 * order are not saved.
	 */
	private static final String BUNDLE_KEY_MEMO_ID = "MemoList.MemoId";
	private boolean mRunning;
	/**
	 * True only for an instance recreated from saved state, so the first onResume after that
	 * closes any search once and then clears the flag.
	 */
	private boolean mOnCreate = false;

	private FrameLayout mListView;	    
	private MemoListFragment mMemoList;
	/**
	 * Current sort order, used as the checked row of the R.array.sort_type dialog and passed to
	 * the fragment with setViewType; onCreate starts it at 0.
	 */
	private int mViewType;
	/**
	 * Choice staged while the sort dialog is open; it reaches mViewType only when OK is pressed,
	 * so Cancel leaves the order unchanged.
	 */
	private int mSelectViewType;

	private ActionBar mActionBar;
    private MenuItem mSearchMenu;
    private SearchView mSearchView;
    
    private Menu mMenu;
    /**
     * False while onCreateOptionsMenu builds the search view; LengthInputFilter skips its
     * bookkeeping until this turns true at the end of that method.
     */
    private boolean mIsInitialized = false;
    /**
     * Active search text, or null when no filter is applied; onResume writes it back into the
     * SearchView.
     */
    private String mSearch;

    /**
     * Database id of the memo last picked in the list, set from MemoListFragment.getMemoId by the
     * click callbacks and read by the delete, rename and edit actions.
     */
    private int mNoteIndex;
    
    private Dialog mSortDialog;
    private Dialog mDeleteDialog;
    private Dialog mLongDialog;
    private Dialog mSharePopup;    
    private ProgressDialog mProgressDialog;
    
    /**
     * Text field of the rename dialog; set to null on dismiss so a delayed keyboard message finds
     * nothing to act on.
     */
    private EditText mInputNameView;
  
    private Button mBtnCreateMemo;
    private ImageButton mBtnAddimage;
    private ImageButton mBtnAddmap;
    private ImageButton mBtnAddvoice;

	private Handler mHandler;
	/**
	 * What code of the delayed message that raises the soft keyboard over mInputNameView.
	 */
	public static final int HANDLE_EVENT_IMESHOW = 0x01;
	
	/**
	 * Inner text field of mSearchView, found by traverseView; its text becomes mSearch and it
	 * carries the 100-character LengthInputFilter.
	 */
	private android.widget.SearchView.SearchAutoComplete mQueryTextView;
	
	private MemoItemData mMemoItemData;
	private List<AttachItemInfo> mAttachItemList;
	/**
	 * Folder of the memo being shared; onShareClicked sets it before getUriFromItem joins
	 * attachment names onto it.
	 */
	private String mMemoItemDir = "";
	/**
	 * One toast reused by Utils.callToast for the rename messages.
	 */
	private Toast mToast;
    
	@Override
	// ----------------------------------------------------------------------------------
	// Activity callback
	// --------------------------------------------------------------------------------
	protected void onDestroy() {		
		Log.e(TAG, "onDestroy()");
		if(mRunning){
			mRunning = false;
		}
		
		// Dialogs still open are dismissed so their windows are not left attached after the
		// activity goes away.
		if(mSortDialog != null) mSortDialog.dismiss();
		if(mLongDialog != null) mLongDialog.dismiss();	
		if(mDeleteDialog != null) mDeleteDialog.dismiss();
		if(mSharePopup != null)    mSharePopup.dismiss();
		if(mProgressDialog != null)mProgressDialog.dismiss();
		
		if(mHandler!= null) {
			// A keyboard request posted by the rename dialog may still be queued for up to 200 ms;
			// removing it keeps the handler from running after destroy.
			mHandler.removeMessages(HANDLE_EVENT_IMESHOW);
			mHandler = null;
		}
		if(mSearchView != null){
			mSearchView = null;
		}
		
		mMemoList = null;
		super.onDestroy();
		
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		Log.d(TAG, "onWindowFocusChanged() hasFocus:"+hasFocus);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		
		Log.e(TAG, "onCreate()");
		// Zero animation resources turn off the enter transition for this screen.
		overridePendingTransition(0, 0);
		// DEFAULT_KEYS_DISABLE stops unhandled key presses on the list from starting anything;
		// onKeyDown also swallows delete.
		setDefaultKeyMode(DEFAULT_KEYS_DISABLE);
		setContentView(R.layout.memo_main);
		mActionBar = getActionBar();
		mActionBar.setIcon(null);
		mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		
		// Only a recreated instance restores mNoteIndex and sets mOnCreate.
		if(savedInstanceState != null) {
			mOnCreate = true;
			restoreInstanceState(savedInstanceState);
			Log.e(TAG, "onCreate() restoreInstanceState mSearch: " +mSearch);
		}
		
		// The handler, fragment and buttons are set up in this order; mMemoList must be assigned
		// before any button or menu action refreshes the list.
		initHandler();
		initFragment();
		initEditView();
		
		mViewType = 0;
		if(mMemoItemData != null) {
			mMemoItemData.clearAll();
			mMemoItemData = null;
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the selected memo id is saved, so mSearch starts as null and mViewType starts at 0
		// after recreation.
		outState.putInt(BUNDLE_KEY_MEMO_ID, mNoteIndex);

	}
	
	private void restoreInstanceState(Bundle savedInstanceState){
		mNoteIndex = savedInstanceState.getInt(BUNDLE_KEY_MEMO_ID);
		Log.e(TAG, "restoreInstanceState() , mNoteIndex:" + mNoteIndex);
	}
	
	private void initHandler(){
		// Created on the UI thread in onCreate, so it runs on the main looper; it acts only on
		// HANDLE_EVENT_IMESHOW, and only while the rename field still exists.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case HANDLE_EVENT_IMESHOW:
						if (mInputNameView != null) {
							InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
							inputManager.showSoftInput(mInputNameView, InputMethodManager.SHOW_IMPLICIT);
						}
						break;
				}
			}
		};
		
	}
	
	@Override
	public void onResume(){
	    super.onResume();
	    Log.e(TAG, "onResume() mOnCreate:" +mOnCreate+", mSearch:" +mSearch);
	    
	    // After recreation any search is closed once. Otherwise an earlier query is shown again
	    // without being submitted, and the SearchView is made non-focusable.
	    if(mOnCreate){
	    	mOnCreate = false;
	    	onSearchClose();
	    } else if(mSearch != null && mSearchView != null) {
	    	if(mSearch.length() > 0){
	    		mSearchView.setQuery(mSearch, false);
	    	}
	    	mSearchView.setFocusable(false);
	    }
	    
	}
	
	@Override
	public void onPause(){
	    Log.e(TAG, "onPause()");
	    
	    // If the share chooser is open, pausing closes both the search and the chooser, so neither
	    // is still shown on return.
	    if(mSharePopup != null) {
	    	onSearchClose();
	    	mSharePopup.dismiss();
	    }
	    
	    super.onPause();
	}
	
	private void initEditView(){
	    mBtnCreateMemo = (Button)findViewById(R.id.btn_create_memo);
	    // The create, image and map buttons open MemoEdit with request codes 0, 2 and 3; the voice
	    // button goes to the recorder instead.
	    mBtnCreateMemo.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View view) {
	    		gotoCreate(0);
	    	}
	    });
	    
	    mBtnAddimage  = (ImageButton)findViewById(R.id.btn_add_image);
	    mBtnAddimage.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View view) {
	    		gotoCreate(2);
	    	}
	    });
	    
	    mBtnAddmap	  = (ImageButton)findViewById(R.id.btn_add_map);
	    mBtnAddmap.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View view) {
	    		gotoCreate(3);
	    	}
	    });
	    
	    mBtnAddvoice  = (ImageButton)findViewById(R.id.btn_add_voice);
	    mBtnAddvoice.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View view) {
	    		gotoRecord();
	    	}
	    });
	}
	
	private void changeListLayout() {		
		// The list container is looked up once and then cached.
		if(mListView == null) {
			mListView = (FrameLayout)findViewById(R.id.memo_list);
		}
	}
	
	private void initFragment(){
		if(DEBUG) Log.e(TAG, "initFragment() mNoteIndex:" +mNoteIndex);
		changeListLayout();
		
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		// After recreation the FragmentManager restores the fragment into R.id.memo_list and it is
		// reused; a new one is added only when none is found.
		mMemoList = (MemoListFragment) getFragmentManager().findFragmentById(R.id.memo_list);
		if (mMemoList == null) {
			mMemoList = new MemoListFragment();
			ft.replace(R.id.memo_list, mMemoList);
		    ft.commit();
		}
		// The callback is set on every call, including for a restored fragment, so list clicks
		// reach this instance.
		mMemoList.setCallBack(this);
		mMemoList.listAdapterRefresh();
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.memo_list_actions, menu);
        // Cleared before the search setup so the length filter treats any call made during setup
        // as not yet initialized.
        mIsInitialized = false;
        
        mMenu = menu;
        // updateActionBar runs before mSearchView is assigned, so its updateMenu call touches only
        // menu item visibility.
        updateActionBar();
            
        mSearchMenu = menu.findItem(R.id.action_search);
        mSearchView = (SearchView) mSearchMenu.getActionView();
        
        if(mSearchView != null){
        	Log.e(TAG, "onCreateOptionsMenu mSearchView != null");
        	
        	// The maximum width is the full screen width in pixels so the expanded field can fill
        	// the bar; onConfigurationChanged repeats this after rotation.
        	final DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();
    		int screenWidth = metrics.widthPixels;

        	mSearchView.setMaxWidth(screenWidth);
            mSearchView.setIconifiedByDefault(true);
            mSearchView.setOnQueryTextListener(this);
            mSearchView.setSubmitButtonEnabled(false);            
            mSearchView.setQueryHint(getResources().getString(R.string.search_hint));
            mSearchMenu.setOnActionExpandListener(actionExpandListener);
            
            // Closes the search when focus changes after the SearchView has been detached from its
            // parent.
            mSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					Log.e(TAG, "onCreateOptionsMenu: onFocusChange hasFocus: " + hasFocus);
					if (mSearchView != null
					        && mSearchView.getParent() == null) {
						onSearchClose();
					}
				}
			});

            SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
            if(searchManager != null){
            	// Searchable metadata for this activity lets the view query the recent-suggestions
            	// provider.
            	SearchableInfo searchableInfo = searchManager.getSearchableInfo(getComponentName());
            	mSearchView.setSearchableInfo(searchableInfo);
            }
            
            mSearchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
				
				@Override
				public boolean onSuggestionSelect(int position) {
					// Returning true marks the selection as handled, so keyboard navigation
					// through suggestions does not rewrite the query text.
					return true;
				}
				
				@Override
				public boolean onSuggestionClick(int position) {
					// Moves the suggestions cursor to the tapped row and copies its first text
					// column into the field without submitting; the resulting onQueryTextChange
					// then filters the list. Returning true skips SearchView's own suggestion
					// handling.
					CursorAdapter adapter = mSearchView.getSuggestionsAdapter();
					if(adapter != null){
						Cursor cursor = adapter.getCursor();
						cursor.moveToPosition(position);
						
						int index = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);
						String query = cursor.getString(index);
						mSearchView.setQuery(query, false);
						Log.e(TAG, "onSuggestionClick() query" +query);
					}
					return true;
				}
			});
        	
        }
        
        // Locate the search text field to limit its input length
        traverseView(mSearchView, 0);
        // Caps the field at 100 characters; onQueryTextChange also trims longer text down to 100.
        mQueryTextView.setFilters(new InputFilter[]{new LengthInputFilter(100)});
        
        // Set last so LengthInputFilter starts its checks only once the filter is attached.
        mIsInitialized = true;
        return true;
    }
    
    private void updateActionBar(){	    
    	// Resets the bar to the plain app title with no custom view, then syncs item visibility.
    	mActionBar.setCustomView(null);
    	mActionBar.setDisplayShowCustomEnabled(false);
    	mActionBar.setDisplayShowTitleEnabled(true);
    	setTitle(R.string.app_name);
    	
    	updateMenu();
    }
    
    private void updateMenu(){
    	Log.e(TAG,"updateMenu()");
    	
    	int count = 0 ;
    	
    	if(mMenu != null){
    		if(mMemoList != null){
            	count = mMemoList.getItemCount();
            }
    		Log.e(TAG,"updateMenu() count:" +count);
    		
    		// Search and delete are hidden when the fragment reports zero items and shown
    		// otherwise; sort and backup always stay visible.
    		if(count > 0){
    			mMenu.findItem(R.id.action_search).setVisible(true);
    			mMenu.findItem(R.id.action_delete).setVisible(true);

    		} else {
    			mMenu.findItem(R.id.action_search).setVisible(false);
    			mMenu.findItem(R.id.action_delete).setVisible(false);
    		}
    		mMenu.findItem(R.id.action_sort).setVisible(true);
    		mMenu.findItem(R.id.action_backup).setVisible(true);    			

    	}
    }
	
	private final MenuItem.OnActionExpandListener actionExpandListener = new MenuItem.OnActionExpandListener() {
		@Override
		public boolean onMenuItemActionCollapse(MenuItem item) {	
			Log.e(TAG, "onMenuItemActionCollapse() mSearch:" +mSearch+ ", mNoteIndex:" +mNoteIndex);
    		// Collapsing clears both the activity's search and the fragment's search before the
    		// refresh, so the full list comes back.
    		mSearch = null;
    		mMemoList.setSearch(null);	
    		mMemoList.listAdapterRefresh();
    		
    		updateActionBar();
    		
			return true; // Return true to collapse action view
		}

		@Override
		public boolean onMenuItemActionExpand(MenuItem item) {
			Log.e(TAG, "onMenuItemActionExpand()");
			return true; // Return true to expand action view
		}
	};
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	Log.e(TAG, "onOptionsItemSelected() ItemId:" +item.getItemId());
    	
        boolean result = true;
        // Every handled item first closes the search, so the next screen or dialog starts from the
        // unfiltered list; unknown ids go to default handling.
        switch (item.getItemId()) {
        	case android.R.id.home:
        		onSearchClose();
        		break;
            case R.id.action_delete:{
            	onSearchClose();
            	gotoDeleteMode();
            	break;
            }
            case R.id.action_sort:{
            	onSearchClose();
            	gotoSortMode();
            	break;
            }
            case R.id.action_share:{
	        	onSearchClose();
	        	onShareClicked();
        		break;
            }
            case R.id.action_backup:{
            	onSearchClose();
            	gotoSettings();
            	break;
            }
            default:
                result = super.onOptionsItemSelected(item);
        }
        
        return result;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
    	super.onPrepareOptionsMenu(menu);
    	Log.e(TAG, "onPrepareOptionsMenu()");
    	// Runs each time the menu is prepared, so item visibility tracks the current item count.
    	updateMenu();
		return true;
    }
	    
	private void gotoCreate(int requestCode){
		// Any active search is cleared and the list refreshed before leaving, so the list is
		// unfiltered when the editor returns.
		if(mSearch != null || mSearchMenu.isActionViewExpanded()){
			onSearchClose();
			if(mSearchView != null){
        	    mSearchView.setQuery("", false);
			    mSearchView.clearFocus();
			}
			mSearch = null;
		    mMemoList.setSearch(null);
			mMemoList.listAdapterRefresh();
		}
		
		Log.e(TAG, "gotoCreate() mNoteIndex:" +mNoteIndex);
		
		Intent intent = new Intent(this, MemoEdit.class);
		// The request code also goes to MemoEdit as the REQUEST_CODE extra and comes back to
		// onActivityResult.
		intent.putExtra("REQUEST_CODE", requestCode);
		startActivityForResult(intent, requestCode);
	}
	
	private void gotoSettings(){
		Intent intent = new Intent(this, MemoSettings.class);
		startActivity(intent);
	}
	
	private void gotoSortMode(){
		Log.d(TAG, "gotoSortMode() mViewType:" +mViewType);
		
		// The query is emptied here; onOptionsItemSelected has already collapsed the search view.
		mSearch = null;
		if(mSearchView != null){
		    mSearchView.setQuery("", false);
		    mSearchView.clearFocus();
		}
		
		showSortDialog();
	}
	
	private void gotoDeleteMode(){
		Intent intent = new Intent(this, MemoDeleteList.class);
		// Request code 8 makes onActivityResult reset the order to 0 and refresh, whatever result
		// the delete screen returns.
		startActivityForResult(intent, 8);
	}

	public void onSort(int type){
		Log.e(TAG, "onSort() mViewType:" +mViewType+ ", type:" +type);
		// Refreshes only when the order actually changes; picking the current order again does
		// nothing.
		if(mViewType != type){
			mMemoList.setViewType(type);
	    	mMemoList.listAdapterRefresh();
	    	
	    	mViewType = type;
		}
  	}

	private void showSortDialog(){
		mSelectViewType = mViewType;
		// The dialog opens with the current order checked, and tapping a row only updates
		// mSelectViewType.
		mSortDialog = new AlertDialog.Builder(this)
		.setTitle(R.string.listsort)
		.setSingleChoiceItems(R.array.sort_type,
				mViewType,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						mSelectViewType = whichButton;
					}
				})
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			onSort(mSelectViewType);
		    mViewType = mSelectViewType;
		}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {

		}
		})
		.create();	    
		mSortDialog.show();
		// The dismiss listener drops the reference, so onDestroy only dismisses a sort dialog that
		// is still around.
		mSortDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {	 			
			@Override
			public void onDismiss(DialogInterface dialog) {
				mSortDialog = null;				
			}
		});
	}
	
    @Override
	public boolean onQueryTextChange(String newText) {
    	Log.d(TAG, "onQueryTextChange() arg0:"+newText+", arg0.length():" +newText.length());

    	// A stored search that no longer matches the field is dropped before the new text is read.
    	if(mSearch != null && !mSearch.equals(newText)) mSearch = null;

    	// Text over 100 characters is cut to its first 100; setQuery then calls this method again
    	// with the shorter text.
    	if (newText.length() > 100){
    	    mSearchView.setQuery(newText.substring(0, 100), false);
    	}

    	// Every change is stored as a recent query in SuggestionProvider's table, not only a
    	// submit, so partial words also show up as suggestions.
    	SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getBaseContext(), SuggestionProvider.AUTHORITY, SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
    	suggestions.saveRecentQuery(mQueryTextView.getText().toString(), null);
	
    	// The filter is read from the field rather than from newText, so after a trim the
    	// shortened text is used.
    	mSearch = mQueryTextView.getText().toString();
    	mMemoList.setSearch(mSearch);	
    	mMemoList.listAdapterRefresh();

    	updateActionBar();
    	
		// Returning false leaves SearchView's default handling of suggestions in place.
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
    	Log.e(TAG, "onQueryTextSubmit() query:"+query);
    	
		SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this, SuggestionProvider.AUTHORITY, SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
		// The submitted query is recorded and applied, and focus is cleared to close the keyboard.
		// Returning true marks the submit as handled, so SearchView launches no search intent.
		suggestions.saveRecentQuery(query, null);
		
		mSearch = query;
		mMemoList.setSearch(mSearch);	
		mMemoList.listAdapterRefresh();
		
		updateActionBar();
		
		mSearchView.clearFocus();
		
		return true;
	}

	@Override
	public void OnMemoListFragmentItemClickCallBack(int index) {	
		Log.e(TAG, "OnNotepadFolderListFragmentItemClickCallBack() index:" +index);
		// The index argument only reaches the log; the id comes from the fragment's current
		// selection.
		mNoteIndex = mMemoList.getMemoId();
		Log.d(TAG, "OnNotepadFolderListFragmentItemClickCallBack() mNoteIndex:" +mNoteIndex);
		int type = DataBaseUtil.getItemTypeById(this, mNoteIndex);
		String itemPath = DataBaseUtil.getItemPathById(getBaseContext(), mNoteIndex);

		// Type 0 opens the memo viewer for its path; any other type is played as a recording.
		if(type == 0){
			callView(itemPath);
		} else {
			playRecord(itemPath);
		}
		
		updateMenu();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.e(TAG, "onKeyDown keyCode:" +keyCode);
		switch (keyCode) {
			case KeyEvent.KEYCODE_MENU:
				Log.d(TAG, "onKeyDown():KEYCODE_MENU~");
				break;
			case KeyEvent.KEYCODE_BACK:
				Log.d(TAG, "onKeyDown() KEYCODE_BACK~");
				// Back closes any search and then still goes on to default handling.
				onSearchClose();
				break;
			case KeyEvent.KEYCODE_DEL:
				Log.d(TAG, "onKeyDown():KEYCODE_DEL");
				
				// Delete presses are consumed and never reach default handling.
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void showLongClickPopup(int type){	
		// A second long click is ignored while the option dialog is showing.
		if(mLongDialog != null && mLongDialog.isShowing()){
			return;
		} 
		
		// Type 1 items get the voice menu (rename, delete, ringtone, share as audio); all other
		// types get the memo menu (delete, share, edit). Every row is enabled.
		if(1 == type){
			String [] mMenuList = getResources().getStringArray(R.array.voicelongclick);
			CharSequence[] mItems = new CharSequence[mMenuList.length]; 
			boolean[] mSets = new boolean[mMenuList.length];
			for(int i= 0; i<mMenuList.length;i++){
				mSets[i] = true;
				// subSequence over the full length gives each label as a CharSequence for the
				// adapter.
				mItems[i] = mMenuList[i].subSequence(0, mMenuList[i].length());
			}
			
    		MemoPopupAdapter adapter = new MemoPopupAdapter(this, mItems, mSets);

    		mLongDialog = new AlertDialog.Builder(this)
		    .setTitle(R.string.option)
		    .setAdapter(adapter, new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int which) {
                    switch(which){
                        case 0:
                            callRenamePopup();
                            break;
                            
                        case 1:
                            onSearchClose();
                            deleteNoteById();
                            break;
                            
                        case 2:
                            setAsRingtone();
                            break;
                            
                        case 3:
                            onShareRecording();
                            break;
                    }
		    	}
		    })
    		.create();
    		
    		mLongDialog.show();
    		mLongDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {	 			
    			@Override
    			public void onDismiss(DialogInterface dialog) {
    				mLongDialog = null;				
    			}
    		});
		} else {
			String [] mMenuList = getResources().getStringArray(R.array.memolongclick);
			CharSequence[] mItems = new CharSequence[mMenuList.length]; 
			boolean[] mSets = new boolean[mMenuList.length];
			for(int i= 0; i<mMenuList.length;i++){
				mSets[i] = true;
				mItems[i] = mMenuList[i].subSequence(0, mMenuList[i].length());
			}
			
			MemoPopupAdapter adapter = new MemoPopupAdapter(this, mItems, mSets);

			mLongDialog = new AlertDialog.Builder(this)
			.setTitle(R.string.option)
			.setAdapter(adapter, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch(which){
					    case 0:
					        onSearchClose();
							deleteNoteById();
					        break;
					        
					    case 1:
					        onShareClicked();
					        break;
					        
					    case 2:
					    	// The edit path is looked up again from mNoteIndex at the moment of
					    	// the tap.
					    	String itemPath = DataBaseUtil.getItemPathById(getBaseContext(), mNoteIndex);
					        callEdit(itemPath);
					        break;
					}
				}
				
				
			})
			.create();
				
			mLongDialog.show();
			mLongDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {	 			
				@Override
				public void onDismiss(DialogInterface dialog) {
					mLongDialog = null;				
				}
			});
		}
	}
	
	private Uri getUriFromItem(AttachItemInfo itemInfo) {
		String itemName = itemInfo.mItemName;
		// Relies on mMemoItemDir being set by onShareClicked; for example, folder /x/memo1 and
		// name a.jpg give a file URI for /x/memo1/a.jpg.
		String itemPath = mMemoItemDir + "/" + itemName;
		File file = new File(itemPath);
		Uri uri = Uri.fromFile(file);
		
		return uri;
	}
	
	private void onShareClicked(){
		// Builds one multi-share intent: the title first, then text from attachment types 1 and 2,
		// with types 0 and 3 attached as file URIs.
		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		intent.setType("*/*");

        ArrayList<Uri> uris = new ArrayList<Uri>();
        String sendString = "";
        // The memo comes from the fragment's current selection, not from an argument.
        mNoteIndex = mMemoList.getMemoId();
		mMemoItemDir = DataBaseUtil.getItemPathById(getBaseContext(), mNoteIndex);
		mMemoItemData = (MemoItemData) Utils.loadData(this , mMemoItemDir, 1);
		
		// The title is followed by a blank line; for example, title "Shop" and one type 1 text
		// "milk" give "Shop\n\nmilk\n\n".
		if(mMemoItemData.getTitle() != null && mMemoItemData.getTitle().length() > 0) {
			sendString += mMemoItemData.getTitle() + "\n\n";
		}
		
		mAttachItemList = null;
		mAttachItemList = mMemoItemData.getAttachItems();	
		
		if(mAttachItemList != null && mAttachItemList.isEmpty() == false) {
			// Null entries and other attachment types are skipped.
			for (int i = 0; i < mAttachItemList.size(); i++) {
				AttachItemInfo tempInfo = mAttachItemList.get(i);
				if (tempInfo != null) {
					switch (tempInfo.mType) {
					case 0: {
						uris.add(getUriFromItem(tempInfo));
						break;
					}
					
					case 3: {
						uris.add(getUriFromItem(tempInfo));
						break;
					}
					
					case 1:
					case 2: {
						sendString += tempInfo.mTempString + "\n\n";
						break;
					}
					
					default:
						break;
					}
				}
			}
		}
		
		intent.putExtra(Intent.EXTRA_TEXT, sendString);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

        // Sent through startActivity directly, so the system picks the target or asks the user.
        startActivity(intent);
	}
	
    private void onShareRecording(){
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("audio/*");
        mNoteIndex = mMemoList.getMemoId();
        String itemPath = DataBaseUtil.getItemPathById(getBaseContext(), mNoteIndex);
        
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///" + itemPath));
        startActivity(intent);
    }
    
    /**
     * Lists the activities that accept the intent. A single match is started directly, several are
     * shown in a sorted chooser, and with none nothing happens.
     */
    public void onCreateChooseMenu(Intent intent){
    	PackageManager mPm = getPackageManager();
        // A copy is given to the chosen target so setComponent does not change the caller's
        // intent.
        final Intent resolvedIntent = new Intent(intent);
    	final List<ResolveInfo> list = mPm.queryIntentActivities(intent, 0);
        if(list.size() >0){    
        	if(list.size() > 1) {	
        		ResolveInfo.DisplayNameComparator rComparator = new ResolveInfo.DisplayNameComparator(mPm);
        		// Sorted by display label before filtering, so the chooser rows appear in
        		// alphabetical order.
        		Collections.sort(list, rComparator);
        		for(int i=0; i < list.size(); i++) {
        			ResolveInfo info = list.get(i);
        			
        			if(info.activityInfo.packageName.equals("com.facebook.katana")) {
        				// Three package names are removed, this app among them. The i-- keeps the
        				// loop from skipping the entry that moves into the freed slot: removing
        				// index 2 of five moves the old index 3 to 2, and the next pass checks it.
        				list.remove(i--);
        			} else if (info.activityInfo.packageName.equals("com.almero.app.memo")){
        				list.remove(i--);
        			} else if(info.activityInfo.packageName.equals("com.almero.app.smartbeam")) {
        				list.remove(i--);
        			}
        		}
        		
        		CharSequence[] items = new CharSequence[list.size()];
        		Drawable[] itemsDrawble = new Drawable[list.size()];	        				        			
        		
        		for(int i=0 ; i < list.size(); i++) {
        			 ResolveInfo info = list.get(i);
        				 // Labels and icons are built in the same order as list, so a tap on row
        				 // which maps to list.get(which).
        				 items[i] = info.loadLabel(mPm).subSequence(0, info.loadLabel(mPm).length());
        				 Log.e(TAG, "onCreateChooseMenu() items:" +items[i]);
        				 itemsDrawble[i] = info.loadIcon(mPm);        			
        		}
        		
        		MemoSharedListAdapter adapter = new MemoSharedListAdapter(this, items, itemsDrawble);
                mSharePopup = new AlertDialog.Builder(this)
				    .setTitle(R.string.share)
				    .setAdapter(adapter, new DialogInterface.OnClickListener() {
				    	public void onClick(DialogInterface dialog, int which) {
				    			Log.e(TAG, "onClick() which:" +which);
				    			
			        			startResolvedActivity(resolvedIntent, list.get(which));
				    	}
				    })
				    .create();
                
                mSharePopup.show();
                
                mSharePopup.setOnDismissListener(new DialogInterface.OnDismissListener() {	 			
	    			@Override
	    			public void onDismiss(DialogInterface dialog) {
	    				Log.e(TAG, "onCreateChooseMenu() onDismiss");
	    				mSharePopup = null;				
	    			}
	    		});
        	} else {
        		// The package filtering runs only when there are several matches, so a single
        		// match starts here whatever its package.
        		startResolvedActivity(resolvedIntent, list.get(0));
        	}
        }
    }
    
    private void startResolvedActivity(Intent intent, ResolveInfo info) {
    	ActivityInfo ai = info.activityInfo;
    	Log.e(TAG, "startResolvedActivity() packageName:" +ai.applicationInfo.packageName+ ", name:" +ai.name);
    	// An explicit component sends the intent to that one activity.
    	intent.setComponent(new ComponentName(
    			ai.applicationInfo.packageName, ai.name));
    	startActivity(intent);    	
    }
	
	private void deleteNoteById(){
		Log.e(TAG, "deleteNoteById() mNoteIndex: " + mNoteIndex);
		
		// Type and path are read before the database row is removed, since both lookups go through
		// the id.
		int type = DataBaseUtil.getItemTypeById(this, mNoteIndex);
		String itemPath = DataBaseUtil.getItemPathById(getBaseContext(), mNoteIndex);
		Log.d(TAG, "deleteNoteById() id:" + mNoteIndex + ",type:"+ type+ " "+itemPath );
		DataBaseUtil.memoDbDeleteByPath(getBaseContext(), itemPath);
		
		// A type 0 memo is a folder and is removed whole; any other type is a single file.
		if(type == 0){
			Utils.deleteDir(itemPath);
		} else {
			Utils.deleteFile(itemPath);
		}

		Toast.makeText(this, R.string.deleted, Toast.LENGTH_SHORT).show();
		
		if(mMemoList != null) {			
			// Reapplies the current order and refreshes; updateMenu then hides search and delete
			// if the list is now empty.
			mMemoList.setViewType(mViewType);
			mMemoList.listAdapterRefresh();
		}
		updateMenu();
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	final DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();
		int screenWidth = metrics.widthPixels;
		int screenHeight = metrics.heightPixels;
		Log.e(TAG, "onConfigurationChanged screenWidth:" +screenWidth + ", screenHeight:" +screenHeight);
		
		if(mSearchView != null){
			// Keeps the search field as wide as the new screen after rotation or resize.
			mSearchView.setMaxWidth(screenWidth);
		}
		super.onConfigurationChanged(newConfig);
    }

	@Override
	public boolean onSuggestionClick(int position) {
		// These activity-level methods return false; the SearchView gets its own suggestion
		// listener in onCreateOptionsMenu.
		return false;
	}

	@Override
	public boolean onSuggestionSelect(int position) {
		return false;
	}

	/**
	 * Clears the stored search and collapses the view if it is expanded. Collapsing runs
	 * onMenuItemActionCollapse, which clears the fragment's filter and refreshes the list. Always
	 * returns false.
	 */
	public boolean onSearchClose() {
		if(mSearch != null) mSearch = null;
		if (mSearchMenu != null && mSearchMenu.isActionViewExpanded()) {
			mSearchMenu.collapseActionView();
		}
		return false;
	}

	/**
	 * Builds on the platform length filter: truncation comes from super.filter, and this class
	 * only tracks in poppedToastOnDest whether input reached the limit.
	 */
	private class LengthInputFilter extends InputFilter.LengthFilter {

		private int mMaxLength = 0;
		private Toast mToast;
		private boolean poppedToastOnDest = false;

		public LengthInputFilter(int maxLength) {
			super(maxLength);
			mMaxLength = maxLength;
		}

		@Override
		protected void finalize() throws Throwable {
			if (mToast != null) {
				mToast = null;
			}
			super.finalize();
		}

		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			
			// srcLength is the inserted slice, while strSourceLength is the whole source. With a
			// limit of 100, a 5-character paste into 98 characters gives 98 + 5 >= 100, which sets
			// the flag, and super.filter keeps only the first 2 characters.
			int srcLength = end - start;
			int strSourceLength = source.length();
			int strDestLength = dest.length();

			// No flag changes until the options menu finishes its setup.
			if (!mIsInitialized) {

			} else if (strSourceLength > 1 && srcLength > 1
					&& ((strDestLength + srcLength) >= mMaxLength)) {
				poppedToastOnDest = true;
			} else if (!(start == 0 && end == 0) && (strDestLength == mMaxLength)) {
				if (poppedToastOnDest == false) {
					poppedToastOnDest = true;
				}
			} else {
				poppedToastOnDest = false;
			}

			// The returned text always comes from LengthFilter.
			return super.filter(source, start, end, dest, dstart, dend);
		}

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e(TAG, "onActivityResult() requestCode:" +requestCode+", resultCode:" +resultCode);
		
		// Only successful results change the order. Editor codes 0, 2 and 3 keep order 1 and reset
		// any other order to 0; recorder code 4 keeps order 2 and resets others to 0. For example,
		// order 2 after a new text memo becomes 0. Any OK result, including code 7 from the
		// viewer, refreshes the list.
		if (resultCode == Activity.RESULT_OK) {
			switch(requestCode){
				case 0:
				case 2:
				case 3:{
					if(mViewType != 1){
						mViewType = 0;
					}
					break;
				}
				
				case 4:{
					if(mViewType != 2){
						mViewType = 0;
					}
					break;
				}
			}
		
			if(mMemoList != null) {		
				mMemoList.setViewType(mViewType);
				mMemoList.listAdapterRefresh();
			}
		}
		
		// The delete screen (code 8) always resets to order 0 and refreshes, even when it was
		// cancelled.
		if(requestCode == 8 && mMemoList != null) {
			mViewType = 0;
			mMemoList.setViewType(mViewType);
			mMemoList.listAdapterRefresh();
		}
		// Menu visibility is updated after every result, since the item count may have changed.
		updateMenu();
	}

	@Override
	public void OnMemoListFragmentItemLongClickCallBack(int index) {
		Log.e(TAG,"OnMemoListFragmentItemLongClickCallBack index:" +index);
		// The id comes from the fragment's selection, and focusClearAll runs before the option
		// dialog opens.
		mNoteIndex = mMemoList.getMemoId();
		
		int type = DataBaseUtil.getItemTypeById(this, mNoteIndex);
		Log.d(TAG,"OnMemoListFragmentItemLongClickCallBack() mNoteIndex:" +mNoteIndex +", type:" +type);
		
		mMemoList.focusClearAll();
		showLongClickPopup(type);
	}

	@Override
	public void OnMemoListFragmentSelectDoneUpdate(int set) {
		Log.e(TAG, "OnNotepadFolderListSelectDoneUpdate() set:" +set);
	}

	@Override
	public void OnMemoListFragmentClear() {
		mMemoList.deselectAll();
	}
	
	/**
	 * Depth-first walk that descends only into SearchView and LinearLayout children; the last
	 * SearchAutoComplete it reaches is kept in mQueryTextView.
	 */
	private void traverseView(View view, int index){
		if (view instanceof android.widget.SearchView.SearchAutoComplete) {
			mQueryTextView = (android.widget.SearchView.SearchAutoComplete) view;
		}
		
		if(view instanceof android.widget.SearchView){ 
			android.widget.SearchView v = (android.widget.SearchView)view; 
			for(int i = 0; i < v.getChildCount(); i++){ 
				traverseView(v.getChildAt(i), i);
			}
		}
		else if(view instanceof LinearLayout){
			LinearLayout ll = (LinearLayout) view;
			for(int i = 0; i< ll.getChildCount(); i++) {
				traverseView(ll.getChildAt(i), i);
			}
		}
	}


	/**
	 * Opens the viewer with request code 7; a failure to start is silently ignored.
	 */
	private void callView(String path) {
	    try {
	        Intent intent = new Intent(this, MemoView.class);
	        intent.putExtra("MEMO_ITEM_PATH", path);
	        startActivityForResult(intent, 7);
	    } catch (Exception e) {
	    	
	    }
	}
	
    /**
     * Started without a request code, so onActivityResult is not called when the editor closes; a
     * failure to start is silently ignored.
     */
    private void callEdit(String path) {
        try {
            Intent intent = new Intent(this, MemoEdit.class);
            intent.putExtra("MEMO_ITEM_PATH", path);
            startActivity(intent);
        } catch (Exception e) {
        	
        }
    }
    
	/**
	 * Request code 4 returns to the recorder branch of onActivityResult; a failure to start is
	 * only printed.
	 */
	private void gotoRecord() {
		Intent intent = new Intent(this, RecorderView.class);
		intent.putExtra("MEMO_TYPE", 1);
		
		try {
			startActivityForResult(intent, 4);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    /**
     * Starts the player from the base context without a result; a failure to start is only
     * printed.
     */
    public void playRecord(String path) {
		Intent intent = new Intent(getBaseContext(), VoicePlayView.class);
		intent.putExtra("MEMO_TYPE", 1);
		intent.putExtra("MEMO_ITEM_PATH", path);
		
		try {
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
	/**
	 * Saves the title in the memo row and shows the saved toast. It then sets the same title on
	 * any MediaStore audio row whose DATA column equals the item's path; if no row matches, that
	 * update changes nothing.
	 */
	private void procReNameSave(String name) {
	    ContentValues values = new ContentValues();
	    values.put("title", name);
	    DataBaseUtil.memoDbUpdate(this, mNoteIndex, values);
	    Utils.callToast(mToast, R.string.saved);
	    
	    String itemPath = DataBaseUtil.getItemPathById(getApplicationContext(), mNoteIndex);
	    final ContentValues tempValues = new ContentValues();
		tempValues.put(MediaStore.Audio.Media.TITLE, name);
    	
		String selection = MediaStore.Audio.Media.DATA + "=?";
	    String selectionArgs[] = {itemPath};
    	getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, tempValues, selection, selectionArgs);
	
	}
    
    private void callRenamePopup(){
    	// The themed wrapper gives the field the app's main style.
    	mInputNameView = new EditText(new ContextThemeWrapper(this, R.style.main_theme));
    	final String name = DataBaseUtil.getItemTitleById(this, mNoteIndex);
        mInputNameView.setText(name);

        mInputNameView.setFilters(new InputFilter[] {
        		new MaxLengthFilter(100, new MaxLengthFilter.Callback() {
        			@Override
        			public void onMaxLengthReached() {
        				// Reports through a toast when the 100-character limit of MaxLengthFilter is hit.
        				Utils.callToast(mToast, R.string.input_limit);
        			}
        		})
        });
        
        mInputNameView.setSingleLine();
        // The whole current title is preselected, so typing replaces it.
        mInputNameView.setSelection(0, mInputNameView.length());

        final AlertDialog popup = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.main_theme))
        	.setView(mInputNameView)
        	.setCancelable(true)
        	.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
        		@Override
        		public void onClick(DialogInterface dialog, int which) {
        			// The trimmed text is saved; blank input closes the dialog without saving
        			// anything.
        			String title = mInputNameView.getText().toString().trim();     
        			if (title.length() == 0) {
        				return;
        			}
        			procReNameSave(title);
        		}
        	})
        	.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
                })
        	.create();
    	// Clearing the field on dismiss makes a late keyboard message do nothing.
    	popup.setOnDismissListener(new DialogInterface.OnDismissListener() {	 			
			@Override
			public void onDismiss(DialogInterface dialog) {
				mInputNameView = null;				
			}
		});
    	
        popup.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// OK starts enabled because the prefilled title counts as valid; the watcher below
				// disables it for blank text.
				Button okButton = popup.getButton(DialogInterface.BUTTON_POSITIVE);
			    if (okButton != null) {
					okButton.setEnabled(true);
				}
				if (mInputNameView != null) {
					FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
					// Margins are given in dp and converted to pixels: 14 left and right, 12 top,
					// 13 bottom.
					param.setMargins(Utils.getPxFromDip(MemoList.this, 14),
							Utils.getPxFromDip(MemoList.this, 12), 
							Utils.getPxFromDip(MemoList.this, 14), 
					    	Utils.getPxFromDip(MemoList.this, 13));
					mInputNameView.setLayoutParams(param);
				}

				// The keyboard is requested 200 ms later through the handler, once the dialog
				// window is up.
				mHandler.sendEmptyMessageDelayed(HANDLE_EVENT_IMESHOW, 200);
			}
        });
        
        mInputNameView.addTextChangedListener(new TextWatcher() {
			 @Override
			 public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				 
			 }
			 
			 @Override
			 public void onTextChanged(CharSequence s, int start, int before, int count) {
				 
			 }
			 
			 @Override
			 public void afterTextChanged(Editable s) {
				 // Text made only of spaces trims to empty and disables OK; any visible character
				 // enables it again.
				 Button okButton = popup.getButton(DialogInterface.BUTTON_POSITIVE);
				 if (okButton != null) {
					String str = mInputNameView.getText().toString().trim();
					if (TextUtils.isEmpty(str)) {
						okButton.setEnabled(false);
					} else {
						okButton.setEnabled(true);
					}
				 }
			 }
		});
 
		popup.setTitle(R.string.change_title);
		popup.show();
    }
    
    /**
     * Uses the fragment's current selection rather than mNoteIndex.
     */
    public void setAsRingtone(){
		String itemPath = DataBaseUtil.getItemPathById(getBaseContext(), mMemoList.getMemoId());
		
		ContentValues values = new ContentValues();
        File ringToneFile = new File(itemPath);
        values.put(MediaStore.MediaColumns.DATA, ringToneFile.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, ringToneFile.getName());
        values.put(MediaStore.MediaColumns.SIZE, ringToneFile.length());
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.Media.IS_ALARM, false);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        Uri uri = MediaStore.Audio.Media.getContentUriForPath(ringToneFile.getAbsolutePath());
        // Any existing MediaStore row for the same path is deleted first, so the insert does not
        // leave two rows for one file.
        getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[] {ringToneFile.getAbsolutePath()});
        Uri newURI = getContentResolver().insert(uri, values);
        // The default ringtone is changed and the toast shown only when the insert returned a URI.
        if(newURI != null) {
        	RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, newURI);
            Toast.makeText(this, R.string.Dialog_SetRingtone_MSG, Toast.LENGTH_SHORT).show();
        }
    }
}
