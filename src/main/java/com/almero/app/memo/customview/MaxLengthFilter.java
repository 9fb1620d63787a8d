/*
 * An input filter that keeps LengthFilter's truncation and adds a callback when typing runs into
 * the limit.
 */
package com.almero.app.memo.customview;

import android.text.InputFilter;
import android.text.Spanned;

public class MaxLengthFilter extends InputFilter.LengthFilter {
    private int maxLength;
    private int preMaxLength;
    private Callback mCallBack;

    public interface Callback {
        public void onMaxLengthReached();
    }

    public MaxLengthFilter(int max, Callback iCallBack) {
        super(max);
        maxLength = max;
        mCallBack = iCallBack;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
            int dend) {
        // Lengths are taken before filtering, so destSize is the text length before this edit.
        int destSize = dest.length();
        int srcSize = source.length();
        CharSequence sourceText = super.filter(source, start, end, dest, dstart, dend);

        // Notify once each time input is attempted while the text is already at the limit
        if (mCallBack != null) {
            // Example with max 10: a keystroke at length 10, after the previous call saw 9, fires
            // the callback. Further keystrokes at 10 see preMaxLength 10 and stay silent until the
            // length changes, and deletions, whose source is empty, never fire.
            if (destSize >= maxLength && destSize != preMaxLength && srcSize > 0) {
                mCallBack.onMaxLengthReached();
            }
        }
        // Updated on every call, even when there is no callback.
        preMaxLength = destSize;

        return sourceText;
    }
}
