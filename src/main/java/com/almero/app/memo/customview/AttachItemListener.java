/*
 * Callbacks from attachment rows to their host, which rows get by casting their Context, plus the
 * shared image thread.
 */
package com.almero.app.memo.customview;

public interface AttachItemListener {
    public int removeAttachItembyName(String itemName);
    public void setCurrentAttachItemInfo(String itemName);
    public void callPhoto();
    public void callImageView(String path);
    public void callMap();
    public void callRecord();
    public AttachImageShowThread getImageShowThread();

}
