/*
 * Keeps process-wide recorder state in static fields and offers static helpers around it: file
 * naming, content-type and extension mapping, duration formatting, call and storage checks, and
 * control of VRService. Service control follows a fixed path: bindToService starts the service if
 * it is not running and binds through mConnection. The connection callback then hands
 * mServiceControlMode to the service and stores the binder for getVRServiceBinder. finishService
 * later reads the recorder or player state through that binder and stops the service only when it
 * is idle. Integer states and the service mode are also written to the "pref" SharedPreferences
 * file.
 */
package com.almero.app.memo.recorder;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.almero.app.memo.R;
import com.almero.app.memo.common.UtilLog;
import com.almero.app.memo.recorder.VRConst.SoundState;
import com.almero.app.memo.recorder.VRConst.SoundType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class VRUtil {

	private static final String TAG = "VRUtil";
	/**
	 * Shared by getVRFileName, setVRFileName and getVRFileNameFromPath, which overwrites it on
	 * each call.
	 */
	private static String fileName = "";
	private static boolean mIsUSDate = false;
	
	public static int mInitContentType = SoundType.TYPE_MP4;
	
	/**
	 * Held in memory only; the record state kept in SharedPreferences is a separate value read and
	 * written by getRecInfoState and setRecInfoState.
	 */
	private static int mRecordState = SoundState.NONESTATE;
	/**
	 * Set once a bind request is made and cleared only by unbindFromService; it stops
	 * bindToService from binding a second time.
	 */
	private static boolean mIsBinding = false;
	/**
	 * Captured by bindToService and applied to the service in onServiceConnected, so the mode of
	 * the first bind stays in force until unbind.
	 */
	private static int mServiceControlMode = VRConst.SERVICE_CONTROL_RECORDER;
	
	private static VRService mVRServiceBinder = null;
	
	public static String mRecordDir = VRConst.VR_DEFAULT_DIR_PATH;
	
	private static String mRecordName = "";
	private static boolean mTitleChanged = false;
	
	// Default 
	// ex)  3시간 => 3 * 60 * 60 * 1000
	public static int mLimitMaxduration = 3 * 60 * 60 * 1000;
	
	/**
	 * Equals 10,800,000 ms for the three-hour default.
	 */
	public static boolean mRecordingPickMode = false;
	private static Toast mToast = null;
	private static int mMemoType;
	private static String mPreviousMsg = null;
	
	private static boolean mHasWindowFocusAfterNsec = false;
	
	public static void setLimitDuration(int maxduration){		
		mLimitMaxduration = maxduration;
	}
	
	public static int getLimitDuration(){
		return mLimitMaxduration;
	}
	
	public static int getSoundType(String contentType) {
		// Returns TYPE_NONE for any other content type; a null contentType throws.
		int type = SoundType.TYPE_NONE;

		if (contentType.equals(VRConst.AUDIO_AMR))
		{
			type = SoundType.TYPE_AMR;
		}
		else if (contentType.equals(VRConst.AUDIO_MP4))
		{
			type = SoundType.TYPE_MP4;
		}

		return type;
	}
	
	/**
	 * The match is exact and case-sensitive, so ".M4A" yields "unknown"; ".m4a" and ".mp4" both
	 * map to the same MP4 content type.
	 */
	public static String getContentTypeValue(String extension) {
		String contentTypeValue = null;

		if (extension.equals(".amr"))
		{
			contentTypeValue = VRConst.AUDIO_AMR;
		}
		else if (extension.equals(".m4a"))
		{
			contentTypeValue = VRConst.AUDIO_MP4;
		}
		else if (extension.equals(".mp4"))
		{
			contentTypeValue = VRConst.AUDIO_MP4;
		}
		else if (extension.equals(".aac"))
		{
			contentTypeValue = VRConst.AUDIO_AAC;
		}
		else {
			contentTypeValue = "unknown";
		}
		return contentTypeValue;
	}

	public static String getContentTypeValue(int type) {
		String contentTypeValue = null;

		switch (type) {
			case SoundType.TYPE_AMR:
				contentTypeValue = VRConst.AUDIO_AMR;
				break;
			case SoundType.TYPE_MP4:
				contentTypeValue = VRConst.AUDIO_MP4;
				break;
			default:
				// Unknown types fall back to "audio/mp4", the same as TYPE_MP4.
				contentTypeValue = VRConst.AUDIO_MP4;
		}

		return contentTypeValue;
	}

	/**
	 *	convert file size to msec
	 */
	public static int convertFileSizeToMsec(int soundType, int fileSize) {
		int bytePerSec = 1600;
		switch (soundType) {
			case SoundType.TYPE_AMR:
				bytePerSec = 1600;
				break;
			default:
				bytePerSec = 1600;
				break;
		}

		int size = 0;
		int headerSize = 6;
		size = (int) ((double) (fileSize - headerSize) / bytePerSec) * 1000;

		return size;
	}

	public static String getVRFileName() {
		return fileName;
	}

	/**
	 * Takes the text between the last '/' and the last '.', so "/a/b/Voice_1.m4a" gives "Voice_1",
	 * and stores it in fileName too. A path with no '.' makes the substring call throw.
	 */
	public static String getVRFileNameFromPath(String path) {
		int e = path.lastIndexOf('.');
		int s = path.lastIndexOf('/');
		fileName = path.substring(s+1, e);
		
		return fileName;

	}
	public static void setVRFileName(String setFileName) {
		fileName = setFileName;
		
	}

	/**
	 * Builds the prefix from the R.string.Voice resource, followed by a timestamp in local time.
	 */
	public static String getFileName(Context mContext) {

		Calendar now;
		String fileName = null;

		now = new GregorianCalendar();
		// US: _MMDDYYYY_HHMMSS, otherwise: _YYYYMMDD_HHMMSS

		String day = mContext.getString(R.string.Voice);
		if (getDateUSFormat()) {
			// Each field is split into single decimal digits, which keeps month, day, hour, minute
			// and second at two digits. Month 3, day 5 becomes "0305", and 14:07:09 becomes
			// "140709".
			fileName = String.format("_%d%d%d%d%d%d%d%d_%d%d%d%d%d%d",
					((now.get(Calendar.MONTH) + 1) / 10) % 10,
					(now.get(Calendar.MONTH) + 1) % 10,
					(now.get(Calendar.DATE) / 10) % 10,
					now.get(Calendar.DATE) % 10,
					(now.get(Calendar.YEAR) / 1000) % 10,
					(now.get(Calendar.YEAR) / 100) % 10,
					(now.get(Calendar.YEAR) / 10) % 10,
					now.get(Calendar.YEAR) % 10,
					(now.get(Calendar.HOUR_OF_DAY) / 10) % 10,
					now.get(Calendar.HOUR_OF_DAY) % 10,
					(now.get(Calendar.MINUTE) / 10) % 10,
					now.get(Calendar.MINUTE) % 10,
					(now.get(Calendar.SECOND) / 10) % 10,
					now.get(Calendar.SECOND) % 10);
		} else {
			fileName = String.format("_%d%d%d%d%d%d%d%d_%d%d%d%d%d%d",
					(now.get(Calendar.YEAR) / 1000) % 10,
					(now.get(Calendar.YEAR) / 100) % 10,
					(now.get(Calendar.YEAR) / 10) % 10,
					now.get(Calendar.YEAR) % 10,
					((now.get(Calendar.MONTH) + 1) / 10) % 10,
					(now.get(Calendar.MONTH) + 1) % 10,
					(now.get(Calendar.DATE) / 10) % 10,
					now.get(Calendar.DATE) % 10,
					(now.get(Calendar.HOUR_OF_DAY) / 10) % 10,
					now.get(Calendar.HOUR_OF_DAY) % 10,
					(now.get(Calendar.MINUTE) / 10) % 10,
					now.get(Calendar.MINUTE) % 10,
					(now.get(Calendar.SECOND) / 10) % 10,
					now.get(Calendar.SECOND) % 10);
		}
		return day + fileName;
	}
	

	
	/**
	 * Sets the name to null, which is safe only because getRecordTitle checks mTitleChanged first
	 * and short-circuits before calling equals.
	 */
	public static void resetRecordTitle(){
		mTitleChanged = false;
		mRecordName = null;
	}
	
	public static void setRecordTitle(String title){
		mTitleChanged = true;
		mRecordName = title;
	}
	
	/**
	 * A custom title wins only when one was set and is non-empty; otherwise a fresh timestamped
	 * name is built on each call.
	 */
	public static String getRecordTitle(Context context){
		if(mTitleChanged == true && !mRecordName.equals("")){
			return mRecordName;
		}
		return getFileName(context);
	}
	
	public static boolean getDateUSFormat() {
		return mIsUSDate;
	}

	/**
	 * The context is ignored; the value comes from the static field that setSoundQualityConfig
	 * sets.
	 */
	public static int getSoundQualityConfig(Context mContext) {
		return mInitContentType;
	}

	public static void setSoundQualityConfig(int contentType) {
		mInitContentType = contentType;
	}

	/**
	 * TYPE_MP4 and any unrecognised type both give ".m4a". Each call logs the result at error
	 * level under the "recdev" tag.
	 */
	public static String getFileExtension(int soundType) {
		String fileExtension;

		switch (soundType) {
			case SoundType.TYPE_AMR:
				fileExtension = ".amr";
				break;
			case SoundType.TYPE_MP4:
				fileExtension = ".m4a";
			break;
			default:
				fileExtension = ".m4a";
				break;

		}
		Log.e("recdev", "rec getFileExtension" + fileExtension);
		return fileExtension;
	}

	public static int getRecordingState() {
		return mRecordState;
	}

	public static void setRecordingState(int recordState) {
		mRecordState = recordState;
	}

	/*get PlayTimeString*/
	public static String getPlayTimeString(long time) {
		// Whole seconds are split into hours, minutes and seconds. For example, 3725000 ms is 3725
		// s, which gives "01:02:05", and hours are not capped at 24.
		long currentTime = (time) / 1000;
		String hour = String.format("%02d",currentTime / 3600);
		String minute = String.format("%02d",currentTime % 3600 / 60);
		String second = String.format("%02d",currentTime % 3600 % 60);
		String CurrentTimeText = "" + hour + ":" + minute + ":"
				+ second;
		return CurrentTimeText;
	}
	
	/**
	 * Returns -1 when the source cannot be set or prepared. The player is always released in
	 * finally, whether or not prepare succeeded.
	 */
	public static long getVoiceFileDuration(String filePath) {
		long duration = -1;
		UtilLog.e("filePath = " + filePath);
		MediaPlayer mPlayer = new MediaPlayer();
		try {
			mPlayer.setDataSource(filePath);
			// prepare() blocks the calling thread until the file's metadata has been read.
			mPlayer.prepare();
			duration = mPlayer.getDuration();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (mPlayer != null) {
				mPlayer.release();
			}
		}
		return duration;
	}
	
	//call check
	public static boolean isCallState(Context mContext){
		TelephonyManager telMgr =(TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
		int callState = telMgr.getCallState();
		switch(callState) {
			case TelephonyManager.CALL_STATE_RINGING:
			case TelephonyManager.CALL_STATE_OFFHOOK:
				return true;
			case TelephonyManager.CALL_STATE_IDLE:
				return false;
		}
		return false;
	}
	
	/**
	 * The lock is acquired with no timeout, so it stays held until screenOff releases it.
	 */
	public static void screenOn(PowerManager.WakeLock mWakeLock){		
		mWakeLock.acquire();
	}
	
	public static void screenOff(PowerManager.WakeLock mWakeLock){		
		// The isHeld check keeps a lock that is not held from being released.
		if(mWakeLock.isHeld()){
			mWakeLock.release();
		}
	}
	
	
	public static void setHasWindowFocusAfterNsec (boolean hasfocus)
	{	
		mHasWindowFocusAfterNsec = hasfocus;
	}
	
	public static boolean hasWindowFocusAfterNsec ()
	{
		return mHasWindowFocusAfterNsec;
	}

	/**
	 * commit() writes synchronously and returns only after the value is stored.
	 */
	public static void setRecInfoState(Context context, int state)
	{
		SharedPreferences pref = context.getSharedPreferences("pref", Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("recInfoState", state);
		editor.commit();
	}

	public static int getRecInfoState(Context context)
	{
		SharedPreferences pref = context.getSharedPreferences("pref", Context.MODE_MULTI_PROCESS);
		// NONESTATE is the default when nothing has been stored, matching the initial mRecordState.
		return pref.getInt("recInfoState", SoundState.NONESTATE);
	}

	public static void setPlayInfoState(Context context, int state)
	{
		SharedPreferences pref = context.getSharedPreferences("pref", Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("playInfoState", state);
		editor.commit();
	}

	public static void setServiceMode(Context context, int serviceMode)
	{
		SharedPreferences pref = context.getSharedPreferences("pref", Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("serviceMode", serviceMode);
		editor.commit();
	}

	public static int getPlayInfoState(Context context)
	{
		SharedPreferences pref = context.getSharedPreferences("pref", Context.MODE_MULTI_PROCESS);
		return pref.getInt("playInfoState", SoundState.NONESTATE);
	}

	public static int getServiceMode(Context context)
	{
		SharedPreferences pref = context.getSharedPreferences("pref", Context.MODE_MULTI_PROCESS);
		// When no mode has been stored, the fallback value is 4.
		return pref.getInt("serviceMode", 4);
	}

	/**
	 * Starting the service comes before binding. The states are reset only on a fresh start, so a
	 * running service keeps its stored states.
	 */
	public static void bindToService(Context context, int mode)
	{
		// A fresh service start resets both stored states to NONESTATE before binding, so stale
		// values from an earlier run are not read.
		if (isServiceRunning(context) == false)
		{
			Intent intent = new Intent(context, VRService.class);
			context.startService(intent);
			setRecInfoState(context, SoundState.NONESTATE);
			setPlayInfoState(context, SoundState.NONESTATE);
		}

		if (mIsBinding == false)
		{
			// The mode must be set before bindService, because onServiceConnected reads it when
			// the connection is made.
			mServiceControlMode = mode;
			
			Intent bindIntent= new Intent(context, VRService.class);
			context.bindService(bindIntent, mConnection, Context.BIND_AUTO_CREATE);
			
			setServiceMode(context, mode);
			mIsBinding= true;
		}
	}
	
	/**
	 * Both checks read mIsBinding, so unbinding happens only after a bind request from
	 * bindToService.
	 */
	public static void unbindFromService(Context context)
	{
		if (isServiceBinding() == false)
			return;

		if (mIsBinding == true)
		{
			context.unbindService(mConnection);
			mIsBinding = false;
		}
	}
	
	public static ServiceConnection mConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			
			// Assumes the service returns a VRService.VRBinder; the binder stays null until this
			// callback runs.
			mVRServiceBinder = ((VRService.VRBinder)service).getService();
			mVRServiceBinder.serviceModeChange(mServiceControlMode);
			mVRServiceBinder.endForeground();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the binder is cleared; mIsBinding stays true, so a later bindToService call
			// does not rebind.
			mVRServiceBinder = null;
		}
	};

	public static VRService getVRServiceBinder()
	{
		return mVRServiceBinder;
	}

	public static void clearVRServiceBinder()
	{
		mVRServiceBinder = null;
	}

	public static boolean isServiceBinding()
	{
		return mIsBinding;
	}

	public static boolean isServiceRunning(Context context)
	{
		// Matches any running service whose class name equals VRConst.SERVICE_STRING, scanning the
		// full list that getRunningServices returns.
		ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
		{
			if (VRConst.SERVICE_STRING.equals(service.service.getClassName()) == true)
			{
				return true;
			}
		}
		return false;
	}
	
	public static void finishService(Context context)
	{
		if (isServiceRunning(context) == true)
		{
			int state = SoundState.NONESTATE;
			// With no binder the state stays NONESTATE, so the service is stopped without querying
			// it.
			if (getVRServiceBinder() != null)
			{
				// The mode chosen at bind time decides whether the recorder's state or the
				// player's state is checked.
				if (mServiceControlMode == VRConst.SERVICE_CONTROL_RECORDER)
				{
					state = getVRServiceBinder().getRecordingState();
				}
				else
				{
					state = getVRServiceBinder().getPlayerState();
				}
			}


			// The service is stopped only when the recorder or player reports NONESTATE; any other
			// state leaves it running.
			if (state == SoundState.NONESTATE)
			{
				// The current mode is written back to preferences before stopping, and the cached
				// binder is dropped afterwards.
				setServiceMode(context, mServiceControlMode);
				Intent intent = new Intent(context, VRService.class);
				context.stopService(intent);
				mVRServiceBinder = null;
			}
		}
	}
	
	/**
	 * Returns true at once when a call is active. The activity finishes about 1.5 s later: a 500
	 * ms post delay, then a 1 s sleep on the handler's thread.
	 */
	public static boolean detectCallState(Activity a) {

		final Activity tempActivity = a;
		boolean failSendMsg = false;
		if(isCallState(a)){
			failSendMsg = true;
			showToast(a, a.getString(R.string.unable_usingPVM));
			// The Handler is bound to the looper of the calling thread, so the runnable, including
			// its sleep, runs on that thread.
			Handler mhandlerExit = new Handler();
			mhandlerExit.postDelayed(new Runnable() {	
				public void run() {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if(tempActivity!=null){
						tempActivity.finish();

						// Leaving the list player resets the stored service mode to the recorder.
						if(tempActivity.getLocalClassName().equals("activity.ListPlayerActivity")){
							setServiceMode(tempActivity, VRConst.SERVICE_CONTROL_RECORDER);
						}
					}
					
				}
			}, 500);		
		}	
		return failSendMsg;
	}
	/*End Call check*/
	
	public static int getBatteryLevel(){
		int battery_level = 100;
		File batteryFile;

		// API level 14 and above read from the "battery" directory; older levels read from
		// "batterys".
		if(Build.VERSION.SDK_INT >= 14){
			batteryFile = new File("/sys/class/power_supply/battery","capacity");
		}else{
			batteryFile = new File("/sys/class/power_supply/batterys","capacity");
		}
		InputStream inpStr = null;

		try {
			inpStr = new FileInputStream(batteryFile);
			int maxBytes = inpStr.available();
			if(maxBytes==0)
				return battery_level;
			byte[] buffer = new byte[maxBytes];
			inpStr.read(buffer);
			String msg = new String(buffer);
			msg = msg.split("\n")[0];
			battery_level = Integer.parseInt(msg);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(inpStr != null){
				try {
					inpStr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}	
			}
		}
		return battery_level;
	}

	/**
	 * The toast is created once with the first context given and reused afterwards, so later
	 * contexts are not used.
	 */
	public static void initToast(Context context) {
		if (mToast == null) {
			mToast = Toast.makeText(context, null, Toast.LENGTH_SHORT);
		}
	}
	
	public static void showToast(Context context, CharSequence msg) {
		if (mToast == null) {
			initToast(context);
		}
		
		mToast.setText(msg);
		// The toast is shown only when its view is not already on screen; otherwise just the text
		// is changed in place.
		if(mPreviousMsg != msg){
			if (!mToast.getView().isShown())
			{
				mToast.show();
			}
		}
	}

	public static String durationToStringS(int duration) {
		
		// GMT is used so the calendar fields split the raw millisecond count with no time-zone
		// offset. Hours wrap at 24, so 65000 gives "01:05" and 3725000 gives "01:02:05".
		Calendar c = new GregorianCalendar(TimeZone.getTimeZone("GMT+0"));
		c.setTimeInMillis(duration);

		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		int second = c.get(Calendar.SECOND);
		String durationTime = "";
		
		if (hour > 0)
		{
			durationTime = String.format("%02d:%02d:%02d", hour, minute, second);
		}
		else
		{
			durationTime = String.format("%02d:%02d", minute, second);
		}

		return durationTime;
	}
	
	/**
	 * Works like durationToStringS but adds tenths of a second, and negative input is clamped to
	 * 0. For example, 65432 gives "01:05:4".
	 */
	public static String durationToString(int duration) {
		if(duration < 0) {
			duration = 0;
		}

		Calendar c = new GregorianCalendar(TimeZone.getTimeZone("GMT+0"));
		c.setTimeInMillis(duration);

		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		int second = c.get(Calendar.SECOND);
		int millisec = c.get(Calendar.MILLISECOND);
		String durationTime = "";
		
		if (hour > 0)
		{
			durationTime = String.format("%02d:%02d:%02d:%d", hour, minute, second, millisec/100);
		}
		else
		{
			durationTime = String.format("%02d:%02d:%d", minute, second, millisec/100);
		}

		return durationTime;
	}
	
	/**
	 * check Internal SD Card Mounted
	 * 
	 * @return true:Mounted, false : not Mounted
	 */
	public static boolean checkInternalSDCardMount(){
		String EXS     = Environment.getExternalStorageState();
		
		// Both the mounted and shared storage states count as available.
		boolean isAvailable =  
				(EXS != null && EXS.equals(Environment.MEDIA_MOUNTED)) || 
				(EXS != null &&EXS.equals(Environment.MEDIA_SHARED));
		
		if (isAvailable) 
			return true;
		else 
			return false;
	}
	
	/**
	 * Unlike isCallState, any state other than idle, including an unknown value, counts as a call.
	 */
	public static boolean isCalling(Context context) {
		boolean result = true;

		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		int state = tm.getCallState();
		switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				result = false;
				break;
			default:
				result = true;
		}
		return result;
	}
	
	/**
	 * Get Storage FreeSpace 
	 * 
	 * @return freespace
	 */
	public static long getFreeSpace(){

		// The "voicerecorder/voicerec/" part is removed from the record directory, so StatFs
		// queries the storage root.
		String storageDirectory = mRecordDir.replace("voicerecorder/voicerec/","");

		StatFs stat;
		
		try {
			
			stat = new StatFs(storageDirectory);
			
		} catch (IllegalArgumentException e) {
			
			e.printStackTrace();
			// A path StatFs rejects is reported as 0 MB free.
			return 0;
			
		}
		
		// Gives megabytes: available blocks times the block size in KB, divided by 1024. For
		// example, 262144 blocks of 4096 bytes give 262144 * 4 / 1024 = 1024 MB.
		return (((stat.getAvailableBlocks() * (stat.getBlockSize() / 1024)) / 1024));
	}
	
	/**
	 * Always returns "0" whatever the context.
	 */
	public static String getStorageLocationConfig(Context mContext) {
		return "0";
	}
	
	public static void setMemoType(int type) {
		mMemoType = type;
	}

	public static int getMemoType() {
		return mMemoType;
	}

	public static void setRecordPickMode(boolean mode) {
		mRecordingPickMode = mode;
	}

	public static boolean getRecordPickMode() {
		return mRecordingPickMode;
	}
}
