/*
 * Syncs local memos with a folder on the Google Docs list service through the GData DocsService
 * client. process() stores the context and callback and creates the service.
 * authenticatedClientLogin() then applies MemoConfig.mAuthToken, finds or creates the FOLDER_NAME
 * folder and lists its contents. It lets PreProcess pick and zip the memos that are not there yet,
 * hands them to DocumentResumableUpload and reports through Callback. Every request URL comes from
 * the buildUrl overloads, built from MemoConfig.mServerUrl plus "/feeds" and a path. Methods that
 * use service need process() first, and close() drops every reference afterwards.
 */
package com.almero.app.memo.gdrive;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.gdata.client.docs.DocsService;
import com.google.gdata.data.DateTime;
import com.google.gdata.data.MediaContent;
import com.google.gdata.data.PlainTextConstruct;
import com.google.gdata.data.docs.DocumentEntry;
import com.google.gdata.data.docs.DocumentListEntry;
import com.google.gdata.data.docs.DocumentListFeed;
import com.google.gdata.data.docs.FolderEntry;
import com.google.gdata.data.media.MediaByteArraySource;
import com.google.gdata.data.media.MediaSource;
import com.google.gdata.util.ServiceException;
import com.almero.app.memo.provider.MemoDBData;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.util.ByteArrayBuffer;

public class GoogleDriveSyncProc 
{
	private static final String TAG = "Memo-GoogleDriveSyncProc";
	private static final boolean DEBUG = true;
	
	private DocsService service;
	private Context mContext;
	private ContentResolver mContentResolver;
	private boolean mRunning;
    private boolean mPausing;
	/**
	 * Set by setStopSync() and cleared by process(); in this class it is read once, after the
	 * upload step, so a stop request does not cut short the listing or zipping already under way.
	 */
	private boolean mStop_Sync;
	/**
	 * Folder entry found or created by authenticatedClientLogin(); it stays set between runs until
	 * close() clears it.
	 */
	private DocumentListEntry mMainFolder;
	
	private final String URL_DEFAULT = "/default";
	private final String URL_FOLDERS = "/contents";
	private final String URL_DOCLIST_FEED = "/private/full";
	public static final String DEFAULT_HOST = "docs.google.com";
	public static final String AUTH_TOKEN_TYPE = "writely";
	
	private final String host = DEFAULT_HOST;
	private final String URL_FEED = "/feeds";
	private final String URL_CATEGORY_FOLDER = "/-/folder";
	private final String URL_CATEGORY_DOCUMENT = "/-/document";
	private final String PARAMETER_SHOW_FOLDERS = "showfolders=true";
	private final String PARAMETER_HIDE_FOLDERS = "showfolders=false";
	
	private Handler mRunner;
    private static final String[] PROJECTION_NOTE_DETAIL = new String[] {
    };
    public static final String FOLDER_NAME = "VEGA-MEMO";
    
    private PreProcess mPreProc;
    private ArrayList<MemoDBData> mArrMemoData;
    private ArrayList<String> mSyncedId;
    
    private List<Integer> mDeleteItem;
    private Iterator<Integer> mDelete;
    
    private Callback mCallBack;
    
	/**
	 * OnMemoSyncFinish gets true on completion and false when a stop was requested; OnMemoSyncFail
	 * follows a URL, I/O or service error. No callback is made when service is null or the folder
	 * feed comes back null.
	 */
	public interface Callback {
		void OnMemoSyncFinish(boolean success);
		void OnMemoSyncFail();
	}
	
	public GoogleDriveSyncProc()
	{
	}
	
	/**
	 * Releases the context, service, cached folder, id and delete lists, handler and callback;
	 * process() must run again before the next sync.
	 */
	public void close() 
	{
		mContext = null;
		mContentResolver = null;
		service = null;
		mContentResolver= null;
		mMainFolder = null;
		if ( mSyncedId != null )
			 mSyncedId.clear();
		mSyncedId = null;
		
		if ( mDeleteItem != null )
			mDeleteItem.clear();
		mDeleteItem = null;
		mDelete = null;
		mRunner = null;
		mCallBack = null;
	}

	public void setStopSync()
	{
		mStop_Sync = true;
	}
	
