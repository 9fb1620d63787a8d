package com.almero.app.memo.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.almero.app.memo.R;

/**
 * The apps a memo can be shared with: each row is an app's icon and label.
 */
public class MemoSharedListAdapter extends BaseAdapter {
	private final LayoutInflater mInflater;
	private final CharSequence[] mItems;
	private final Drawable[] mIcons;

	public MemoSharedListAdapter(Context context, CharSequence[] items, Drawable[] icons) {
		mInflater = LayoutInflater.from(context);
		mItems = items;
		mIcons = icons;
	}

	@Override
	public int getCount() {
		return mItems.length;
	}

	@Override
	public Object getItem(int position) {
		return mItems[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : mInflater.inflate(R.layout.memo_shared_item, parent, false);
		((ImageView) view.findViewById(R.id.shared_icon)).setImageDrawable(mIcons[position]);
		((TextView) view.findViewById(R.id.shared_text)).setText(mItems[position]);
		return view;
	}
}
