/*
 * Wraps one MediaPlayer for a local file. loadMedia opens the file by descriptor, prepares it
 * synchronously and caches the duration. A failed prepare or load, a stop, or an
 * IllegalStateException in isPlaying, releases the player and sets it to null. play and
 * setStartTime then rebuild it through reset and reload it from the stored path. The completion
 * listener raises mPlayComplete, which callers poll.
 */
package com.almero.app.memo.recorder;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class PlayerUnit{
	
	/**
	 * Null after release; play and setStartTime recreate it on demand.
	 */
	private MediaPlayer mPlayer;
	/**
	 * Duration in milliseconds, cached on a successful load and kept after release.
	 */
	private int duration = 0;
	private File mSampleFile;
	boolean mLoadingComplete = false;
	boolean mPlayComplete = false;
	private Context mContext;
	/**
	 * Kept so that a released player can be reloaded with the same file.
	 */
	private String mVoicePath;
	
	public PlayerUnit(Context context) {
	
		mContext = context;
		
        if(mPlayer != null){
        	if(isPlaying())
	        	stop();
	        release();
        }
        // The completion listener is attached before any media is loaded.
        mPlayer = new MediaPlayer();
	    /*
	     * Notify Activity when the media player finished playing 
	     */
        mPlayer.setOnCompletionListener(mOnComplete);
        mPlayComplete = false;
        mLoadingComplete = false;
	}
	
	/**
	 * Creates a fresh player if it was released, or returns the existing one to idle. loadMedia
	 * must follow before playback.
	 */
	public void reset() {

        if(mPlayer == null){
            mPlayer = new MediaPlayer();
		    /*
		     * Notify Activity when the media player finished playing 
		     */
		    mPlayer.setOnCompletionListener(mOnComplete);
		}
		else
	        mPlayer.reset();

        mPlayComplete = false;
	}
	
	/**
	 * Synchronous. Any failure releases the player and returns false.
	 */
	public boolean prepare() {
		
		boolean rc = true;
        try {
            mPlayer.prepare();
        } catch (Exception e) {
            e.printStackTrace();
    		release();
			rc = false;
        }

        return rc;
	}

	/**
	 * Returns true only if the call did not throw; readiness is not reported here.
	 */
	public boolean prepareAsync() {
	
		boolean rc = true;
        try {
            mPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
    		release();
			rc = false;
        }

        return rc;
	}

	/**
	 * Returns false for a null path without touching the player. On success it sets
	 * mLoadingComplete and caches the duration.
	 */
	public boolean loadMedia(String mediafile){
	
		boolean rc = true;

        if(mediafile != null){
        	
        	mVoicePath = mediafile;
			mSampleFile = new File(mediafile);

			mLoadingComplete = false;
			mPlayComplete = false;
			
			FileInputStream fis = null;
            try {
            	fis = new FileInputStream(mSampleFile);

            	mPlayer.setDataSource(fis.getFD());
            	if(prepare() == true)
            	{
            		duration = mPlayer.getDuration();
    				mLoadingComplete = true;
    				mPlayComplete = false;
    			}
    			else
    				rc = false;
            }
	        catch( Exception e ) {
	            // Any failure, such as a missing file, releases the player, and the next play
	            // attempt rebuilds it.
	            e.printStackTrace();
    			release();
				rc = false;
	        }
	        finally {
	        	if( fis != null ) {
	        		try {
	        			fis.close();
	        		} catch( IOException e ) {
	        			e.printStackTrace();
	        		}
	        	}
	        }
        }
        else{
			rc = false;
        }

    	return rc;
	}
		
	/**
	 * Returns false when there is no player. An IllegalStateException releases the player and also
	 * returns false.
	 */
	public boolean isPlaying(){
	
		boolean isPlaying = false;
		if(mPlayer != null){
			try{
				isPlaying = mPlayer.isPlaying();
			} catch( IllegalStateException e ) {
				release();
			}
		}

		return isPlaying;
	}

	public int getDuration(){
	
		return duration;
	}

	public boolean isPlayComplete() {

		return mPlayComplete;
	}

	public boolean isLoadingComplete() {

		return mLoadingComplete;
	}
	
	public void play(){

		// If the player was released, it is rebuilt and reloaded. If that reload fails, nothing
		// starts.
		if(isPlaying() == false) {
			if(mPlayer == null) {
				reset();
				if(loadMedia(mVoicePath) == false)
					return;
			}
			
			mPlayer.start();
		}
	}

    public void pause(){

		// Pausing a player that is not playing is skipped.
		if(isPlaying() == true)
        	mPlayer.pause();
    }

    public int getCurrentPosition() {
        
		// Returns -1 when there is no player.
		int currentpos = -1;
		if(mPlayer != null) {
			currentpos = mPlayer.getCurrentPosition(); 
		}
		
		return currentpos;
    }
    
    public void stop() {
    
    	mPlayComplete = false;
		if(mPlayer != null) {
			mPlayer.stop();
			// A stopped player can't start or seek again, so it is released and play or
			// setStartTime reloads it.
			release();
		}
    }

    public void setStartTime(int time_msec) {

		// A released player is rebuilt before seeking, just as play does.
		if(mPlayer == null) {
			reset();
			if(loadMedia(mVoicePath) == false)
				return;
		}
		
		mPlayer.seekTo(time_msec);
    }
    
    MediaPlayer.OnCompletionListener mOnComplete = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mp) {
            // A failed prepare here releases the player, so the next play or seek reloads the
            // file.
            mPlayComplete = true;
			prepare();
        }
    };
	
    public void release() {

    	// Repeated calls do nothing once the player is null.
    	if(mPlayer != null){
	        mPlayer.release();
	        mPlayer = null;
        }
    }
}
