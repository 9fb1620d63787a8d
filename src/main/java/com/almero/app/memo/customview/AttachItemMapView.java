/*
 * An attachment row for a map location, inflated from the shared add_object_custom_view layout. It
 * shows a map icon and the address as main text, hides the sub text, and turns the right-hand
 * arrow into a delete button. Tapping the row opens the base class's change popup, whose confirm
 * path asks the listener to pick a map again. The address lives only in the title view, so
 * getAddress reads it back from there and returns null after clear.
 */
package com.almero.app.memo.customview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.almero.app.memo.R;
import com.almero.app.memo.common.Utils;

public class AttachItemMapView extends AttachItemView implements View.OnClickListener {
    private TextView mTitleTextView;
    private TextView mSubTextView;

    public AttachItemMapView(Context context, String itemName) {
        super(context, ATTACHITEM_MAPVIEW, itemName);
        setup(context);
    }

    /**
     * The text views exist only after setup, so setAddress must come second or it would do
     * nothing.
     */
    public AttachItemMapView(Context context, String itemName, String address) {
        super(context, ATTACHITEM_MAPVIEW, itemName);
        setup(context);
        setAddress(address);
    }

    private void setup(Context context) {
        ViewGroup infoView = (ViewGroup)View.inflate(mContext,
                R.layout.add_object_custom_view, null);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(
                        R.dimen.attachitemview_height_size));
        // The height comes from a dimension resource, unlike image rows, which grow to their
        // bitmap.
        layoutParams.setMargins(mPaddingSize, mPaddingTopSize,
                mPaddingSize, mPaddingBottomSize);
        infoView.setLayoutParams(layoutParams);
        infoView.setOnClickListener(this);

        ImageView imageView = (ImageView)infoView.findViewById(R.id.front_imageview);
        imageView.setImageResource(R.drawable.memo_ic_detail_map);

        mTitleTextView = (TextView)infoView.findViewById(R.id.main_textview);

        mSubTextView = (TextView)infoView.findViewById(R.id.sub_textview);
        mSubTextView.setVisibility(GONE);

        // Map rows are not image type, so the base class reuses this layout's arrow_imageview as
        // the delete button.
        super.setDeleteButton(infoView, R.id.arrow_imageview);
        addView(infoView);
    }

    public void setAddress(String address) {
        // Does nothing once clear has nulled the text views.
        if(mTitleTextView != null && mSubTextView != null) {
            Utils.getPlaceNameByAddress(mContext, address);
            mTitleTextView.setText(address);
        }
    }

    public String getAddress() {
        return mTitleTextView == null ? null : mTitleTextView.getText().toString();
    }

    @Override
    public void onClick(View view) {
        if(mListener != null) {
            // There is no read-only branch here; every tap with a listener asks to replace the
            // location.
            changeConfirmPopup();
        }
    }

    @Override
    public void clear() {
        // The base clear runs first, so the shared popup is dismissed before the text views are
        // dropped.
        super.clear();
        if(mTitleTextView != null) {
            mTitleTextView = null;
        }
        if(mSubTextView != null) {
            mSubTextView = null;
        }
    }
}
