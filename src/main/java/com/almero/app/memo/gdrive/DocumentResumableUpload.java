/*
 * Uploads each memo's zip archive into one Google Docs folder through the GData resumable-upload
 * API, skipping, replacing or adding files by name. The constructor stores its inputs and
 * immediately calls run(), which lists the folder once with getFolderDocsListFeed and then handles
 * each memo in order. For each upload, uploadFiles builds a ResumableGDataFileUploader on a
 * single-thread executor and polls FileUploadProgressListener until isDone() reports a final
 * state. The listener's callbacks run on the executor thread; on success they delete the local zip
 * and mark the memo as uploaded in the database. The buildUrl overloads compose feed URLs from
 * MemoConfig.mServerUrl for listing, reading and deleting entries. A failed upload throws
 * IOException and stops the pass.
 */
package com.almero.app.memo.gdrive;

import android.content.Context;
import android.util.Log;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gdata.client.docs.DocsService;
import com.google.gdata.client.media.ResumableGDataFileUploader;
import com.google.gdata.client.uploader.FileUploadData;
import com.google.gdata.client.uploader.ProgressListener;
import com.google.gdata.client.uploader.ResumableHttpFileUploader;
import com.google.gdata.data.Link;
import com.google.gdata.data.docs.DocumentListEntry;
import com.google.gdata.data.docs.DocumentListFeed;
import com.google.gdata.data.media.MediaFileSource;
import com.google.gdata.util.ServiceException;
import com.almero.app.memo.common.MemoConst;
import com.almero.app.memo.common.Utils;
import com.almero.app.memo.provider.DataBaseUtil;
import com.almero.app.memo.provider.MemoDBData;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * One instance performs one upload pass. run() returns nothing, so its results show only as local
 * files removed, database rows updated and log lines.
 */
public class DocumentResumableUpload {

    private static final String TAG = "Memo-DocumentResumableUpload";
    private static final boolean DEBUG = true;

    /**
     * 256 * 1024 * 40 = 10,485,760 bytes (10 MiB), a whole multiple of 256 KiB, sent per resumable
     * chunk.
     */
    private static final int DEFAULT_CHUNK_SIZE = 256*1024*40;
    private static final int MAX_CONCURRENT_UPLOADS = 10;
    /**
     * The same value serves as the progress-tracking interval given to each uploader and as the
     * millisecond sleep in the wait loop of uploadFiles.
     */
    private static final int PROGRESS_UPDATE_INTERVAL = 10;

    private static final String DEFAULT_DOCLIST_FEED_URL =
            "https://docs.google.com/feeds/default/private/full";
    /**
     * run() prefixes this with MemoConfig.mServerUrl and appends "/" + folderResourceId +
     * "/contents", so the upload session targets the parent folder.
     */
    private static final String DEFAULT_RESUMABLE_UPLOAD_PATH =
            "/feeds/upload/create-session/default/private/full";

    /**
     * Path fragments joined under URL_FEED by buildUrl; for example URL_DEFAULT + URL_DOCLIST_FEED
     * + "/" + id + URL_FOLDERS gives /feeds/default/private/full/<id>/contents.
     */
    private final String URL_FEED                  = "/feeds";
    private final String URL_DOCLIST_FEED          = "/private/full";
    private final String URL_DEFAULT               = "/default";
    private final String URL_FOLDERS               = "/contents";

    private final String URL_CATEGORY_DOCUMENT     = "/-/document";
    private final String URL_CATEGORY_SPREADSHEET  = "/-/spreadsheet";
    private final String URL_CATEGORY_PDF          = "/-/pdf";
    private final String URL_CATEGORY_PRESENTATION = "/-/presentation";
    private final String URL_CATEGORY_STARRED      = "/-/starred";
    private final String URL_CATEGORY_TRASHED      = "/-/trashed";
    private final String URL_CATEGORY_FOLDER       = "/-/folder";
    private final String URL_CATEGORY_EXPORT       = "/Export";