	/**
	 * Must precede authenticatedClientLogin(): it resets the stop flag, stores the callback and
	 * creates a fresh DocsService on every call, while mSyncedId is created only once and kept
	 * until close().
	 */
	public void process( Context context, Callback callback ) 
	{
		Log.e(TAG, "process()");

		mStop_Sync = false;
		mCallBack = callback;
		
		mContext = context;
		mContentResolver = mContext.getContentResolver();
		
		if ( mSyncedId == null )
		mSyncedId = new ArrayList<String>();
		
		service = new DocsService( "ALMERO-MEMO-v1" );	
	}

	private URL buildUrl( final String path )
			throws MalformedURLException 
	{
			// A null path yields null from every overload instead of a URL.
			return (( path == null )? null : buildUrl( path, null ));
	}

	private URL buildUrl( final String path, final String[] parameters ) 
			throws MalformedURLException 
	{
			return ((path == null)? null : buildUrl(host, path, parameters));
	}
	
	private URL buildUrl( final String host, final String path, final String[] parameters )
			throws MalformedURLException 
	{
		if (path == null)
			return null;

		final StringBuffer url = new StringBuffer();
		url.append(MemoConfig.mServerUrl + URL_FEED + path);
		// Parameters follow a single '?' and are joined with '&', e.g. {"a", "b"} gives "?a&b"; a
		// null or empty array adds nothing.
		if ((parameters != null) && (parameters.length > 0)) {
			url.append("?");
			for (int i = 0; i < parameters.length; i++) {
				url.append(parameters[i]);
				if (i != (parameters.length - 1))
					url.append("&");
			}
		}

		return new URL(url.toString());
	}
	
