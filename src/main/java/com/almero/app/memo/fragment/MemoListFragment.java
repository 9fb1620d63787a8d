/*
 * Shows memos from the provider's content URI in a ListView through MemoListAdapter and reports
 * clicks, long clicks and selection counts to a host through Callback. The list runs in a normal
 * mode, where a click hands the row to the host, and a delete mode, where Enter keys and touches
 * or drags on the right-hand checkbox strip toggle rows in the adapter's selection. onCreateView
 * builds the views, onActivityCreated then calls initList to create the adapter and register a
 * content observer, and onDestroyView closes the adapter and unregisters the observer. Across
 * recreation the delete flag and the selected memo ids are saved to the Bundle and applied again
 * in initList.
 */
package com.almero.app.memo.fragment;

import android.app.Fragment;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.almero.app.memo.R;
import com.almero.app.memo.adapter.MemoListAdapter;
import com.almero.app.memo.provider.MemoProvider;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The fragment is its own item click and long click listener; setDelete detaches both in delete
 * mode and attaches them again when leaving it.
 */
public class MemoListFragment extends Fragment implements OnItemClickListener,
        OnItemLongClickListener {
    private static final String TAG = "MemoListFragment";
    private static final boolean DEBUG = true;

    private MemoListAdapter mListAdapter;
    private ListView mListView;
    private TextView mEmptyText;

    private static final String BUNDLE_KEY_DELETE_MODE = TAG + ".DeleteMode";
    private static final String BUNDLE_SELECTED = TAG + ".Selected";
    /**
     * Selected memo ids, each followed by ';', so ids 4 and 9 give "4;9;" in the set's iteration
     * order; written in onSaveInstanceState and parsed back in initList.
     */
    private String mSelected;

    private Callback mCallBack;
    private String mSearch;

    /**
     * A row position, not a memo id; being static, it is shared by every instance and survives a
     * destroyed view.
     */
    private static int mCurCheckPosition = 0;
    /**
     * Memo id to highlight; initList and setMemoListNoteId turn it into a row position through the
     * adapter.
     */
    private int mNoteId;
    /**
     * The only values used are 1 and 2; setDelete switches between them, and it and setChoiceMode
     * pass the value to ListView.setChoiceMode.
     */
    private int mChoiceMode = 1; // 1: ListView.CHOICE_MODE_SINGLE, 2: ListView.CHOICE_MODE_MULTIPLE 

    private boolean mDeleteMode = false;
    /**
     * True only during a fling or an unrecognised scroll state; onTouch ignores checkbox taps
     * while it is set.
     */
    private boolean mIsScrolling = false;
    
    /**
     * Drag-select state: whether a drag began on a checkbox row, the checked state that dragged
     * rows are set to, and the last row the drag handled.
     */
    private boolean mDrageCheck;
    private boolean mDrageCheckValue;
    private int mDrageStartCheckPosition;

    /**
     * Width in pixels of the right-hand strip that counts as the checkbox area, measured from the
     * list's right edge.
     */
    private int mCheckBoxWidth;
    private List<Integer> mIndexs;

    private NoteContentObserver mObserver;
    
    public void setCallBack(Callback callBack) {
        mCallBack = callBack;
    }

    public void setSearch(String searchstr) {
        mSearch = searchstr;
    }

    /**
     * Returns 0 before the adapter exists or after onDestroyView.
     */
    public int getMemoId() {
        if (DEBUG) {
            Log.d(TAG, "getMemoId() mCurCheckPosition:" + mCurCheckPosition);
        }

        return mListAdapter == null ? 0 : mListAdapter.getMemoId(mCurCheckPosition);
    }

    /**
     * An id the adapter cannot find (-1) keeps the previous position; with no adapter only the id
     * is stored, and initList maps it later in normal mode.
     */
    public void setMemoListNoteId(int noteId) {
        if(DEBUG) Log.e(TAG, "setMemoListNoteId() mNoteId:"+mNoteId);
        mNoteId = noteId;
        if(mListAdapter != null) {
        	int new_noteId = mListAdapter.getMemoListPositonByMemoId(mNoteId);
        	if(new_noteId != -1) {
        		mCurCheckPosition = new_noteId;
        	}

        	if(DEBUG) Log.d(TAG, "2.setMemoListNoteId() mNoteId:"+mNoteId+", new_noteId:"+new_noteId+", mCurCheckPosition:"+mCurCheckPosition);
        }
    }

    /**
     * Clearing choices drops any checked row from the previous mode; without a ListView the mode
     * is only stored.
     */
    public void setChoiceMode(int mode) {
    	if (DEBUG) {
            Log.e(TAG, "setChoiceMode() choiceMode:" + mode);
        }

    	mChoiceMode = mode;
        if (mListView!=null) {
        	mListView.setChoiceMode(mChoiceMode);
        	mListView.clearChoices();
        }
    }

    /**
     * Does nothing outside delete mode; inside it the adapter must already exist.
     */
    public void selectAll() {
        if (mDeleteMode) {
            mListAdapter.selectAll();
        }
    }
    
    public void deselectAll() {
        if (mDeleteMode) {
            mListAdapter.deselectAll();
        }
    }

    /**
     * Needs the adapter, so it is valid only between initList and onDestroyView.
     */
    public Set<Integer> getSelectedIds() {
        return mListAdapter.getSelectedSet();
    }

    /**
     * initList needs both getActivity() and the mListView that onCreateView assigned, so it runs
     * here and not earlier.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	if(DEBUG) Log.e(TAG, "onActivityCreated()");
    	initList();
    	
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	if(DEBUG) Log.e(TAG, "onCreateView()");

    	// With no parent to attach to, no view is built.
    	if (container == null) {
            return null;
        }

        View view = inflater.inflate(R.layout.list_layout, container, false);
        mListView = (ListView) view.findViewById(R.id.list_view);
        
        mEmptyText = (TextView) view.findViewById(R.id.list_empty_text);
        View empty = view.findViewById(R.id.list_empty_layout);
        // The ListView shows this layout whenever the adapter has zero rows; listAdapterRefresh
        // chooses its text.
        mListView.setEmptyView(empty);

        // Restoring here sets mDeleteMode and mSelected before onActivityCreated runs initList,
        // which applies them.
        if (savedInstanceState != null) {
            restoreInstanceState(savedInstanceState);
        } else {
            // An empty string means there is no saved selection to apply.
            mSelected = "";
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
		if(DEBUG) Log.e(TAG, "onSaveInstanceState() mDeleteMode:"+mDeleteMode);
        super.onSaveInstanceState(outState);

        // The selection is saved only in delete mode; in normal mode only the flag is written.
        if (mDeleteMode) {
        	Set<Integer> selectids;
            mSelected = "";
            // An empty list, or a view already destroyed, writes no selection string, so the
            // restored mSelected is null.
            if (mListAdapter != null && mListAdapter.getCount() > 0) {
            	selectids = mListAdapter.getSelectedSet();
            	Iterator<Integer> saveItem = selectids.iterator();

            	int index = 0;
            	// With an empty selected set the loop is skipped and the empty string is stored.
            	if(saveItem.hasNext()) {
            		do {
            			index = saveItem.next();
            			mSelected += index + ";";
            		}while(saveItem.hasNext());
                if(DEBUG) Log.e(TAG, "onSaveInstanceState() mSelected:"+mSelected);               	
            	}

                outState.putString(BUNDLE_SELECTED, mSelected);
        	}
            
        }
        outState.putBoolean(BUNDLE_KEY_DELETE_MODE, mDeleteMode);
    }

    /**
     * getString yields null when the key was never written, as when the list was empty or delete
     * mode was off.
     */
    private void restoreInstanceState(Bundle savedInstanceState) {
        mSelected = savedInstanceState.getString(BUNDLE_SELECTED);
        mDeleteMode = savedInstanceState.getBoolean(BUNDLE_KEY_DELETE_MODE);

        if (DEBUG) {
            Log.e(TAG, "restoreInstanceState() mSelected:" + mSelected + ", mDeleteMode:" + mDeleteMode);
        }
    }

    /**
     * Forwarded only when the adapter exists; a call before initList is dropped.
     */
    public void setViewType(int type) {
        if (DEBUG) {
            Log.e(TAG, "setViewType() type:" + type);
        }

        if (mListAdapter != null) {
            mListAdapter.setViewType(type);
        }
    }

    /**
     * Before initList or after onDestroyView nothing changes, not even mDeleteMode. In delete mode
     * rows are toggled only through the touch and key listeners set up in initList.
     */
    public void setDelete(boolean deleteMode) {
        if (DEBUG) {
            Log.e(TAG, "setDelete() mDeleteMode:" + mDeleteMode + ", mChoiceMode:" + mChoiceMode);
        }

        if (mListAdapter != null && mListView != null) {
        	
        	mDeleteMode = deleteMode;
            mListAdapter.setDeleteView(mDeleteMode);
            
            if(mDeleteMode) {
                mListView.setOnItemClickListener(null);
                mListView.setOnItemLongClickListener(null);
                mListView.setLongClickable(false);
            	mChoiceMode = 2;
            }else {
                mListView.setOnItemClickListener(this);
                mListView.setOnItemLongClickListener(this);
                mListView.setLongClickable(true);
            	mChoiceMode = 1;
            }
            // Applied after mChoiceMode is switched so the ListView uses the new value: 2 in
            // delete mode, 1 otherwise.
            mListView.setChoiceMode(mChoiceMode);
        }
    }
    
    /**
     * Redraws the visible rows without reloading the data.
     */
    public void listItemRefresh(){
        if (mListView != null) {
            mListView.invalidateViews();
        }
    }

    /**
     * Reloads the adapter's cursor with the current search text. A non-null search resets the row
     * to 0, and an empty result shows the no_search text while searching and the empty text
     * otherwise. The adapter existing implies mListView does, as both are set in initList and
     * cleared in onDestroyView.
     */
    public void listAdapterRefresh() {
        if (DEBUG) {
            Log.e(TAG, "listAdapterRefresh() mDeleteMode: " + mDeleteMode + ", mCurCheckPosition: " + mCurCheckPosition);
        }

        if (mListAdapter != null) {
            mListView.clearChoices();
            mListAdapter.refreshCursor(getActivity(), mSearch);
            if(mSearch != null) {
                mCurCheckPosition = 0;
            }
            
            if(mListAdapter.getCount() <= 0) {
            	if(mEmptyText != null) {
            		if(mSearch != null) { 
            			mEmptyText.setText(R.string.no_search);
            		} else {
            			mEmptyText.setText(R.string.empty);
            		}
            	}
            }
        }
    }

    /**
     * Needs the adapter; unlike listAdapterRefresh it does not pass the search text.
     */
    public void refresh() {
        if(DEBUG) Log.e(TAG, "refresh()~~");
		mListAdapter.refreshList();
    }

    /**
     * The Handler binds to the thread that builds the observer, the UI thread in initList, so
     * onChange runs there.
     */
    private class NoteContentObserver extends ContentObserver {
    	public NoteContentObserver() {
    		super(new Handler());
    	}

    	public boolean deliverSelfNotifications() {
    		return super.deliverSelfNotifications();
    	}

        /**
         * Runs on any change under the content URI and its descendants. It reloads the list and
         * compares row counts before and after; an edit that keeps the count leaves the remembered
         * row untouched.
         */
        public void onChange(boolean selfChange) {
            if (mListAdapter != null) {
            	int preCount = mListAdapter.getCount();
            	int preNoteId = mListAdapter.getMemoId(mCurCheckPosition);

            	if(DEBUG) Log.e(TAG,"Note onChange() preCount:" + preCount + ", mCurCheckPosition:" + mCurCheckPosition+", PreNoteId:"+preNoteId);

            	mListAdapter.refreshList();

                int postCount = mListAdapter.getCount();
            	if(DEBUG) Log.e(TAG,"Note onChange() postCount:" + postCount);
            	
            	if(preCount != postCount) {
            		Set<Integer> selectids;
                    mSelected = "";
                    // The check that the set is not empty lets the do-while call next() at least
                    // once without running out of elements.
                    if (mListAdapter.getCheckCount() > 0 && !mListAdapter.getSelectedSet().isEmpty()) {
                    	selectids = mListAdapter.getSelectedSet();
                    	Iterator<Integer> saveItem = selectids.iterator();

                    	int index = 0;
                    	do {
                    		index = saveItem.next();
                    		mSelected += index + ";";
                    	}while(saveItem.hasNext());
                	}

                    int backupCurCheckPosition = mCurCheckPosition;
                	if(DEBUG) Log.d(TAG, "Note onChange() preCount != postCount backupCurCheckPosition:" + backupCurCheckPosition+", CurCheckPosition:"+mCurCheckPosition);
                	// Clamp the remembered row to the new list size after rows are added or
                	// removed. If the row is still inside the list it stays where it is. If it is
                	// past the new end, it moves to the last row: with postCount 5 and position 5
                	// or 7, it becomes 4. An empty list leaves the position unchanged.
                	if(backupCurCheckPosition < postCount) {
                		mCurCheckPosition = backupCurCheckPosition;
                	}else if(postCount > 0 && backupCurCheckPosition >= postCount){
                		mCurCheckPosition = postCount - 1;
                	}

            		mSelected = "";
            	}

            	if(DEBUG) Log.d(TAG, "2." + "Note onChange() mCurCheckPosition: " + mCurCheckPosition);
            }
        }
    }

    /**
     * The first call registers the observer; later calls close the old adapter instead, so only
     * one observer is ever registered per view.
     */
    private void initList() {
        if (DEBUG) {
            Log.e(TAG, "initList() mSearch:" + mSearch);
        }

        if (mListAdapter == null) {
        	mObserver = new NoteContentObserver();
        	getActivity().getContentResolver().registerContentObserver(MemoProvider.CONTENT_URI, true, mObserver);
        } else {
            mListAdapter.close();
            mListAdapter = null;
        }

        // The adapter is built with whatever search text is current, null if setSearch was not
        // called.
        mListAdapter = new MemoListAdapter(getActivity(), mSearch);
        mListView.setAdapter(mListAdapter);
        mListView.setDivider(null);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        // A drawable 60 pixels wide gives 110, so on a 720-pixel list a touch with x greater than
        // 610 is in the checkbox strip.
        mCheckBoxWidth = getResources().getDrawable(R.drawable.component_check_delete_on).getIntrinsicWidth() + 50;

        if(DEBUG) Log.e(TAG, "initList() mCheckBoxWidth:"+mCheckBoxWidth+", mCurCheckPosition:"+mCurCheckPosition);
        // Acts only in delete mode while the list has focus. Release of Enter or D-pad centre
        // toggles the keyboard-highlighted row and reports the new count; returning true consumes
        // only that release, so the press still reaches the ListView.
        mListView.setOnKeyListener(new  OnKeyListener() {
      	public boolean onKey(View v, int keyCode, KeyEvent event) {
      		boolean checkKey = false;

      		if(mDeleteMode && v.isFocused()) {
      			Log.e(TAG, "onKey() keyCode: " + keyCode);
      			switch (keyCode) {
      			case KeyEvent.KEYCODE_DPAD_CENTER:
      			case KeyEvent.KEYCODE_ENTER:
      				if(event.getAction() == KeyEvent.ACTION_UP) {
      					int pos = mListView.getSelectedItemPosition();
      					
      					mListAdapter.setSelectPosion(pos);
      					mListAdapter.notifyDataSetChanged();
      					if (mCallBack!=null) {
      						mCallBack.OnMemoListFragmentSelectDoneUpdate(mListAdapter.getCheckCount());
      					}
      					checkKey = true;
      				}
      				break;

      			default:
      				break;
      			}
      		}

      		return checkKey;
      	}
        });
        

        mListView.setOnScrollListener(new OnScrollListener() {
        @Override
       public void onScroll(AbsListView list, int arg0, int arg1, int arg2) {}

        @Override
        public void onScrollStateChanged(AbsListView list, int scrollState) {
            // Touch scrolling counts as not scrolling, so a drag on the checkbox strip can still
            // start; any unknown state counts as scrolling.
            switch(scrollState){
            case OnScrollListener.SCROLL_STATE_FLING:
            	mIsScrolling = true;
            	break;
            case OnScrollListener.SCROLL_STATE_IDLE:
            case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
            	mIsScrolling = false;
            	break;
            default:
            	mIsScrolling = true;
            	break;
            }
        }
    });
        
        // Does nothing outside delete mode and returns false. Returning true consumes the event so
        // the ListView never handles it; returning false lets the ListView handle it too.
        mListView.setOnTouchListener(new View.OnTouchListener() {
            
            public boolean onTouch(View v, MotionEvent event) {
                if(mDeleteMode) {
                    int x = (int) event.getX();
                    int y = (int) event.getY();

                    switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Left edge of the checkbox strip, logged for debugging.
                        int xx = mListView.getWidth() - mCheckBoxWidth;
                        if(DEBUG) Log.e(TAG, "onTouch() ACTION_DOWN x:" + x + ", xx:" + xx);

                        // Checkbox taps are ignored while the list is flinging
                        if((!mIsScrolling) && ( x > mListView.getWidth() - mCheckBoxWidth)) {
                            // pointToPosition gives INVALID_POSITION when no row is under the
                            // touch, and then no drag starts.
                            int itemnum = mListView.pointToPosition(x, y);
                            if(DEBUG) Log.e(TAG, "onTouch() ACTION_DOWN itemnum:"+itemnum);
                            if (itemnum != ListView.INVALID_POSITION) {
                                mDrageCheck = true;
                                mDrageStartCheckPosition = itemnum;
                                mListAdapter.setSelectPosion(mDrageStartCheckPosition);
                                mListView.playSoundEffect(SoundEffectConstants.CLICK);
                                // Read after the toggle, so it holds the start row's new state,
                                // and every row dragged over is set to match it.
                                mDrageCheckValue = mListAdapter.checkSelectedMemo(itemnum);
                                mListAdapter.notifyDataSetChanged();

                                if (mCallBack!=null) {
                                    mCallBack.OnMemoListFragmentSelectDoneUpdate(mListAdapter.getCheckCount());
                                }
                            }

                            // A down inside the strip goes on to the ListView; one outside it, or
                            // during a fling, is consumed, so the ListView does not get a gesture
                            // that begins there.
                            return false;
                        }else {
                            return true;
                        }
                    // Runs only while a drag is active; moving out of the strip or off all rows
                    // ends it.
                    case MotionEvent.ACTION_MOVE:
                        if(mDrageCheck) {
                            if (x > mListView.getWidth() - mCheckBoxWidth) {
                        		int itemnum = mListView.pointToPosition(x, y);
                                    if (itemnum != ListView.INVALID_POSITION) {
                                        if(mDrageStartCheckPosition != itemnum) {
                                            // Fills rows skipped by a fast move. From row 2 to row
                                            // 6, start is 3 and end is 6, so rows 3, 4 and 5 are
                                            // set here and row 6 below; from row 6 to row 2 the
                                            // same rows 3 to 5 are set.
                                            if(Math.abs(mDrageStartCheckPosition - itemnum) > 1) {
                                                int start, end;
                                                if(mDrageStartCheckPosition > itemnum) {
                                                    start = itemnum+1;
                                                    end = mDrageStartCheckPosition;
                                                }else {
                                                    start = mDrageStartCheckPosition+1;
                                                    end = itemnum;
                                                }

                                                for(int i = start; i < end; i++) {
                                                    // setSelectPosion is called only when a row's state
                                                    // differs from mDrageCheckValue, so each row ends up
                                                    // matching the start row instead of flipping twice.
                                                    if(mDrageCheckValue) {
                                                        if(!mListAdapter.checkSelectedMemo(i))
                                                        mListAdapter.setSelectPosion(i);
                                                    }else {
                                                        if(mListAdapter.checkSelectedMemo(i))
                                                        mListAdapter.setSelectPosion(i);
                                                    }
                                                }
                                            }


                                            if(mDrageCheckValue) {
                                                if(!mListAdapter.checkSelectedMemo(itemnum))
                                                mListAdapter.setSelectPosion(itemnum);
                                            }else {
                                                if(mListAdapter.checkSelectedMemo(itemnum))
                                                mListAdapter.setSelectPosion(itemnum);
                                            }


                                            // The next move continues from this row, so only newly
                                            // reached rows change.
                                            mDrageStartCheckPosition = itemnum;

                                            mListAdapter.notifyDataSetChanged();

                                            if (mCallBack!=null) {
                                                mCallBack.OnMemoListFragmentSelectDoneUpdate(mListAdapter.getCheckCount());
                                            }
                                        }
                                    }else {
                                        mDrageCheck = false;
                                    }
                            }else {
                                mDrageCheck = false;
                            }

                            // Any move while a drag was active is consumed, so the ListView does
                            // not scroll during drag-select.
                            return true;
                        }
                        // Without an active drag the move goes to the ListView and scrolls
                        // normally.
                        break;
                    case MotionEvent.ACTION_UP:
                        if(DEBUG) Log.e(TAG, "onTouch() ACTION_UP mDrageCheck:"+mDrageCheck+" mDrageCheckValue:"+mDrageCheckValue);
                        if(mDrageCheck) {
                            mDrageCheck = false;
                            // -1 marks that no drag row is current.
                            mDrageStartCheckPosition = -1;
                        }

                        mListAdapter.notifyDataSetChanged();

                        return false;
                    default:
                        break;
                    }
                }
                return false;
            }
        });

        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        if(DEBUG) Log.e(TAG, "2.initList() mCurCheckPosition:" + mCurCheckPosition + ", mNoteId:" + mNoteId);

        // setDelete detaches the click listeners and switches to multiple choice before the saved
        // ids are applied.
        if(mDeleteMode) {
        	if(DEBUG) Log.e(TAG, "initList() mDeleteMode mSelected:" + mSelected);
        	setDelete(mDeleteMode);

        	if(mSelected != null && mSelected.length() > 0) {        		
        		if(DEBUG) Log.e(TAG, "initList() mSelected:" + mSelected);        		

        		// split drops the trailing empty piece, so "4;9;" gives "4" and "9". Ids are
        		// mapped back to positions because rows may have moved after the reload, and ids
        		// no longer in the list give a negative position and are skipped.
        		String[] ids = mSelected.split(";");
        		for (int i=0; i<ids.length; i++) {
        			int id = Integer.parseInt(ids[i]);
        			int position = mListAdapter.getMemoListPositonByMemoId(id);
        			if(position >= 0) {
        				mListAdapter.setSelectPosion(position);
        			}
        		}

                if (mCallBack!=null) {
                    mCallBack.OnMemoListFragmentSelectDoneUpdate(mListAdapter.getCheckCount());
                }
                return;
        	}

        } else {
        	// In normal mode the stored memo id chooses the current row; an id that is not found
        	// keeps the old position.
        	int new_noteId = mListAdapter.getMemoListPositonByMemoId(mNoteId);
        	if(new_noteId != -1) {
        		mCurCheckPosition = new_noteId;
        	}
        	if(DEBUG) Log.e(TAG, "initList() mCurCheckPosition:" + mCurCheckPosition + ", mNoteId:" + mNoteId);
        }
    }

    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        if (DEBUG) {
            Log.e(TAG, "onItemClick() position:" + position + ", mDeleteMode:" + mDeleteMode);
        }

        mCurCheckPosition = position;
        if (mDeleteMode) {
            // The host hears the new count only when setSelectPosion returns true.
            if (mListAdapter.setSelectPosion(position)) {
                if (mCallBack!=null) {
                    mCallBack.OnMemoListFragmentSelectDoneUpdate(mListAdapter.getCheckCount());
                }
            }
        } else {
            // The host gets the row position; the row is then unchecked and the list is disabled
            // for 500 ms, so it ignores clicks during that time.
            if (mCallBack != null) {
                mCallBack.OnMemoListFragmentItemClickCallBack(position);
            }

            mListView.setItemChecked(mCurCheckPosition, false);
            mListView.setEnabled(false);
            // Created in a click callback, this Handler posts to the UI thread.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (DEBUG) {
                        Log.e(TAG, "onItemClick() setEnabled~~");
                    }
                    // The view may have been destroyed within the 500 ms.
                    if (mListView != null)
                        mListView.setEnabled(true);
                }
            }, 500);
        }
    }
    
    /**
     * Needs the view; clears every choice and also unchecks the current row.
     */
    public void focusClearAll(){
        if (DEBUG) {
            Log.e(TAG, "focusClearAll() mCurCheckPosition: " + mCurCheckPosition);
        }

        mListView.clearChoices();
        mListView.setItemChecked(mCurCheckPosition, false);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Both counts are 0 when no adapter exists.
     */
    public int getItemCount() {
        return mListAdapter == null ? 0 : mListAdapter.getCount();
    }
    
    public int getCheckItemCount() {
        return mListAdapter == null ? 0 : mListAdapter.getCheckCount();
    }

    /**
     * setCallBack must be called before any long click, since mCallBack is used without a null
     * check. Returning true consumes the gesture, so no item click follows it.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (DEBUG) {
            Log.d(TAG, "onItemLongClick() arg2:" + position + ", mCurCheckPosition:" + mCurCheckPosition);
        }

        mCurCheckPosition = position;
        mCallBack.OnMemoListFragmentItemLongClickCallBack(position);

        return true;
    }

    /**
     * The adapter is closed and the observer unregistered while getActivity() still returns the
     * host. mSearch is cleared too, so a search must be set again before the next initList.
     */
    public void onDestroyView() {
        if (mListAdapter != null) {
            mListAdapter.close();
            mListAdapter = null;
        }
        
    	if(mObserver != null) {
    		getActivity().getContentResolver().unregisterContentObserver(mObserver);
    		mObserver = null;
    	}

        mListView = null;
        mSearch = null;

        if(mIndexs != null) {
        	mIndexs.clear();
        }
        mIndexs = null;
        mEmptyText = null;
        super.onDestroyView();
    }

    /**
     * Clears checked rows each time the fragment resumes, if the view exists.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (mListView != null) {
            if (DEBUG) {
                Log.e(TAG, "onResume() mDeleteMode:" + mDeleteMode);
            }
            mListView.clearChoices();
        }
    }

    /**
     * OnMemoListFragmentSelectDoneUpdate receives the adapter's checked count after each selection
     * change; the click callbacks receive the row position.
     */
    public interface Callback {
        void OnMemoListFragmentSelectDoneUpdate(int count);
        void OnMemoListFragmentItemLongClickCallBack(int index);
        void OnMemoListFragmentItemClickCallBack(int index);
        void OnMemoListFragmentClear();
    }
}