    private final String PARAMETER_SHOW_FOLDERS    = "showfolders=true";
    private final String PARAMETER_HIDE_FOLDERS    = "showfolders=false";

    PrintStream output;
    
  /**
   * Service used for every feed read, entry read, delete and upload in this class.
   */
  private final DocsService docs;

  public final static String DEFAULT_HOST = "docs.google.com";

  private String filepath;
  /**
   * Passed as the domain argument of the three-argument buildUrl.
   */
  private String host = DEFAULT_HOST;
  /**
   * The target folder; when null, run() does nothing.
   */
  private final DocumentListEntry parentEntry;
  /**
   * run() handles one element per iteration, in list order.
   */
  private ArrayList<MemoDBData> mAllMemoDatas;
  private Context mContext;

  /**
   * Construction runs the whole upload pass through run(). IOException and ServiceException are
   * printed and rethrown to the caller; an InterruptedException is printed and the thread's
   * interrupt status is set again.
   */
  public DocumentResumableUpload(Context context, DocsService docs,DocumentListEntry parentEntry,ArrayList<MemoDBData> AllMemoItems) throws IOException, ServiceException {
      Log.e(TAG, "DocumentResumableUpload() "+filepath);
      // Every field run() reads (mAllMemoDatas, mContext, docs, parentEntry) is assigned before
      // run() is called below; moving the call earlier would make it see nulls.
      mAllMemoDatas = AllMemoItems;
      mContext = context;
      this.docs = docs;
      filepath = filepath;
      this.parentEntry = parentEntry;
      try{
          run();
      } catch (IOException e1) {
          e1.printStackTrace();
          throw e1;
      } catch (ServiceException e1) {
          e1.printStackTrace();
          throw e1;
      } catch (InterruptedException e1) {
          e1.printStackTrace();
          Thread.currentThread().interrupt();
      }
    
  }

  /**
   * Logs one line of the form " -- title [parent title]... resourceId", with one bracket for each
   * parent link.
   */
  public void printDocumentEntry(DocumentListEntry doc) {
    StringBuffer outputBuffer = new StringBuffer();
    outputBuffer.append(" -- " + doc.getTitle().getPlainText() + " ");
    if (!doc.getParentLinks().isEmpty()) {
      for(Link link : doc.getParentLinks()) {
        outputBuffer.append("[" + link.getTitle() + "] ");
      }
    }
    outputBuffer.append(doc.getResourceId());
    if (DEBUG)
        Log.e(TAG, "printDocumentEntry():" + outputBuffer);


  }


  /**
   * Uploads one file and blocks until it is finished. The list-and-loop shape drives exactly one
   * uploader. It returns the entries the listener parsed, and a completed upload whose response
   * could not be read is simply absent from that collection rather than raising an error.
   */
  public Collection<DocumentListEntry>
  uploadFiles(String url,String upfile,int chunkSize,MemoDBData data) throws IOException, ServiceException, InterruptedException {

    // Setup the reporting and completion tracking.
    FileUploadProgressListener listener =
        new FileUploadProgressListener(upfile,data);
    // A single thread runs the chunk uploads and listener callbacks, while the calling thread only
    // polls.
    ExecutorService executor = Executors.newSingleThreadExecutor();

    // Setup the requests, tell the listener to track them and start the uploads.
    List<ResumableGDataFileUploader> uploaders = Lists.newArrayList();
    MediaFileSource mediaFile = getMediaFileSource(upfile);
    ResumableGDataFileUploader uploader =
          new ResumableGDataFileUploader.Builder(
              docs, new URL(url),
              mediaFile,
              null)
          .title(mediaFile.getName())  // Set title to file name.
          .chunkSize(chunkSize)
          .executor(executor)
          .trackProgress(listener, PROGRESS_UPDATE_INTERVAL)
          .build();
      uploaders.add(uploader);
      listener.listenTo(uploaders);
      for (ResumableGDataFileUploader queued : uploaders) {
          queued.start();
      }

    // Wait until all uploads are complete.
      while (!listener.isDone()) {

          try {
              Thread.sleep(PROGRESS_UPDATE_INTERVAL);
          } catch (InterruptedException ie) {
            // If the main thread is interrupted, report what is known, stop the executor and rethrow.
              listener.printResults();
              executor.shutdownNow();
            throw ie;
          }
      }
      // The loop ends only once the listener reports done, so the executor is idle here;
      // awaitTermination waits for its thread to stop before results are read.
      executor.shutdownNow();
      executor.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);

