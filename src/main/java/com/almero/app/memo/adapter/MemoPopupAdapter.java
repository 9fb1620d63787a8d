package com.almero.app.memo.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.almero.app.memo.R;

/**
 * The items of a long-press popup; an item whose flag is false is shown but can't be chosen.
 */
public class MemoPopupAdapter extends ArrayAdapter<CharSequence> {
	private final boolean[] mSets;

	public MemoPopupAdapter(Context context, CharSequence[] items, boolean[] sets) {
		super(context, R.layout.simple_list_item_1, items);
		mSets = sets;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return mSets[position];
	}
}
