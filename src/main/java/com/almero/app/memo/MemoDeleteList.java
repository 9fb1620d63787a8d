/*
 * Shows a MemoListFragment in delete mode so the user can check memos, then deletes the checked
 * ones one per Handler message while a horizontal progress dialog counts up. A tap on the bottom
 * bar copies the fragment's selected ids into mDeleteItem, and onDelete turns them into an
 * iterator, clears the selection, shows the dialog and posts mDeleteRunnable. Each run deletes one
 * id and posts itself again until the iterator is empty, which finishes the activity, or until
 * mRunning is cleared by the dialog. Fragment callbacks and the menu keep the action bar title,
 * select-all toggle and bottom bar in step with the checked count.
 */
package com.almero.app.memo;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.almero.app.memo.common.Utils;
import com.almero.app.memo.fragment.MemoListFragment;
import com.almero.app.memo.provider.DataBaseUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class MemoDeleteList extends Activity implements MemoListFragment.Callback {

    private MemoListFragment mMemoList;
    private int mViewType;
    private FrameLayout mListView;
    private ViewGroup mBottomDone;
    private ActionBar mActionBar;

    private Menu mMenu;

    private List<Integer> mDeleteItem;
    private Iterator<Integer> mDelete;
    private Dialog mDeleteDialog;
    private ProgressDialog mProgressDialog;
    private Handler mRunner;
    private boolean mRunning;
    private boolean mPausing;

    /**
     * Deletes at most one memo per run and reposts itself, so the UI thread regains control
     * between items and the dialog can redraw and handle cancel.
     */
    private final Runnable mDeleteRunnable = new Runnable() {
        @Override
        public void run() {
            // Once mRunning is cleared by the dialog's cancel button, cancel or dismiss, the chain
            // stops here; memos already deleted stay deleted and the activity stays open.
            if (mRunning && !mPausing) {
                if (!mDelete.hasNext()) {
                    mRunning = false;
                    // The toast is shown only when the dialog still exists, but the activity
                    // finishes either way.
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                        Toast.makeText(MemoDeleteList.this, R.string.deleted,
                                Toast.LENGTH_SHORT).show();
                    }
                    finish();
                } else {
                    int id = mDelete.next();
                    deleteNoteById(id);
                    // Progress rises by one per deleted id toward the max set from
                    // mDeleteItem.size(); with 3 ids the bar goes 1/3, 2/3, 3/3 and the next run
                    // ends the chain.
                    mProgressDialog.incrementProgressBy(1);
                    mRunner.post(mDeleteRunnable);
                }
            } else if (!mRunning) {
                // After a cancel the screen is refreshed so the title and bottom bar match the
                // selection as it now stands.
                updateActionBar();
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Clearing the flag keeps any already posted run from deleting further items after the
        // activity is gone.
        if (mRunning) {
            mRunning = false;
        }

        if (mDeleteDialog != null) {
            mDeleteDialog.dismiss();
        }

        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }

        if (mDelete != null) {
            mDelete = null;
        }

        if (mDeleteItem != null) {
            mDeleteItem.clear();
        }
        mMemoList = null;
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passing 0 for both animations turns off the open transition.
        overridePendingTransition(0, 0);
        // Typed keys are not turned into search or shortcut actions on this screen.
        setDefaultKeyMode(DEFAULT_KEYS_DISABLE);

        setContentView(R.layout.delete_list_activity);
        invalidateOptionsMenu();
        mActionBar = getActionBar();
        mActionBar.setIcon(null);
        mViewType = 0;

        initFragment();
        initBtn();
    }

    @Override
    public void onResume() {
        super.onResume();
        gotoDeleteMode();

    }

    @Override
    public void onPause() {
        super.onPause();

    }

    private void changeListLayout() {
        if (mListView == null) {
            mListView = (FrameLayout) findViewById(R.id.memo_list);
        }
    }

    private void initFragment() {
        changeListLayout();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // After recreation the framework may have restored the fragment already, so a new one is
        // committed only when none is found.
        mMemoList = (MemoListFragment) getFragmentManager().findFragmentById(R.id.memo_list);
        if (mMemoList == null) {
            mMemoList = new MemoListFragment();
            ft.replace(R.id.memo_list, mMemoList);
            ft.commit();
        }
        // The callback is set on both the restored and the new fragment.
        mMemoList.setCallBack(this);

    }

    private void initBtn() {
        if (mBottomDone == null) {
            mBottomDone = (ViewGroup) findViewById(R.id.list_bottom_bar);
            mBottomDone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteProcess();
                }
            });
        }
    }

    private void deleteProcess() {
        // Taps on the bottom bar are ignored while a deletion run is in progress.
        if (!mRunning) {
            if (mDeleteItem == null) {
                mDeleteItem = new ArrayList<Integer>();
            }

            // The list is rebuilt from the current selection on every tap.
            mDeleteItem.clear();

            Set<Integer> select = mMemoList.getSelectedIds();

            // With nothing selected the screen closes without deleting anything.
            if (select.size() > 0) {
                // Copying the ids into a list fixes the order for the run and lets the fragment's
                // selection be cleared at once without changing what will be deleted.
                for (int noteid : select) {
                    mDeleteItem.add(noteid);
                }
                onDelete();
            } else {
                finish();
            }
        }
    }

    public void onDelete() {
        if (mRunner == null) {
            mRunner = new Handler();
        }

        // The iterator walks mDeleteItem, so the list must not change while the run is active; the
        // mRunning guard in deleteProcess prevents rebuilding it.
        mDelete = mDeleteItem.iterator();
        mMemoList.deselectAll();

        // The dialog must exist before the first run, because the runnable calls
        // incrementProgressBy on it.
        popupRunDelete();

        mRunning = true;
        mPausing = false;
        mRunner.post(mDeleteRunnable);
    }

    private void popupRunDelete() {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setIndeterminateDrawable(getResources().getDrawable(
                R.drawable.scrubber_progress_horizontal_holo_light));
        mProgressDialog.setTitle(R.string.delete);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The bar's maximum is the number of ids to delete, matching one increment per deleted id.
        mProgressDialog.setMax(mDeleteItem.size());
        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getText(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mRunning = false;
                    }
                });
        mProgressDialog.show();
        mProgressDialog.setProgress(0);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mRunning = false;
            }
        });
        mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mRunning = false;
            }
        });
        mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // While the dialog is up mProgressDialog is non-null, so back is not consumed here
                // and the default cancel applies, which clears mRunning through the cancel
                // listener.
                return ((KeyEvent.KEYCODE_BACK == event.getKeyCode()) && (mProgressDialog == null));
            }
        });
    }

    /**
     * Runs on every resume: clears any search filter, switches the list into delete mode and
     * reloads the adapter and items.
     */
    private void gotoDeleteMode() {
        changeListLayout();

        mMemoList.setSearch(null);
        mMemoList.setDelete(true);
        mMemoList.listAdapterRefresh();
        mMemoList.listItemRefresh();
    }

    public void onSort(int type) {
        // The list is reloaded only when the view type really changes; mViewType starts at 0 in
        // onCreate.
        if (mViewType != type) {
            mMemoList.setViewType(type);
            mMemoList.listAdapterRefresh();
            mViewType = type;
        }
    }

    private void deleteNoteById(int id) {
        // Type and path are read while the database row still exists, because both lookups go by
        // id and the row is deleted on the next step.
        int type = DataBaseUtil.getItemTypeById(this, id);
        String itemPath = DataBaseUtil.getItemPathById(getBaseContext(), id);
        DataBaseUtil.memoDbDeleteByPath(getBaseContext(), itemPath);
        // Type 0 is a folder, anything else a single file
        if (type == 0) {
            Utils.deleteDir(itemPath);
        } else {
            Utils.deleteFile(itemPath);
        }
    }

    public void onDeselectAll() {
        if (mMemoList != null) {
            mMemoList.listItemRefresh();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int count = 0;

        if (mMemoList != null) {
            // The title is rebuilt from the fragment's checked count because string resources may
            // differ after a configuration change.
            count = mMemoList.getCheckItemCount();
        }
        setActionTitle(count);
    }


    @Override
    public void OnMemoListFragmentItemClickCallBack(int id) {

    }

    @Override
    public void OnMemoListFragmentItemLongClickCallBack(int id) {

    }

    @Override
    public void OnMemoListFragmentSelectDoneUpdate(int count) {
        updateActionBar();
    }

    @Override
    public void OnMemoListFragmentClear() {
        mMemoList.deselectAll();
    }

    /**
     * With at least one item checked the bottom bar is enabled at full opacity; otherwise it is
     * disabled at half opacity and the title count stays 0.
     */
    private void updateActionBar() {
        int count = 0;
        if (mMemoList != null && mMemoList.getCheckItemCount() > 0) {
            if (mBottomDone != null) {
                mBottomDone.setAlpha(1.0f);
                mBottomDone.setEnabled(true);
            }
            if (mMenu != null) {
                // When every item is checked the toggle offers deselect-all, otherwise select-all.
                if (mMemoList.getCheckItemCount() == mMemoList.getItemCount()) {
                    mMenu.findItem(R.id.select_action_delete).setIcon(
                            R.drawable.component_check_delete_on);
                    mMenu.findItem(R.id.select_action_delete).setTitle(R.string.deselect_all);

                } else {
                    mMenu.findItem(R.id.select_action_delete).setIcon(
                            R.drawable.component_check_off);
                    mMenu.findItem(R.id.select_action_delete).setTitle(R.string.select_all);
                }
            }

            count = mMemoList.getCheckItemCount();

        } else {
            if (mBottomDone != null) {
                mBottomDone.setAlpha(0.5f);
                mBottomDone.setEnabled(false);
            }

            if (mMenu != null) {
                mMenu.findItem(R.id.select_action_delete).setIcon(R.drawable.component_check_off);
                mMenu.findItem(R.id.select_action_delete).setTitle(R.string.select_all);
            }
        }
        setActionTitle(count);
        TextView complete = (TextView) this.findViewById(R.id.delete_text);
        complete.setText(R.string.complete);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.delete_list, menu);
        // Kept so updateActionBar can change the toggle; until the menu exists mMenu is null and
        // the menu updates are skipped.
        mMenu = menu;
        updateActionBar();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.select_action_delete: {
                if (mMemoList != null) {
                    // Works as a toggle: with 5 items and 2 checked it selects all, and with 5 of
                    // 5 checked it clears all.
                    if (mMemoList.getCheckItemCount() == mMemoList.getItemCount()) {
                        mMenu.findItem(R.id.select_action_delete).setIcon(
                                R.drawable.component_check_off);
                        mMemoList.deselectAll();
                    } else {
                        mMenu.findItem(R.id.select_action_delete).setIcon(
                                R.drawable.component_check_delete_on);
                        mMemoList.selectAll();
                    }
                    updateActionBar();
                }
            }
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setActionTitle(int count) {
        // For a count of 3 the title is the delete string plus " 3", with the digits shown in
        // gray.
        String countString = "" + count;
        String title = new StringBuilder(getString(R.string.delete)).append(" ").append(countString).toString();
        Spannable str = new SpannableString(title);
        // The span starts at the first place the count digits occur in the title and covers their
        // length.
        int i = title.indexOf(countString);
        str.setSpan(new ForegroundColorSpan(0xffbebebe), i, i + countString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mActionBar.setTitle(str);
    }
}