      // Report results to the log; a failed upload fails the pass.
      listener.printResults();
      // Throwing here propagates out of run()'s loop, so memos after a failed one are not
      // processed in this pass.
      if (!listener.failed.isEmpty())
          throw new IOException("Failed to upload " + upfile);

      return listener.getUploaded();
  }

  /**
   * The MIME type comes from the file name's extension via
   * DocumentListEntry.MediaType.fromFileName; for run() that is always a ".zip" name.
   */
  private MediaFileSource getMediaFileSource(String fileName) {
    File file = new File(fileName);
    MediaFileSource mediaFile = new MediaFileSource(file,
        DocumentListEntry.MediaType.fromFileName(file.getName()).getMimeType());
    return mediaFile;
  }

  /**
   * Delegates with the instance host; a null path yields a null URL and not an exception.
   */
  private URL buildUrl(String path , String[] parameters) throws MalformedURLException{
      if(path == null){
          return null;
      }
      else
          return buildUrl(host, path , parameters);
  }
  /**
   * Same as the two-argument form with no query parameters.
   */
  private URL buildUrl(String path) throws MalformedURLException{
      if(path == null){
          return null;
      }
      else
          return buildUrl(path ,null);
  }
  
 
  /**
   * Builds mServerUrl + "/feeds" + path and, if any parameters are given, "?" followed by them
   * joined with "&". Example: path "/default/private/full/abc/contents" with {"showfolders=false"}
   * gives mServerUrl + "/feeds/default/private/full/abc/contents?showfolders=false".
   */
  private URL buildUrl(String domain , String path , String[] parameters) throws MalformedURLException{
      if(path == null){
          return null;
      }
      StringBuffer url = new StringBuffer();
      url.append(MemoConfig.mServerUrl+URL_FEED+path);
      if(parameters != null && parameters.length > 0){
          url.append("?");
          for(int i=0 ; i< parameters.length ; i++){
              url.append(parameters[i]);
              if(i != (parameters.length -1)){
                  url.append("&");
              }
          }
         
      }
      return new URL(url.toString());
  }
  /**
   * Linear scan for an entry whose filename equals fn exactly (case-sensitive). A null fn or null
   * feed gives false.
   */
  public boolean isSameFname(String fn,DocumentListFeed flists){
      boolean ret = false;
      if(fn != null && flists != null){
          Log.d(TAG,"isSameFname fn:"+fn);
          Iterator i = flists.getEntries().iterator();
          while(i.hasNext()){
              DocumentListEntry doc = (DocumentListEntry)i.next();
              String gdfn = doc.getFilename();
              Log.d(TAG,"gdfn:"+gdfn);
              if(fn.equals(gdfn)){
                  return true;
              }
          }
      }
      return ret;
  }
  /**
   * Permanently deletes only the first entry whose filename matches, then returns true; returns
   * false when nothing matches or an argument is null.
   */
  public boolean DeleteFileGD(String fn,DocumentListFeed flists) throws MalformedURLException, IOException, ServiceException{
      boolean ret = false;
      if(fn != null && flists != null){
          Log.d(TAG,"DeleteFileGD fn:"+fn);
          Iterator i = flists.getEntries().iterator();
          while(i.hasNext()){
              DocumentListEntry doc = (DocumentListEntry)i.next();
              String gdfn = doc.getFilename();
              Log.d(TAG,"gdfn:"+gdfn);
              if(fn.equals(gdfn)){
                  if(DEBUG) Log.d(TAG, "run()" + doc.getType() + ", " + doc.getFilename() +
                          " resourceId: " + doc.getResourceId());
            
                  // The true flag appends "?delete=true" in trashObject, so the entry is deleted
                  // outright rather than moved to trash.
                  trashObject(doc.getResourceId(),true);
                  return true;                  
              }
          }
      }
      return ret;
  }
  void run() throws IOException, ServiceException, InterruptedException{
      if (parentEntry != null) {
          int chunkSize = DEFAULT_CHUNK_SIZE;
          List<String> files = Lists.newArrayList();
          files.add(filepath);
          // Upload target and remote listing both use this one folder id.
          String folderResourceId = parentEntry.getResourceId();
          if(DEBUG) Log.e(TAG,"run() folderResourceId:"+folderResourceId);
          String URL = MemoConfig.mServerUrl + DEFAULT_RESUMABLE_UPLOAD_PATH + "/" +folderResourceId+URL_FOLDERS;
          DocumentListFeed maindocListFeed =null;
          // A failed folder listing is rethrown, so no memo is uploaded again as a new file.
          try{
              // Listed once before the loop, so the name checks below compare against the folder
              // as it was at the start of the pass, not including files uploaded during it.
              maindocListFeed = getFolderDocsListFeed(parentEntry.getResourceId(),true);
          } catch (MalformedURLException e1) {
              e1.printStackTrace();
              throw e1;
          } catch (IOException e1) {
              e1.printStackTrace();
              throw e1;
          } catch (ServiceException e1) {
              e1.printStackTrace();
              throw e1;
          }
          MemoDBData mData;
          String uploadvalue;
          int len = mAllMemoDatas.size();
          for(int i=0 ; i<len ; i++){
              mData = mAllMemoDatas.get(i);
              uploadvalue = mData.UPLOADED ;
              if(DEBUG) Log.e(TAG,"uploadvalue:"+uploadvalue);
              String fp = mData.ITEM_PATH;
              // Takes the last path segment; with no "/", lastIndexOf returns -1 and the whole
              // ITEM_PATH is used. Example: "/sdcard/memo/123" becomes "123", then "123.zip"
              // below, uploaded from MemoConst.MEMO_ZIP_PATH + "/123.zip".
              String fn = fp.substring(fp.lastIndexOf("/") + 1, fp.length());
              fn = fn+".zip";
              
              if(DEBUG) Log.d(TAG,"fn:"+fn);
              String up_fn;
              if(isSameFname(fn , maindocListFeed)){
                  // Reached only when a same-named remote file exists, and UPLOADED must then be
                  // non-null since equals is called on it. A value of "1" means the remote copy is
                  // kept and no upload happens.
                  if(uploadvalue.equals("1")){
                      //Not delete GD,but delete only going to upload file.
                      up_fn = MemoConst.MEMO_ZIP_PATH+"/"+fn;
                      Utils.deleteFile(up_fn);
                  }else{
                      //delete the existing file on google, then upload.
                      DeleteFileGD(fn,maindocListFeed);
                      up_fn = MemoConst.MEMO_ZIP_PATH+"/"+fn;
                      uploadFiles(URL, up_fn, chunkSize,mData);
                  }
              }else{
                  //no same file in google
                  up_fn = MemoConst.MEMO_ZIP_PATH+"/"+fn;
                  uploadFiles(URL, up_fn, chunkSize,mData);
              }
          }
      } 
    
    
  }
  /**
   * When showFolder is true the URL carries no query; when false it adds "showfolders=false". A
   * null folder id returns null without a request.
   */
  public DocumentListFeed getFolderDocsListFeed(String folderResourceId,boolean showFolder) throws IOException, MalformedURLException, ServiceException{
      if (folderResourceId == null) {
          return null;
        }
      DocumentListFeed feed;
      String[] parameters = new String[1];
      parameters[0] = PARAMETER_HIDE_FOLDERS;
      URL url;
      if (showFolder) {
          url = buildUrl(URL_DEFAULT+URL_DOCLIST_FEED+"/"+folderResourceId+URL_FOLDERS);
      } else {
          url = buildUrl(URL_DEFAULT+URL_DOCLIST_FEED+"/"+folderResourceId+URL_FOLDERS, parameters);
      }
      feed = docs.getFeed(url, DocumentListFeed.class);
      return feed;
    
  }
  /**
   * Fetches a single entry by resource id; a null id returns null without a request.
   */
  public DocumentListEntry getDocsListEntry(String resourceId) throws IOException, MalformedURLException, ServiceException {
      
      if (resourceId == null) {
          return null;
      }
      URL url;
      DocumentListEntry document = null;
      url = buildUrl(URL_DEFAULT+URL_DOCLIST_FEED+"/"+resourceId);
      document = docs.getEntry(url, DocumentListEntry.class);
      return document;
    
  }
  /**
   * The current ETag is read with an extra request first and sent with the delete. Does nothing
   * when resourceId is null.
   */
  public void trashObject(String resourceId , boolean delete) throws IOException, MalformedURLException, ServiceException{
      if(resourceId != null){
          String file_url = URL_DEFAULT+URL_DOCLIST_FEED+"/"+resourceId;
          if(delete){
              file_url += "?delete=true";
          }
          URL url = buildUrl(file_url);
          docs.delete(url, getDocsListEntry(resourceId).getEtag());
      }

  }

  /** Tracks the progress of file uploads. */
  private class FileUploadProgressListener implements ProgressListener {

    /** Collection of all active uploaders. */
    private Collection<ResumableGDataFileUploader> trackedUploaders = Lists.newArrayList();
    /** Number of active trackedUploaders. */
    private int pendingRequests;
    /** Mark as true once processing of all results is complete. */
    boolean processed;

    /** List of files which sucessfully uploaded. */
    Map<String, DocumentListEntry> uploaded = Maps.newHashMap();
    /**List of file which failed to upload.*/
    Map<String, String> failed = Maps.newHashMap();
    /**
     * Local zip path deleted after a completed upload.
     */
    String upfile;
    /**
     * Memo whose row is marked uploaded after completion, by its _ID.
     */
    MemoDBData mData;

    public FileUploadProgressListener(String up_fn,MemoDBData data) {
        upfile=up_fn;
        mData = data;
      pendingRequests = 0;
    }

    /**
     * Must be called before the uploaders start; until then pendingRequests is 0 and the first
     * checks in isDone() would not wait on them.
     */
    public void listenTo(Collection<ResumableGDataFileUploader> uploaders) {
      trackedUploaders.addAll(uploaders);
      pendingRequests = trackedUploaders.size();
    }

    /**
     * synchronized, like isDone(), so executor callbacks and the caller's polling never update or
     * read pendingRequests at the same time.
     */
    @Override
    public synchronized void progressChanged(ResumableHttpFileUploader uploader) {

      FileUploadData data = (FileUploadData) uploader.getData();

      String fileId = data.getFileName();

      switch (uploader.getUploadState()) {
        case NOT_STARTED:
          if (DEBUG) Log.e(TAG, fileId + ":" + "Not Started");
          break;
        case IN_PROGRESS:
          if (DEBUG) {
              
              // getProgress() is a fraction; for example 0.42 is logged as " 42%".
              Log.e(TAG, fileId + ":" + String.format("%3.0f", uploader.getProgress() * 100) + "%");
          }
          break;
        // Both terminal states decrement pendingRequests once per uploader. That is what lets
        // isDone() return true, so the wait loop in uploadFiles ends on failure as well as on
        // success. Only a completed upload removes the zip and marks the memo uploaded.
        case CLIENT_ERROR:
          pendingRequests--;
          if (DEBUG) Log.e(TAG, fileId + ": Failed");
          break;
        case COMPLETE:
          Utils.deleteFile(upfile);
          DataBaseUtil.updateDB_uploaded(mContext.getContentResolver(),mData._ID ,true);
          pendingRequests--;
          if (DEBUG) Log.e(TAG, fileId + ": Completed");
          break;
        }
    }

    /**
     * Returns false while any request is pending. Otherwise it checks each uploader's own done
     * state, then, on the first full pass only, sorts uploaders into uploaded or failed and sets
     * processed.
     */
    public synchronized boolean isDone() {
      if (pendingRequests > 0) {
        return false;
      }
      if (processed) {
        return true;
      }

      // Make sure that trackedUploaders are all done. Note that we should never reach here if this
      // is not the case.
      for (ResumableGDataFileUploader uploader : trackedUploaders) {
        if (!uploader.isDone()) {
          return false;
        }
      }

      // At this point there are no outstanding requests for any of the trackedUploaders uploaders,
      // and all uploads reached a final state. Process the results (either store the DocumentEntry
      // of uploads, or log the failed uploads).
      for (ResumableGDataFileUploader uploader : trackedUploaders) {
        FileUploadData data = (FileUploadData) uploader.getData();
        String fileId = data.getFileName();

        switch(uploader.getUploadState()){
          case COMPLETE:
            try {
                // If the response cannot be read or parsed, the file is logged but put in neither
                // map, so uploadFiles does not throw for it.
                DocumentListEntry entry = uploader.getResponse(DocumentListEntry.class);
                uploaded.put(fileId, entry);
            } catch (IOException e) {
                Log.e(TAG, "Upload completed, but unexpected error reading server response");
                continue;
            } catch (ServiceException e) {
                Log.e(TAG, "Upload completed, but failed to parse server response");
                continue;
            }
            continue;
          case CLIENT_ERROR:
            if (DEBUG) Log.e(TAG, "Failed at " + uploader.getProgress());
            // The value records the progress fraction reached; any entry here makes uploadFiles
            // throw.
            failed.put(fileId, "Failed at " + uploader.getProgress());
            continue;
          }
        }

      processed = true;

        if (DEBUG) Log.e(TAG, "Listenr-isDone() All requests done!!");

      return true;
    }

    /**
     * Returns null while uploads are still outstanding; callers in this file call it only after
     * isDone() is true.
     */
    public synchronized Collection<DocumentListEntry> getUploaded() {
      if (!isDone()) {
        return null;
      }
      return uploaded.values();
    }

    /**
     * Logs nothing until isDone() is true, so calling it on interrupt before completion is silent.
     */
    public synchronized void printResults() {
      if (!isDone()) {
        return;
      }
        if (DEBUG) Log.e(TAG, "Listenr-printResults() " + uploaded.size() + ", " + failed.size());

        if ( uploaded.size() > 0) {
            if (DEBUG) Log.e(TAG, "Listenr-printResults() Successfully Uploaded.");
            for (Map.Entry<String, DocumentListEntry> entry : uploaded.entrySet()) {
                printDocumentEntry(entry.getValue());
            }
        }

        if (failed.size() > 0) {
            if (DEBUG) Log.e(TAG, "Listenr-printResults() Failed to upload.");
            for (Map.Entry<String, String> error : failed.entrySet()) {
                if (DEBUG) Log.e(TAG, "Listenr-printResults() Failed.." + error.getKey() + ":" + error.getValue());
            }
        }
    }
    /**
     * Same line format as the outer printDocumentEntry, under a different log prefix.
     */
    public void printDocumentEntry(DocumentListEntry doc) {
        StringBuffer outputBuffer = new StringBuffer();
        outputBuffer.append(" -- " + doc.getTitle().getPlainText() + " ");
        if (!doc.getParentLinks().isEmpty()) {
          for(Link link : doc.getParentLinks()) {
            outputBuffer.append("[" + link.getTitle() + "] ");
          }
        }
        outputBuffer.append(doc.getResourceId());
        if (DEBUG)
            Log.e(TAG, "Listenr-printDocumentEntry():" + outputBuffer);
      }
  }
}
