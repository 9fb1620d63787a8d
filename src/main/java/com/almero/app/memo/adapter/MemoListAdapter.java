package com.almero.app.memo.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.almero.app.memo.R;
import com.almero.app.memo.common.Utils;
import com.almero.app.memo.provider.DataBaseUtil;
import com.almero.app.memo.provider.MemoProvider;
import com.almero.app.memo.recorder.VRUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The memo rows of MemoProvider, newest change first. The view type keeps all rows (0), only memos
 * (1) or only voice memos (2); a search keeps the rows whose title or text holds it. In delete mode
 * each row shows a check box, and the checked rows are kept as a set of memo ids.
 */
public class MemoListAdapter extends CursorAdapter {
	private final Context mContext;
	private final LayoutInflater mInflater;
	private final Set<Integer> mSelectedSet = new HashSet<Integer>();
	private String mSearch;
	private int mViewType = 0;
	private boolean mDeleteMode = false;

	public MemoListAdapter(Context context, String search) {
		super(context, null, false);
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mSearch = search;
		changeCursor(query());
	}

	private Cursor query() {
		StringBuilder where = new StringBuilder();
		List<String> args = new ArrayList<String>();
		if (mViewType == 1) {
			where.append(MemoProvider.ITEM_TYPE + " = 0");
		} else if (mViewType == 2) {
			where.append(MemoProvider.ITEM_TYPE + " = 1");
		}
		if (mSearch != null && mSearch.length() > 0) {
			if (where.length() > 0) {
				where.append(" AND ");
			}
			where.append("(" + MemoProvider.TITLE + " LIKE ? OR " + MemoProvider.CONTENT + " LIKE ?)");
			args.add("%" + mSearch + "%");
			args.add("%" + mSearch + "%");
		}
		return mContext.getContentResolver().query(MemoProvider.CONTENT_URI, MemoProvider.PROJECTION_MEMO,
				where.length() > 0 ? where.toString() : null, args.toArray(new String[args.size()]),
				MemoProvider.DEFAULT_SORT_DESC_ORDER);
	}

	public void refreshCursor(Context context, String search) {
		mSearch = search;
		changeCursor(query());
	}

	public void refreshList() {
		changeCursor(query());
	}

	public void close() {
		changeCursor(null);
	}

	public void setViewType(int type) {
		mViewType = type;
	}

	public void setDeleteView(boolean deleteMode) {
		mDeleteMode = deleteMode;
		notifyDataSetChanged();
	}

	public int getMemoId(int position) {
		Cursor cursor = getCursor();
		if (cursor == null || !cursor.moveToPosition(position)) {
			return 0;
		}
		return cursor.getInt(MemoProvider._ID_IDX);
	}

	public int getMemoListPositonByMemoId(int memoId) {
		for (int i = 0; i < getCount(); i++) {
			if (getMemoId(i) == memoId) {
				return i;
			}
		}
		return -1;
	}

	/** Toggles the check of the row at position; false when there is no such row. */
	public boolean setSelectPosion(int position) {
		if (position < 0 || position >= getCount()) {
			return false;
		}
		Integer id = getMemoId(position);
		if (!mSelectedSet.remove(id)) {
			mSelectedSet.add(id);
		}
		return true;
	}

	public boolean checkSelectedMemo(int position) {
		return mSelectedSet.contains(getMemoId(position));
	}

	public void selectAll() {
		for (int i = 0; i < getCount(); i++) {
			mSelectedSet.add(getMemoId(i));
		}
		notifyDataSetChanged();
	}

	public void deselectAll() {
		mSelectedSet.clear();
		notifyDataSetChanged();
	}

	public Set<Integer> getSelectedSet() {
		return mSelectedSet;
	}

	public int getCheckCount() {
		return mSelectedSet.size();
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return mInflater.inflate(R.layout.list_item, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		int position = cursor.getPosition();
		String headerSort = cursor.getString(MemoProvider.DATE_HEADER_SORT_IDX);
		boolean newDay = true;
		if (position > 0 && cursor.moveToPosition(position - 1)) {
			newDay = !String.valueOf(headerSort).equals(String.valueOf(cursor.getString(MemoProvider.DATE_HEADER_SORT_IDX)));
			cursor.moveToPosition(position);
		}

		long date = cursor.getLong(MemoProvider.DATE_MODIFIED_IDX);
		view.findViewById(R.id.llHeader).setVisibility(newDay ? View.VISIBLE : View.GONE);
		((TextView) view.findViewById(R.id.itemHeader_day)).setText(Utils.getDateOnlyString(context, date, false));

		String title = cursor.getString(MemoProvider.TITLE_IDX);
		if (title == null || title.isEmpty()) {
			title = context.getString(R.string.input_title);
		}
		((TextView) view.findViewById(R.id.list_title_item)).setText(title);

		String text = cursor.getString(MemoProvider.CONTENT_IDX);
		if (cursor.getInt(MemoProvider.ITEM_TYPE_IDX) == 1) {
			text = VRUtil.durationToStringS(cursor.getInt(MemoProvider.VOICE_DURATION_IDX));
		}
		((TextView) view.findViewById(R.id.list_text_item)).setText(text);
		((TextView) view.findViewById(R.id.list_date_item)).setText(Utils.getDateString(context, date, false));

		int attach = cursor.getInt(MemoProvider.TYPES_OF_ATTACHMENTS_IDX);
		showIf(view, R.id.list_icon_image, DataBaseUtil.isContain(1, attach));
		showIf(view, R.id.list_icon_map, DataBaseUtil.isContain(10, attach));
		showIf(view, R.id.list_icon_voice, DataBaseUtil.isContain(100, attach));
		showIf(view, R.id.list_icon_alarm, DataBaseUtil.isContain(1000, attach));

		CheckBox check = (CheckBox) view.findViewById(R.id.list_checkbox);
		check.setVisibility(mDeleteMode ? View.VISIBLE : View.GONE);
		check.setChecked(mSelectedSet.contains(cursor.getInt(MemoProvider._ID_IDX)));
	}

	private static void showIf(View row, int id, boolean show) {
		row.findViewById(id).setVisibility(show ? View.VISIBLE : View.GONE);
	}
}