	public void authenticatedClientLogin( ) 
	{
		Log.e(TAG, "authenticatedClientLogin()");
		
		// Works on a local copy of the field, so nothing is done when process() has not created
		// the service yet.
		DocsService service = this.service;
		try 
		{
			
			if ( service != null )
			{
				// The token must be set before the first feed request below, which would otherwise
				// be sent without it.
				service.setUserToken(MemoConfig.mAuthToken);
				DocumentListFeed feed = getDocsListFeed("folders");
				if ( feed != null )
				{
					Log.e(TAG, "authenticatedClientLogin()- " + feed.getEntries().size() );
					for ( DocumentListEntry entry : feed.getEntries() )
					{
						Log.e(TAG, "authenticatedClientLogin()-- " + entry.getTitle().getPlainText() );
						// The first entry whose plain-text title equals FOLDER_NAME wins; any
						// later folder with the same title is ignored.
						if ( entry != null && entry.getTitle().getPlainText().equals( FOLDER_NAME ) )
						{
							Log.e(TAG, "authenticatedClientLogin() VEGA-MEMO");
							mMainFolder = entry;
							break;
						}
					}
				
					if ( mMainFolder == null )
					{
						DocumentListEntry newEntry;
						// With no match, the folder is inserted at the root document list.
						newEntry = createNewFolder( FOLDER_NAME );
						mMainFolder = newEntry;
					}
					
					if ( mMainFolder != null )
					{
						String fRId = mMainFolder.getResourceId();
						Log.d(TAG, "fRId:" + fRId );
						DocumentListFeed mLF = null;
						
						
						// A failure while listing the folder is logged and rethrown, so the sync
						// fails instead of treating every local memo as missing remotely.
						try {
							// Passing true adds no showfolders parameter, so the listing uses the
							// server's default for folders.
							mLF = getFolderDocsListFeed(mMainFolder.getResourceId(), true );
							for (DocumentListEntry entry: mLF.getEntries()) {
								String gdfn = entry.getFilename();
								Log.d(TAG, "gdfn:" + gdfn);	
							}
							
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
						
						// PreProcess compares this listing with the local database and returns the
						// memos to send, already zipped.
						mPreProc = new PreProcess(  mContext, null );
						mArrMemoData  = mPreProc.request(mLF);
						
						if(mArrMemoData!=null){
							int len = mArrMemoData.size();
							if(len>0){
								// Receives the service, target folder and memo list; nothing is
								// constructed when the list is null or empty.
								new DocumentResumableUpload( mContext, service, mMainFolder, mArrMemoData );
							}
						}
						
						if( mStop_Sync)
						{
							mCallBack.OnMemoSyncFinish(false);
							return;
						}
						
						// The last sync time is recorded only when the run finishes without a stop
						// request.
						MemoConfig.mLastSyncTime = System.currentTimeMillis();
						mCallBack.OnMemoSyncFinish(true);
						
					}
				}				
			}
		} 
		catch (MalformedURLException e) 
		{
			e.printStackTrace();
			mCallBack.OnMemoSyncFail();
		}
		catch (IOException e) 
		{
			e.printStackTrace();
			mCallBack.OnMemoSyncFail();
		} 
		catch (ServiceException e) 
		{
			e.printStackTrace();
			mCallBack.OnMemoSyncFail();
		}
	}
	
	/**
	 * Copies the media at exportUrl byte by byte into filepath, creating or overwriting that file;
	 * both streams are closed in finally, and any error is passed to the caller.
	 */
	public void downloadZipFile( String exportUrl, final String filepath )
			throws IOException, MalformedURLException, ServiceException
	{
		Log.e(TAG, "downloadZipFile() exportUrl:" + exportUrl + ", filepath:" + filepath );
		
		MediaContent mc = new MediaContent();
		mc.setUri(exportUrl.toString());
		MediaSource ms = service.getMedia(mc);

		InputStream inStream = null;
		FileOutputStream outStream = null;

		try 
		{
			inStream = ms.getInputStream();
			outStream = new FileOutputStream( filepath );

			int c;
			while ((c = inStream.read()) != -1) {
				outStream.write(c);
			}

		} 
		finally 
		{
			if (inStream != null) {
				inStream.close();
			}
			if (outStream != null) {
				outStream.flush();
				outStream.close();
			}
		}
	}
	
	/**
	 * Reads the whole response into memory and decodes it with the platform default charset, then
	 * keeps at most the first 10000 characters; a null URL returns null with no request.
	 */
	public String downloadFile( String exportUrl )
			throws IOException, MalformedURLException, ServiceException
	{
		if (exportUrl == null) 
		{
			return null;
		}
	
		MediaContent mc = new MediaContent();
		mc.setUri(exportUrl.toString());
		MediaSource ms = service.getMedia(mc);
	
		InputStream inStream = null;
		ByteArrayBuffer buf = new ByteArrayBuffer(0);
		try 
		{
			inStream = ms.getInputStream();
			int c = 0;
			while ((c = inStream.read()) != -1) 
			{
				buf.append(c);
			}
		} 
		finally 
		{
			if (inStream != null) 
			{
				inStream.close();
			}
		}
		
		String result = new String(buf.toByteArray());
		
		if (result.length() > 10000) 
		{
			result = result.substring(0, 10000);
		}
	
		return result;
	}
	
	/**
	 * "folders" lists the folder category with showfolders=true, "documents" the document
	 * category, and any other non-null value the full list; null returns null with no request.
	 */
	public DocumentListFeed getDocsListFeed( String category )
			throws IOException, MalformedURLException, ServiceException 
	{
		DocumentListFeed feed = null;

		Log.e(TAG, "getDocsListFeed(): category: " + category );
		if (category != null) 
		{
			URL url =  null;
			if (category.equals("folders")) 
			{
				final String[] parameters = { PARAMETER_SHOW_FOLDERS };

				url = buildUrl( URL_DEFAULT + URL_DOCLIST_FEED + URL_CATEGORY_FOLDER, parameters);
			} 
			else if (category.equals( "documents" ))
			{
				url = buildUrl( URL_DEFAULT + URL_DOCLIST_FEED + URL_CATEGORY_DOCUMENT );
			}
			else
			{
				url = buildUrl( URL_DEFAULT + URL_DOCLIST_FEED );
			}
			
			if (url != null) 
			{
				feed = service.getFeed(url, DocumentListFeed.class);
			}
		}
		return feed;
	}
	
	/**
	 * Lists the contents of the given folder, subfolders included through showfolders=true; a null
	 * folder returns null.
	 */
	public DocumentListFeed getFolderListFolderFeed( DocumentListEntry folder ) 
			throws IOException, MalformedURLException, ServiceException 
	{
		DocumentListFeed feed = null;

		if (folder == null) 
		{
			return null;
		}

		final String[] parameters = { PARAMETER_SHOW_FOLDERS };
	
		URL url = buildUrl( URL_DEFAULT + URL_DOCLIST_FEED + "/" + folder.getResourceId() + URL_FOLDERS, parameters );
	
		if (url != null) 
		{
			Log.e(TAG, "getFolderListFolderFeed(): " + url.toString() );
			feed = service.getFeed(url, DocumentListFeed.class);
		}
		
		return feed;
	}
	
	/**
	 * showFolder true sends no showfolders parameter and false sends showfolders=false, e.g. id X
	 * gives ".../default/private/full/X/contents?showfolders=false"; a null id returns null.
	 */
	public DocumentListFeed getFolderDocsListFeed(String folderResourceId, boolean showFolder) 
			throws IOException, MalformedURLException, ServiceException 
	{
		DocumentListFeed feed = null;

		if (folderResourceId == null) 
		{
			return null;
		}

		final String[] parameters = { PARAMETER_HIDE_FOLDERS };
	
		URL url = null;
		
		if ( showFolder)
			url = buildUrl( URL_DEFAULT + URL_DOCLIST_FEED + "/" + folderResourceId + URL_FOLDERS);
		else
			url = buildUrl( URL_DEFAULT + URL_DOCLIST_FEED + "/" + folderResourceId + URL_FOLDERS, parameters );
	
		feed = service.getFeed(url, DocumentListFeed.class);
		
		return feed;
	}	
	
	/**
	 * Inserts the folder at the root document list; a null title returns null with no request.
	 */
	public DocumentListEntry createNewFolder( String title ) 
			throws MalformedURLException, IOException, ServiceException 
	{
		DocumentListEntry entry = null;

		if (title == null) 
		{
			return null;
		}

		DocumentListEntry newEntry = new FolderEntry();
		newEntry.setTitle(new PlainTextConstruct(title));

		entry = service.insert(buildUrl( URL_DEFAULT + URL_DOCLIST_FEED ), newEntry);	

		return entry;
	}
	
	/**
	 * The new folder is posted to the parent's content URI, so parentFolderEntry must be non-null
	 * and hold MediaContent; modiTime in milliseconds becomes the edited time at UTC offset zero.
	 */
	public DocumentListEntry createNewFolder( DocumentListEntry parentFolderEntry, String title, long modiTime ) 
			throws MalformedURLException, IOException, ServiceException 
	{
		DocumentListEntry entry = null;

		if (title == null) 
		{
			return null;
		}

		DocumentListEntry newEntry = new FolderEntry();
		newEntry.setTitle(new PlainTextConstruct(title));
		
		// Insert into the parent folder's content URI
		String destFolderUri = null;
		final MediaContent mediaContent = (MediaContent) parentFolderEntry.getContent();
		destFolderUri = mediaContent.getUri();
		DateTime date = new DateTime( modiTime );
		date.setTzShift(0);
		newEntry.setEdited(date);
		
		entry = service.insert(new URL(destFolderUri), newEntry);

		return entry;
	}
	
	/**
	 * The note body is sent as text/plain using the platform default charset and posted into
	 * folderId's contents; a null title or note returns null.
	 */
	public DocumentListEntry createNewNote( String folderId, String title, String note, long modiTime ) 
			throws MalformedURLException, IOException, ServiceException 
	{
		DocumentListEntry entry = null;

		if ( title == null || note == null) 
		{
			return null;
		}

		DocumentListEntry newEntry = new DocumentEntry();
		newEntry.setTitle(new PlainTextConstruct(title));

		MediaByteArraySource source = null;
		source = new MediaByteArraySource(note.getBytes(), "text/plain");
		
		newEntry.setMediaSource(source);
		
		DateTime date = new DateTime( modiTime );
		date.setTzShift(0);
		newEntry.setEdited(date);
	
		entry = service.insert(buildUrl( URL_DEFAULT + URL_DOCLIST_FEED + "/" + folderId + URL_FOLDERS ), newEntry);	

		return entry;
	}
	
	public DocumentListEntry getDocsListEntry( String resourceId )
			throws IOException, MalformedURLException, ServiceException
	{
		if (resourceId == null) {
			return null;
		}

		DocumentListEntry entry = null;
	
		URL url = buildUrl( URL_DEFAULT + URL_DOCLIST_FEED + "/" + resourceId );
		entry = service.getEntry(url, DocumentListEntry.class);
	
		return entry;
	}

	/**
	 * The entry is fetched first because the delete request needs its current ETag; "?delete=true"
	 * is added only when delete is set, and a null id does nothing.
	 */
	public void trashObject( final String resourceId, final boolean delete )
			throws IOException, MalformedURLException, ServiceException 
	{
		if (resourceId != null) 
		{
			String feedUrl = URL_DEFAULT + URL_DOCLIST_FEED + "/" + resourceId;
			if (delete) 
			{
				feedUrl += "?delete=true";
			}
			
			URL url = buildUrl( feedUrl );
			DocumentListEntry trashedEntry = getDocsListEntry(resourceId);
			service.delete(url, trashedEntry.getEtag());
		}
	}

}
