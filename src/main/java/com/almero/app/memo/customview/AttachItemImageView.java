/*
 * An attachment row that shows an image file. The constructor wraps one ImageView in a
 * RelativeLayout and adds margins and a delete button only in edit mode. It then at once asks the
 * listener's image thread to load the file at dir/name, with a spinner shown until the bitmap
 * arrives. In edit mode a tap opens the change popup; in any other mode it passes the full path to
 * the listener's image viewer. The listener's image thread must already be started when this view
 * is constructed.
 */
package com.almero.app.memo.customview;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.almero.app.memo.R;
import com.almero.app.memo.common.Utils;

public class AttachItemImageView extends AttachItemView implements View.OnClickListener {
    /**
     * Any other type value gives the read-only mode: no margins, no delete button, and a tap opens
     * the viewer.
     */
    private static final int TYPE_EDIT = 1;

    private String mItemDir;
    private ImageView mImageView;
    private int mViewType;
    public AttachItemImageView(Context context, String itemDir, String name, int type) {
        super(context, ATTACHITEM_IMAGEVIEW, name);
        setup(context, itemDir, type);
    }

    private void setup(Context context, String itemDir, int type) {
        mItemDir = itemDir;
        mViewType = type;
        RelativeLayout mainLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        if(mViewType == TYPE_EDIT) {
            layoutParams.setMargins(mPaddingSize, mPaddingTopSize,
                    mPaddingSize, mPaddingBottomSize);
        }
        mainLayout.setLayoutParams(layoutParams);

        mImageView = new ImageView(context);
        mImageView.setOnClickListener(this);
        mainLayout.addView(mImageView);
        if(mViewType == TYPE_EDIT) {
            super.setDeleteButton(mainLayout, RelativeLayout.LayoutParams.MATCH_PARENT);
        }
        addView(mainLayout);

        reCreateImageView();
    }

    /**
     * Resets the view to the spinner with wrap-content size before each request, because a shown
     * bitmap replaces these params with a fixed pixel size. After clear the view is null and this
     * does nothing.
     */
    public void reCreateImageView() {
        if(mImageView != null) {
            Utils.imageViewClear(mImageView);
            mImageView.setImageResource(R.drawable.progress_spinner);
            mImageView.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT));
            mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            mListener.getImageShowThread().requestShow(mImageView, getImageFullPath());
        }
    }

    public String getImageFullPath() {
        // Example: dir "/m/12" and name "a.jpg" give "/m/12/a.jpg"; a null dir becomes the text
        // "null".
        return new StringBuilder(String.valueOf(mItemDir)).append("/").append(mItemName).toString();
    }
    @Override
    public void onClick(View view) {
        if(mListener != null) {
            if(mViewType == TYPE_EDIT) {
                changeConfirmPopup();
            } else {
                mListener.callImageView(getImageFullPath());
            }
        }
    }

    @Override
    public void clear() {
        // Releases the image before the reference is dropped; later reCreateImageView calls then
        // skip the view.
        Utils.imageViewClear(mImageView);
        mImageView = null;
        super.clear();
    }
}
