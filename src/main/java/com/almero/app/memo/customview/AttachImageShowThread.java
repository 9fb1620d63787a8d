/*
 * Loads attachment images into ImageViews away from the caller's thread. requestShow stores the
 * latest path for each view in a synchronized map and queues a message. The background looper
 * decodes a resized bitmap and posts it to the show handler, which applies it on the caller's
 * thread. The map is shared by both threads and decides whether a decoded result is still wanted.
 * requestShow and clearQueue use mHandler, so they need startFor to have returned, or
 * onLooperPrepared to have run, before they are called.
 */
package com.almero.app.memo.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.almero.app.memo.common.UtilLog;
import com.almero.app.memo.common.Utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class AttachImageShowThread extends HandlerThread {
    private static final String TAG = "AttachImageDownloader";
    private static final int MSG_DOWNLOAD = 0;

    /**
     * Holds the latest requested path per view, and a repeated requestShow overwrites it. An entry
     * is removed only when its bitmap is applied or when clearQueue runs.
     */
    Map<ImageView, String> requestMap = Collections.synchronizedMap(new HashMap<ImageView, String>());

    Handler mHandler;
    Handler mShowHandler;
    private int mImageSideMargin;
    Context mContext;

    public AttachImageShowThread(Context context, Handler showHandler) {
        super(TAG);
        mContext = context;
        mShowHandler = showHandler;
    }

    public void setImageSideMargin(int margin) {
        mImageSideMargin = margin;
    }

    @Override
    protected void onLooperPrepared() {
        // Built inside onLooperPrepared, so this handler uses the background looper and
        // handleRequest's decoding runs there.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_DOWNLOAD) {
                    ImageView imageView = (ImageView)msg.obj;
                    handleRequest(imageView);
                }
            }
        };
    }

    private void handleRequest(final ImageView imageView) {
        try {
            final String path = requestMap.get(imageView);
            // No entry means the view was already shown or clearQueue ran after this message was
            // sent, so nothing is decoded.
            if(path == null) return;
            final Bitmap bitmap = Utils.getResizeBitmap(mContext, path, mImageSideMargin);

            // The view is only touched on the show handler's thread. If decoding returned null,
            // the entry stays and the view keeps whatever the caller set before the request.
            mShowHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Skip if the view has been re-requested with another path meanwhile
                    if(requestMap.get(imageView) != path)
                        return;
                    if(bitmap != null && imageView != null) {
                        requestMap.remove(imageView);
                        Utils.imageViewClear(imageView);
                        // Sizes the view to the bitmap's pixel dimensions; these params assume the
                        // view's parent is a RelativeLayout.
                        imageView.setLayoutParams(new RelativeLayout.LayoutParams(
                                bitmap.getWidth(), bitmap.getHeight()));
                        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        imageView.setImageBitmap(bitmap);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            UtilLog.e("Error show image");
        }
    }

    /**
     * Starts a thread for a screen's attachment images, shown on the caller's thread with a 32 dp
     * side margin, and returns once its handler takes requests.
     */
    public static AttachImageShowThread startFor(Context context) {
        // new Handler() binds to the calling thread's looper, so startFor must be called from a
        // thread that has one, such as the main thread.
        AttachImageShowThread thread = new AttachImageShowThread(context, new Handler());
        thread.setImageSideMargin(Utils.getPxFromDip(context, 32));
        thread.start();
        // A runnable posted to the looper runs only after onLooperPrepared has assigned mHandler,
        // so waiting on this latch keeps the returned thread from handing requestShow a null
        // handler.
        final CountDownLatch ready = new CountDownLatch(1);
        new Handler(thread.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                ready.countDown();
            }
        });
        try {
            ready.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return thread;
    }

    /**
     * Show runnables that were already posted still run, but they find no map entry and leave
     * their views alone.
     */
    public void clearQueue() {
        mHandler.removeMessages(MSG_DOWNLOAD);
        if(requestMap != null) {
            requestMap.clear();
        }
    }

    public void requestShow(final ImageView imageView, final String path) {
        requestMap.put(imageView, path);
        mHandler.obtainMessage(MSG_DOWNLOAD, imageView).sendToTarget();
    }

}
