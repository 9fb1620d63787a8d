/*
 * A base row for attachments. Subclasses pass their type and item name, build their own content,
 * then call setDeleteButton. The host Context must implement AttachItemListener, because the
 * constructor casts it. Delete and a confirmed change both report back through that listener by
 * item name. One dialog is held in a static field, so all rows share a single tracked change
 * popup, and clear or closeChangeConfirmPopup on any row dismisses it.
 */
package com.almero.app.memo.customview;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.almero.app.memo.R;
import com.almero.app.memo.common.UtilLog;

public class AttachItemView extends RelativeLayout {
    /**
     * These codes pick the delete-button style in setDeleteButton and the dialog texts and
     * follow-up action in changeConfirmPopup. Any other value makes changeConfirmPopup return
     * without showing a dialog.
     */
    protected static final int ATTACHITEM_IMAGEVIEW = 0;
    protected static final int ATTACHITEM_MAPVIEW = 2;
    protected static final int ATTACHITEM_VOICEVIEW = 3;

    protected Context mContext;
    protected AttachItemListener mListener;
    protected int mItemType;
    protected String mItemName;
    protected int mPaddingSize;
    protected int mPaddingTopSize;
    protected int mPaddingBottomSize;
    private int mDeleteMarginSize;
    /**
     * Static, so it is shared by every row and stays set until something dismisses it.
     */
    private static Dialog mChangeDialog = null;
    private ImageView mDeleteButton;
    public AttachItemView(Context context, int itemType, String name) {
        super(context);
        mContext = context;
        mItemType = itemType;
        mItemName = name;
        mListener = (AttachItemListener)context;
        mPaddingSize = (int)context.getResources().getDimensionPixelSize(R.dimen.attachitemview_padding_size);
        mPaddingTopSize = (int)context.getResources().getDimensionPixelSize(R.dimen.attachitemview_padding_top_size);
        mPaddingBottomSize = (int)context.getResources().getDimensionPixelSize(R.dimen.attachitemview_padding_bottom_size);
        mDeleteMarginSize = (int)context.getResources().getDimensionPixelSize(R.dimen.attachitemview_delete_padding_size);
    }

    /**
     * Image rows get a new white icon aligned to the parent's right. Other rows reuse the arrow
     * image in their inflated layout, which must contain arrow_imageview.
     */
    protected void setDeleteButton(ViewGroup infoView, int align) {
        // Releases the drawable of a button set by an earlier call before the reference is
        // replaced.
        if(mDeleteButton != null) {
            mDeleteButton.setImageDrawable(null);
            mDeleteButton = null;
        }
        if(mItemType == ATTACHITEM_IMAGEVIEW) {
            mDeleteButton = new ImageView(mContext);
            mDeleteButton.setImageDrawable(getResources().getDrawable(R.drawable.memo_ic_detail_delete_w));

            mDeleteButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
            RelativeLayout.LayoutParams deleteLayoutParam = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            deleteLayoutParam.setMargins(mDeleteMarginSize, mDeleteMarginSize,
                    mDeleteMarginSize, mDeleteMarginSize);
            deleteLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            infoView.addView(mDeleteButton, deleteLayoutParam);
        } else {
            mDeleteButton = (ImageView)infoView.findViewById(R.id.arrow_imageview);
            mDeleteButton.setImageDrawable(getResources().getDrawable(R.drawable.memo_ic_detail_delete));
        }

        // The name is read at click time, so a name changed through setItemName is the one
        // removed.
        mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener != null) {
                    mListener.removeAttachItembyName(mItemName);
                }
            }
        });
    }

    public int getItemType() {
        return mItemType;
    }

    public String getItemName() {
        return mItemName;
    }

    public void setItemName(String name) {
        // Null is ignored, so the row keeps its last name.
        if(name != null) {
            mItemName = name;
        }
    }

    public AttachItemListener getListener() {
        return mListener;
    }

    public void setListener(AttachItemListener listener) {
        mListener = listener;
    }

    public void clear() {
        // This dismisses the shared popup even when a different row opened it.
        if(mChangeDialog != null) {
            mChangeDialog.dismiss();
            mChangeDialog = null;
        }
        mContext = null;
        mItemName = null;
        // With the listener gone, taps on the row, the delete button and the popup buttons all do
        // nothing.
        mListener = null;

        if(mDeleteButton != null) {
            mDeleteButton.setImageDrawable(null);
            mDeleteButton = null;
        }
    }
    public static void closeChangeConfirmPopup() {
        if(mChangeDialog != null && mChangeDialog.isShowing()) {
            mChangeDialog.dismiss();
            mChangeDialog = null;
        }
    }
    protected void changeConfirmPopup() {
        UtilLog.e("changeConfirmPopup");
        // Closes any popup already open from any row before a new one replaces it in the static
        // field.
        if(mChangeDialog != null && mChangeDialog.isShowing()) {
            mChangeDialog.dismiss();
            mChangeDialog = null;
        }
        int titleId = 0;
        int contentid = 0;

        switch(mItemType) {
        case ATTACHITEM_IMAGEVIEW:
            titleId = R.string.change_image;
            contentid = R.string.change_image_q;
            break;
        case ATTACHITEM_MAPVIEW:
            titleId = R.string.change_map;
            contentid = R.string.change_map_q;
            break;
        case ATTACHITEM_VOICEVIEW:
            titleId = R.string.change_voice;
            contentid = R.string.change_voice_q;
            break;
        default:
            return;
        }

        mChangeDialog = new AlertDialog.Builder(mContext)
            .setTitle(titleId)
            .setMessage(mContext.getString(contentid))
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) { }
            })
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if(mListener != null) {
                        // The item name is passed before the capture call, so the host has it when
                        // the capture starts.
                        mListener.setCurrentAttachItemInfo(mItemName);
                        switch(mItemType) {
                        case ATTACHITEM_IMAGEVIEW:
                            mListener.callPhoto();
                            break;
                        case ATTACHITEM_MAPVIEW:
                            mListener.callMap();
                            break;
                        case ATTACHITEM_VOICEVIEW:
                            mListener.callRecord();
                            break;
                        }
                    }
                }
            })
            .create();
        mChangeDialog.show();
    }
}
