/*
 * An attachment row for a voice recording, inflated from add_object_custom_view with a voice icon.
 * It shows the item name as a single-line title and, as sub text, the duration formatted by
 * VRUtil.getPlayTimeString. The base class turns its arrow image into the delete button. Tapping
 * the row opens the change popup, whose confirm path asks the listener to record again. After
 * clear the setters do nothing and the getters return null.
 */
package com.almero.app.memo.customview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.almero.app.memo.R;
import com.almero.app.memo.recorder.VRUtil;

public class AttachItemVoiceView extends AttachItemView implements View.OnClickListener {
    private TextView mTitleTextView;
    private TextView mDurationTextView;

    public AttachItemVoiceView(Context context, String itemName, long duration) {
        super(context, ATTACHITEM_VOICEVIEW, itemName);
        setup(context);
        // The title comes from mItemName, which the base constructor has already set.
        setTitle(mItemName);
        serDuration(duration);
    }

    private void setup(Context context) {
        ViewGroup infoView = (ViewGroup)View.inflate(mContext, R.layout.add_object_custom_view, null);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(
                        R.dimen.attachitemview_height_size));
        layoutParams.setMargins(mPaddingSize, mPaddingTopSize,
                mPaddingSize, mPaddingBottomSize);
        infoView.setLayoutParams(layoutParams);
        infoView.setOnClickListener(this);

        ImageView imageView = (ImageView)infoView.findViewById(R.id.front_imageview);
        imageView.setImageResource(R.drawable.memo_ic_detail_voice);

        mTitleTextView = (TextView)infoView.findViewById(R.id.main_textview);
        // Single-line mode keeps a long item name from growing past the fixed row height set
        // above.
        mTitleTextView.setSingleLine(true);
        mDurationTextView = (TextView)infoView.findViewById(R.id.sub_textview);

        super.setDeleteButton(infoView, R.id.arrow_imageview);
        addView(infoView);
    }

    /**
     * Refreshes both texts, and the title uses the current item name, so a name set through
     * setItemName shows here.
     */
    public void reCreateVoiceView(long duration) {
        setTitle(mItemName);
        serDuration(duration);
    }

    public void setTitle(String text) {
        if(mTitleTextView != null) {
            mTitleTextView.setText(text);
        }
    }

    public String getTitle() {
        return mTitleTextView == null ? null : mTitleTextView.getText().toString();
    }

    /**
     * The duration is passed to VRUtil.getPlayTimeString as given. getDuration returns that
     * formatted text, not the number.
     */
    public void serDuration(long duration) {
        if(mDurationTextView != null) {
            mDurationTextView.setText(VRUtil.getPlayTimeString(duration));
        }
    }

    public String getDuration() {
        return mDurationTextView == null ? null : mDurationTextView.getText().toString();
    }

    @Override
    public void onClick(View view) {
        if(mListener != null) {
            // The popup picks the voice texts and, on confirm, callRecord, from this row's type.
            changeConfirmPopup();
        }
    }

    @Override
    public void clear() {
        super.clear();
        if(mTitleTextView != null) {
            mTitleTextView = null;
        }
        if(mDurationTextView != null) {
            mDurationTextView = null;
        }
    }
}
