/*
 * Records voice memos through MediaRecorder into one temp file, and supports pause by handing each
 * finished segment to an AMR or AAC editing unit that keeps and merges the segments. On finish it
 * renames the result, registers it in MediaStore and, when required, in the memo database. Callers
 * drive it as startRecording, then any number of pauseRecord/startRecording pairs, then
 * finishRecording or cancelRecording. mPausedTime, mHasTempData, mSampleFile and the editing units
 * carry state across those calls. A MediaPlayer is kept only to measure durations, and onClose
 * releases both media objects.
 */
package com.almero.app.memo.recorder;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;

import com.almero.app.memo.R;
import com.almero.app.memo.common.Utils;
import com.almero.app.memo.provider.DataBaseUtil;
import com.almero.app.memo.recorder.VRConst.SoundType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class RecorderUnit{
	
	// recorder unit control & edit
	private static final String TAG = "RecorderUnit";
	
	private MediaRecorder mRecorder = null;
	private MediaPlayer mPlayer = null;
	private Context mContext = null;
	private String mRecentPath = null;
	private Uri mRecentFileUri = null;
	private int mRecentDuration = 0;
	/**
	 * True once the first paused segment has been handed to an editing unit. In pauseRecord it
	 * selects between creating a unit and merging into it, and in finishRecording between stopping
	 * directly and saving the merged output.
	 */
	private boolean mHasTempData = false;
	
	private File mDefaultDir;
	private File mSampleFile = null;
	private File mNewFile;

	/**
	 * Total milliseconds already recorded in earlier segments, summed from each segment's measured
	 * duration; it shortens the next segment's max duration.
	 */
	private long mPausedTime = 0;
	private EditAMRUnit mEditAMRUnit;
	private EditAACUnit mEditAACUnit;
	
	/**
	 * Set by mOnInfoListener when the recorder hits its max duration, so callers can poll
	 * isRecordComplete.
	 */
	private boolean mRecordComplete = false;
	private int mSoundType = SoundType.TYPE_NONE;
	
	public RecorderUnit(Context ctx) {
		mContext = ctx;
	}
	
	/**
	 * Fails with a toast when the internal storage check fails; otherwise it reloads the sound
	 * type and creates the record directory if needed, returning false only when mkdirs fails.
	 */
	public boolean initRecord() {
		if(!VRUtil.checkInternalSDCardMount()){
			VRUtil.showToast(mContext, mContext.getString(R.string.unmounted_internal_sdcard));
			return false;
		} else {
			boolean isSuccess = true;
			mSoundType = VRUtil.getSoundQualityConfig(mContext);
			
			mDefaultDir = new File(VRUtil.mRecordDir);
			
			if(!mDefaultDir.exists()){
				if(VRConst.DEBUG) Log.d(TAG, "InitRecord : not exist");
				isSuccess = mDefaultDir.mkdirs();
				if(!isSuccess){
					if(VRConst.DEBUG) Log.d(TAG, "InitRecord : Fail  make directory");
					return isSuccess;
					
				}
				
			} 
			return isSuccess;
		}
	}
	
	public boolean isRecordComplete(){
		return mRecordComplete;
	}
	
	/**
	 * Returns the uptime in milliseconds at which recording began. It returns 0 when setup, the
	 * sound type or prepare fails, and -1 when start throws. Every call writes to the same temp
	 * file, so the previous segment must already have been consumed by pauseRecord.
	 */
	public long startRecording() {
		if(!initRecord()) 
			return 0; 
		
		long start = 0;
		
		mSampleFile = new File(mDefaultDir + "/" + "temp" +".temp");
		if(mRecorder == null){
			mRecorder = new MediaRecorder();
			mRecordComplete = false;
		} else {
			mRecorder.reset();
		}
				
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		switch(mSoundType){
		case SoundType.TYPE_AMR:
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB); 
			// The cap is the remaining time plus a small gap: with a limit of 600000 ms and 200000
			// ms already paused, this segment may run 400070 ms.
			mRecorder.setMaxDuration(VRUtil.getLimitDuration() - (int)mPausedTime + VRConst.MEDIA_MAX_DURATION_GAP);
			
			mRecorder.setOnInfoListener(mOnInfoListener);
			break;
		case SoundType.TYPE_MP4:
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			mRecorder.setAudioEncodingBitRate(128000); 
			mRecorder.setMaxDuration(VRUtil.getLimitDuration() - (int)mPausedTime + VRConst.MEDIA_MAX_DURATION_GAP);
			
			mRecorder.setOnInfoListener(mOnInfoListener);
			break;
			default:
				return start;
		}
		
		mRecorder.setOutputFile(mSampleFile.getAbsolutePath());
		
		try {
				mRecorder.prepare();
		} catch (IOException e) {
			mRecorder.reset();
			releaseRecorder();
			e.printStackTrace();
			return start;
		}		

		try{
			mRecorder.start();
			start = SystemClock.uptimeMillis();
		} catch(RuntimeException re) {
			mSampleFile.delete();
			mRecorder.reset();
			start = -1;
			releaseRecorder();
			re.printStackTrace();
		}
		return start;
	}
	
	/**
	 * Ends the current segment by stopping and releasing the recorder and adding the segment's
	 * duration to mPausedTime. The first segment seeds a new editing unit and later ones are
	 * merged into it. The temp file is then deleted so the next startRecording can reuse its name.
	 */
	public void pauseRecord() {
		try{
			mRecorder.stop();
		} catch(Exception e) {
			e.printStackTrace();
			releaseRecorder();
			return;
		}
		releaseRecorder();
		
		mPausedTime = mPausedTime + getFileDuration(mSampleFile);
		
		if(mHasTempData){
			try {
				switch(mSoundType){
				case SoundType.TYPE_AMR:
					mEditAMRUnit.setChangeFile(mSampleFile, 0);
					mEditAMRUnit.mergeVoiceFileForPause();
					break;
				case SoundType.TYPE_MP4:
					mEditAACUnit.setChangeFile(mSampleFile, 0);
					mEditAACUnit.mergeVoiceFileForPause();
					break;
				default:
					return;
				}
			 
			} catch(Exception e){
				e.printStackTrace();
			}
		} else {
			switch(mSoundType){
			case SoundType.TYPE_AMR:
				mEditAMRUnit = new EditAMRUnit(mSampleFile, 0);
				mEditAMRUnit.saveTempFile();
				break;
			case SoundType.TYPE_MP4:
				mEditAACUnit = new EditAACUnit(mSampleFile, 0);
				mEditAACUnit.saveTempFile();
				break;
			default:
				return;
			}
		
			mHasTempData = true;
		}
		
		mSampleFile.delete();
	}
	
	public long getPausedTime(){
		return mPausedTime;
	}

	 /**
	 * Returns the duration if it is a valid voice file, -1 otherwise
	 *
	 * @param tempFile
	 * @return Duration of audio file
	 */
	public long getFileDuration(File tempFile) {

		// Reuses one MediaPlayer, resetting it between calls; on any failure the player is
		// released and nulled so the next call builds a fresh one. The duration is in
		// milliseconds.
		if (mPlayer == null) {
			mPlayer = new MediaPlayer();
		} else {
			mPlayer.reset();
		}
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(tempFile);
			mPlayer.setDataSource(fis.getFD());			
			mPlayer.prepare();
			return mPlayer.getDuration(); 
			
		} catch (Exception ex) {
			ex.printStackTrace();
			mPlayer.release();
			mPlayer = null;
		} finally {
			// Runs in every case, including after the successful return, so the stream is always
			// closed.
			if(fis != null){
				try{
					fis.close();
				} catch(IOException ie){
					ie.printStackTrace();
				}
			}
		}
		return -1;
	}

	/**
	 * Clears the pause state first, then stops any active recorder. Because cleanup sits in
	 * finally, the recorder is released and the temp file deleted even when stop throws and the
	 * method returns early.
	 */
	public void cancelRecording() {
		mPausedTime = 0;
		mHasTempData = false;
		try {
			if (mRecorder != null) {
				mRecorder.stop();
			}
		} catch (RuntimeException runtimeException) {
			runtimeException.printStackTrace();
			return;
		} finally {
			releaseRecorder();
			
			if((mSoundType == SoundType.TYPE_MP4) && (mEditAACUnit != null)){
				mEditAACUnit.releaseEditAACUnit();
				mEditAACUnit = null;
			}
			
			if(mSampleFile != null){
				mSampleFile.delete();
				mSampleFile = null;
			}
		}
	}
	
	/**
	 * With no paused segments, the live recorder is simply stopped and its temp file becomes the
	 * result. With paused segments, a still-running segment is first paused so it joins the merge,
	 * and the editing unit writes the combined output. The result is renamed, registered, state is
	 * reset and a toast reports the outcome.
	 */
	public boolean finishRecording(boolean isRecording, boolean stopByRecordPick) {
		boolean isSuccess = true;
		if(mHasTempData == false){
			try{
				mRecorder.stop();
			} catch(Exception e){
				VRUtil.showToast(mContext, mContext.getString(R.string.record_failed));
				e.printStackTrace();
				releaseRecorder();
				return false;
			}
			releaseRecorder();
		} else {
			if(isRecording){
				pauseRecord();
			}
			
			switch(mSoundType){
			case SoundType.TYPE_AMR:
				isSuccess = mEditAMRUnit.saveOutputFileForPause();
				mEditAMRUnit = null;
				break;
			case SoundType.TYPE_MP4:
				isSuccess = mEditAACUnit.saveOutputFileForPause();
				mEditAACUnit = null;
				break;
			default:
				return false;
			}
			mHasTempData = false;
		}

		// The target name comes from VRUtil plus the extension for mSoundType, placed in the
		// record directory.
		mNewFile = new File(mDefaultDir+ "/" + VRUtil.getFileName(mContext) + VRUtil.getFileExtension(mSoundType));
		
		try{
			if(mSampleFile.renameTo(mNewFile)){
				mSampleFile.delete();
				mSampleFile = null;
			}
		}catch(Exception e){
			if(VRConst.DEBUG) e.printStackTrace();
			isSuccess = false;
		}
			
		if(VRConst.DEBUG) Log.d(TAG, "finishRecording() : " + mNewFile.getAbsolutePath());

		if(isSuccess == false){
			VRUtil.showToast(mContext, mContext.getString(R.string.record_failed));
			mNewFile = null;
			mPausedTime = 0;
			VRUtil.resetRecordTitle();
			return false;
		}

		// From here success depends only on the database inserts; a null title means the file was
		// missing or the MediaStore insert failed.
		isSuccess = false;
		String str = insertMediaDataBase(mNewFile);
		if(str != null) {
			isSuccess = true;
			
			// && binds tighter than ||, so the memo row is written when pick mode is off and memo
			// type is 1, or whenever the stop came from record pick.
			if(!VRUtil.getRecordPickMode() && VRUtil.getMemoType() == 1 || stopByRecordPick){
				isSuccess = insertMemoDatabase(mNewFile);
			}
				
			VRUtil.setVRFileName(mNewFile.getName());
		}
		mNewFile = null;
		mPausedTime = 0;
		VRUtil.resetRecordTitle();
		
		if(isSuccess) 
			VRUtil.showToast(mContext, str + " " + mContext.getString(R.string.Dialog_Saved_MSG));
		else {
			VRUtil.showToast(mContext, mContext.getString(R.string.record_failed));
		}
		
		return isSuccess;
	}

	/**
	 * Returns the record title on success, or null when the file is missing or the insert yields
	 * no Uri. Path and duration are read from mNewFile, so it must run while mNewFile is set. It
	 * also fills mRecentPath, mRecentDuration and mRecentFileUri for the getters.
	 */
	private String insertMediaDataBase(File recordFile){
		if (!recordFile.exists()) {
			return null;
		}

		long current = System.currentTimeMillis();

		String name = recordFile.getName();
		int lastDot = name.lastIndexOf('.');
		String title = VRUtil.getRecordTitle(mContext);
		
		// resolve path & duration
		mRecentPath = mNewFile.getAbsolutePath();
		mRecentDuration = (int) getFileDuration(mNewFile);

		VRUtil.getVoiceFileDuration(recordFile.getAbsolutePath());

		String listName = VRConst.ALBUM_TAG;
		String addName = VRConst.ARTIST_TAG;

		ContentValues cv = new ContentValues();
		cv.put(MediaStore.Audio.Media.IS_MUSIC, 1);
		cv.put(MediaStore.Audio.Media.TITLE, title);
		cv.put(MediaStore.Audio.Media.DATA, mRecentPath);
		cv.put(MediaStore.Audio.Media.ARTIST, addName);
		cv.put(MediaStore.Audio.Media.ALBUM, listName);
		// MediaStore dates are in seconds, so 12345678 ms is stored as 12345.
		cv.put(MediaStore.Audio.Media.DATE_ADDED,
				(int) (current / 1000));
		cv.put(MediaStore.Audio.Media.DATE_MODIFIED,
				(int) (current / 1000));
		cv.put(MediaStore.Audio.Media.MIME_TYPE,
				VRUtil.getContentTypeValue(mSoundType));
		cv.put(MediaStore.Audio.Media.DURATION, mRecentDuration);
		cv.put(MediaStore.Audio.Media.SIZE, recordFile.length() + "");

		mRecentFileUri = mContext.getContentResolver().insert(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cv);
		if (mRecentFileUri == null) {
			if (VRConst.DEBUG)
				Log.d(TAG, "saveRecord:Record file  insert failed");
			return null;
		}
		return title;
	}

	/**
	 * Writes one memo row pointing at the saved file and uses the mRecentDuration set by
	 * insertMediaDataBase, so it must run after that call. It returns false only when the file
	 * does not exist.
	 */
	private boolean insertMemoDatabase (File recordFile){
		boolean isSuccess = false;
		if (recordFile.exists()) {
			String name = recordFile.getName();
			int lastDot = name.lastIndexOf('.');
			String title = name.substring(0, lastDot);
			
			ContentValues cv = new ContentValues();
			cv.put("item_path", recordFile.getAbsolutePath());
			cv.put("item_type", VRUtil.getMemoType());
			cv.put("title", VRUtil.getRecordTitle(mContext));
			cv.put("mime_type", VRUtil.getContentTypeValue(mSoundType));
			cv.put("voice_duration", mRecentDuration);
			String memoSortText = Utils.getSortDateString(mContext, System.currentTimeMillis(), false);
			cv.put("date_header_sort", memoSortText);
	
			DataBaseUtil.memoDbInsert(mContext, cv);
			
			isSuccess = true;
		}
		return isSuccess;
	}
	
	public String getRecentPath(){
		return mRecentPath;
	}
	
	public Uri getRecentFileUri(){
		return mRecentFileUri;
	}
	
	public void releaseRecorder(){
		if(mRecorder != null){
			mRecorder.release();
			mRecorder = null;
		}
	}
	
	public void releasePlayer(){
		if(mPlayer != null){
			mPlayer.release();
			mPlayer = null;
		}
	}
	
	/**
	 * Drops every reference and releases the AAC editing unit, recorder and player; afterwards the
	 * unit cannot record again because mContext is null.
	 */
	public void onClose(){
		mContext = null;
		mRecentPath = null;
		mRecentDuration = 0; 
		mHasTempData = false;
		
		mDefaultDir = null;
		mSampleFile = null;
		mNewFile = null;
		
		mEditAMRUnit = null;
		if (mEditAACUnit != null) {
			mEditAACUnit.releaseEditAACUnit();
			mEditAACUnit = null;
		}

		mPausedTime = 0;
		
		releaseRecorder();
		releasePlayer();
	}
	
	/**
	 * Handles only the max-duration event, raising the flag so callers notice that the segment
	 * reached its cap.
	 */
	MediaRecorder.OnInfoListener mOnInfoListener = new MediaRecorder.OnInfoListener() {
		@Override
		public void onInfo(MediaRecorder mr, int what, int ex) {
			if(what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED){
				mRecordComplete = true;
			}
			
		}
	};

}
