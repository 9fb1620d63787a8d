/*
 * Chooses which memos in the local database need uploading and zips each into
 * MemoConst.MEMO_ZIP_PATH. request(feed) collects memos flagged as not uploaded plus any memo
 * whose zip name appears neither in the remote listing nor in that list, then zips them on the
 * calling thread. request(dbid) zips a single memo on an AsyncTask instead. Both paths share
 * mArrData and mData and report through the optional OnCmdListner4UI.
 */
package com.almero.app.memo.gdrive;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gdata.data.docs.DocumentListEntry;
import com.google.gdata.data.docs.DocumentListFeed;
import com.almero.app.memo.common.MemoConst;
import com.almero.app.memo.common.Utils;
import com.almero.app.memo.provider.DataBaseUtil;
import com.almero.app.memo.provider.MemoDBData;

import java.util.ArrayList;

public class PreProcess {
	
	private static final String TAG = "PreProcess";

	private ArrayList<MemoDBData> mArrData;
	private ArrayList<MemoDBData> mArrAllData;
	private MemoDBData mData;
	private Activity mActivity;
	private Context mContext;
	private ContentResolver mResolver;
	
	private OnCmdListner4UI mCmdListner4UI = null;
	
	public PreProcess( Context context, Activity act ){

		if(mContext==null){
			mContext = context;
			mActivity = act;
			mResolver = mContext.getContentResolver();
		}
	}
	
    public void setOnCmdListner4UI(OnCmdListner4UI cmdlistner) {
        mCmdListner4UI = cmdlistner;
    }
	
	public interface OnCmdListner4UI {
        void Executed(MemoDBData data);
        void ExecutedReport(MemoDBData data);
    }

	/**
	 * A memo with ITEM_PATH "/sdcard/memo/20" maps to "20.zip"; it is added when the feed has no
	 * entry with that file name and the not-uploaded list has no memo with that name, so queued
	 * memos are not listed twice.
	 */
	public ArrayList<MemoDBData> request( DocumentListFeed mF ){
		
		String where = "uploaded == 0";
		mArrData = DataBaseUtil.readAllDB(mResolver, where );
		
		mArrAllData = DataBaseUtil.readAllDB(mResolver );
		
		if( mArrAllData != null ){
			int len = mArrAllData.size();
			if(len>0){
				for(int i=0; i<len; i++){
					MemoDBData mData = mArrAllData.get(i);
					String fp= mData.ITEM_PATH;
					String fn= fp.substring( fp.lastIndexOf( "/" ) + 1, fp.length() ) + ".zip"; //파일명만 추출(zip file)
					
					Log.d( TAG, "fn:" + fn );
					if( !isSameFnameGD( fn ,mF) && !isSameFnameMD( fn, mArrData ) )
						mArrData.add( mData );
				}
			}
		}
		
		if( mArrData != null ){
			// The zip directory is created before ExecuteZip() writes into it.
			Utils.makeDirectory(MemoConst.MEMO_ZIP_PATH);
			ExecuteZip();
		}else Log.d( TAG, "db empty" );
		
		return mArrData;
	}
	
	/**
	 * Returns true at once; the zip runs in the background and ExecutedReport follows on the UI
	 * thread.
	 */
	public boolean request( String dbid ){
		
		ZipTask task = new ZipTask( dbid );
		task.execute();

		return true;
	}
	
    private class ZipTask extends AsyncTask<Void, Void, String> {

    	private String dbid;
    	public ZipTask( String _dbid ){
    		dbid = _dbid;	
    	}
        @Override
        protected String doInBackground(Void... params) {
            
            long start_f = System.currentTimeMillis();
        	Log.e( TAG, "ZipTask start" );
        	
    	    mData = DataBaseUtil.readDB(  mResolver, dbid );

    		if( mData != null ){
    			// ExecuteZip zips mArrData, so the requested memo is its only item.
    			mArrData = new ArrayList<MemoDBData>();
    			mArrData.add( mData );
    			ExecuteZip();
    		}else Log.d( TAG, "db empty" );
    		
			Log.d( TAG, "ZipTask end" );
		    
            long end_f = System.currentTimeMillis();
    		long dur = end_f - start_f;
    		Log.d( TAG, "dur: " + dur );
    		return null;
        }
        
        @Override
        protected void onPostExecute(String result) {
        	
        	Log.e( TAG, "ZipTask onPostExecute:" );

        	if (mCmdListner4UI != null) {
        		mCmdListner4UI.ExecutedReport(mData);
        	}
        }
	}
    
    /**
     * A memo whose zip throws is logged and skipped, so the rest still get zipped. Executed
     * receives the field mData, which only ZipTask sets; the loop in request(feed) uses a local of
     * the same name.
     */
    public void ExecuteZip(){
	
    	int len = mArrData.size();
    	Log.d( TAG, "ExecuteZip:" + len );
    	
    	if(len>0){
    		
    		for(int i=0; i<len; i++){
    			String sp = mArrData.get(i).ITEM_PATH;
    			String sn = MemoConst.MEMO_ZIP_PATH + "/" + sp.substring( sp.lastIndexOf( "/" ) + 1, sp.length() ) + ".zip"; //파일명만 추출(zip file)
    		
    			Log.d( TAG, "sp:" + sp );
    			Log.d( TAG, "sn:" + sn );
    			try {
    				ZipUtils.zip( sp, sn );
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    		}
    	}
    	
        if (mCmdListner4UI != null) {
        	mCmdListner4UI.Executed(mData);
        }
        
        Log.d( TAG, "ExecuteZip finish" );
    }
    
    /**
     * Scans the list linearly, comparing the zip name derived from each ITEM_PATH; a null name or
     * list gives false.
     */
    public boolean isSameFnameMD( String fn, ArrayList<MemoDBData> mArr ){
    	
    	if( fn == null || mArr == null )
    		return false;
    	
    	boolean ret = false;
    	
		MemoDBData mData;
		int len = mArr.size();

		for( int i=0; i<len; i++ ){
			
			mData = mArr.get(i);
			String fp= mData.ITEM_PATH;
			String fn2= fp.substring( fp.lastIndexOf( "/" ) + 1, fp.length() ) + ".zip"; //파일명만 추출(zip file)	
			
			if( fn2.equals( fn )){
				ret = true;
				break;
			}
		}
		
		Log.d( TAG, "isSameFnameMD fn:" + fn + "  return:" + ret );
    	return ret;
    }
    
    /**
     * Compares against each entry's file name in the feed; a null name or feed gives false.
     */
    public boolean isSameFnameGD( String fn, DocumentListFeed flists ){
    	if( fn == null || flists == null )
    		return false;
    	
    	boolean ret = false;
    	
        for (DocumentListEntry entry: flists.getEntries())
    	{
    		String gdfn = entry.getFilename();
    		Log.d( TAG, "gdfn:" + gdfn );
    		
    		// entries without a file name (e.g. folders) never match
    		if( fn.equals( gdfn )){
    			ret = true;
    			break;
    		}
    	}
    	
        Log.d( TAG, "isSameFnameGD fn:" + fn + "  return:" + ret );
    	return ret;
    }
}
