/*
 * Plays back one recorded voice file in a screen with a play/pause button, elapsed and total time
 * labels and a seek bar, while the actual audio is driven through the service binder returned by
 * VRUtil.getVRServiceBinder(). onCreate reads the file path from the intent, loads a local
 * PlayerUnit for the duration, builds the views and sets the seek range; onResume binds the
 * service and resyncs the UI with its timer and player state. mState mirrors playback as the code
 * uses it, in VRConst.SoundState: PLAYSTATE, PAUSESTATE or NONESTATE. While playing,
 * PlayerTimeTask polls the service every 30 ms to move the timer and seek bar, and the wake lock
 * keeps the screen on.
 */
package com.almero.app.memo.recorder;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.almero.app.memo.R;
import com.almero.app.memo.common.UtilLog;
import com.almero.app.memo.common.Utils;
import com.almero.app.memo.data.MemoItemData;
import com.almero.app.memo.provider.DataBaseUtil;
import com.almero.app.memo.recorder.VRConst.SoundState;

public class VoicePlayView extends Activity implements View.OnClickListener {
	private static final String TAG = "VoicePlayView";
	private String mFilePath = "";
	/**
	 * Set for 200 ms after a play-button tap so rapid repeated taps are ignored until
	 * keyUnlockHandler clears it.
	 */
	private boolean mKeyLock = false;

	private MemoItemData mMemoItemData;
	private String mMemoItemDir;
	private int mEditMode;

	private TextView mTitleEditText;

	private int mDuration = 0;
	private long mTimer = 0;
	protected boolean mTouchSeekBar = false;
	/** used as temporary player state variable while seekBar is touched */
	protected int mTempStateForSeek = SoundState.NONESTATE;

	private AudioManager mAudioManager;

	private PowerManager.WakeLock mWakeLock;
	protected int mState = SoundState.NONESTATE;

	private ImageView mPlayButton;

	private TextView mPlayTimer;
	private TextView mFileTime;
	private SeekBar mSeekBar;

	private LinearLayout mPlayTimeLayout;
	protected PlayerUnit mPU;

	/**
	 * On transient or permanent focus loss, pauses only when mState is PLAYSTATE, through the
	 * no-argument pausePlay that pauses the local PlayerUnit; a gain needs no action.
	 */
	private AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
		public void onAudioFocusChange(int focusChange) {
			switch (focusChange) {
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			case AudioManager.AUDIOFOCUS_LOSS:
				if (mState == SoundState.PLAYSTATE) {
					pausePlay();
				}
				break;
			case AudioManager.AUDIOFOCUS_GAIN:
				break;
			}
		}
	};
	private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Resumes only if playback was running when the drag began, so dragging while paused
			// or stopped leaves playback idle.
			if (mTempStateForSeek == SoundState.PLAYSTATE) {
				startPlay();
				mTempStateForSeek = SoundState.NONESTATE; 
			}
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			mTempStateForSeek = mState; 
			if (mTempStateForSeek == SoundState.PLAYSTATE) {
				pausePlay(false);
			}
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

			// Only drags by the user are pushed to the service; the programmatic setProgress calls
			// from PlayerTimeTask and stopPlay fall through here, which avoids seeking the service
			// in a loop.
			if(fromUser){
				mTimer = mSeekBar.getProgress();
				mPlayTimer.setText(VRUtil.durationToString((int) mTimer));
				
				if (VRUtil.getVRServiceBinder() != null)
				{
					VRUtil.getVRServiceBinder().setTimerValue(mSeekBar.getProgress());
					VRUtil.getVRServiceBinder().voiceSeekTo(mSeekBar.getProgress());
				}
			}
		}
	};


	public Handler HandlerPlay = new Handler();
	public Runnable PlayerTimeTask = new Runnable() {
		@Override  
		public void run() {
			// When the service is no longer playing, the task is not reposted, so polling ends by
			// itself.
			if (VRUtil.getVRServiceBinder().getPlayerState() == SoundState.PLAYSTATE)
			{
				mTimer = VRUtil.getVRServiceBinder().getTimerValue();
				
				// Progress moves only inside 0 < timer <= duration - 80, e.g. for a 10000 ms file
				// up to 9920; the label below is still updated every pass.
				if(0 < mTimer && mTimer <= mDuration - 80)
					mSeekBar.setProgress((int)mTimer);
		
				mPlayTimer.setText(VRUtil.durationToString((int)mTimer));
				if (VRUtil.getVRServiceBinder().getStopFlag()) { // true : stop
					stopPlay(false);
				}
				else {
					// Reposts itself every 30 ms until the service sets its stop flag, at which
					// point stopPlay(false) resets the UI to the stopped state.
					HandlerPlay.postAtTime(PlayerTimeTask, SystemClock.uptimeMillis() + 30);
				}
			}
		}
	};

	public Handler keyUnlockHandler = new Handler() {
		public void handleMessage(Message msg) {
			UtilLog.e("keyUnlockHandler: handleMessage ");
			setKeyLock(false);
		}
	};
	
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs 300 ms after onPause; if the window has not regained focus by then, the screen
			// is let go and the service is moved to the foreground.
			if (VRUtil.hasWindowFocusAfterNsec() == false) {
				VRUtil.screenOff(mWakeLock);
				VRUtil.getVRServiceBinder().setForeground();
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A call in progress shows a toast and finishes the activity.
		if(VRUtil.isCalling(getApplicationContext())){
			VRUtil.showToast(this,getString(R.string.unable_to_play_during_call));
			finish();
		}
		VRUtil.initToast(this);

		// When the intent gives no usable path, setup is skipped entirely.
		if(getIntentConfig()== false){
			return;
		}
		else{
			// Order matters: setPlayerUnit needs mFilePath, setPlayValue needs the views from
			// setResource, and setPlayValue's duration replaces the one from PlayerUnit.
			initLoadData();
			setPlayerUnit(mFilePath);
			setResource();
			setPlayValue();
			mWakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(
					PowerManager.SCREEN_DIM_WAKE_LOCK, "VoiceRecorder");
			mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		setKeyLock(false);
		VRUtil.setHasWindowFocusAfterNsec(true);
		// The service binder may still be null right after binding, so the resync below runs only
		// when it is already available.
		VRUtil.bindToService(this, VRConst.SERVICE_CONTROL_PLAYER);
		if (VRUtil.getVRServiceBinder() != null)
		{
			mTimer = VRUtil.getVRServiceBinder().getTimerValue();
			if (VRUtil.getVRServiceBinder().getPlayerState() == SoundState.PLAYSTATE) {
				// Playback continued while the activity was away, so polling restarts immediately
				// and the screen is held on again.
				HandlerPlay.postDelayed(PlayerTimeTask, 0);
				VRUtil.screenOn(mWakeLock);
			} else if (VRUtil.getVRServiceBinder().getPlayerState() == SoundState.PAUSESTATE) {
				mPlayTimer.setText(VRUtil.durationToString((int) mTimer));
			} else {
				mPlayTimer.setText(VRUtil.durationToString((int) mTimer));
			}
			mSeekBar.setProgress((int) mTimer);
			changeButtonState();
		}
		
		// Sizes the elapsed-time label by orientation: 30 in landscape, 47 otherwise.
		if(isLandscape())
			mPlayTimer.setTextSize(30.0f);
		else
			mPlayTimer.setTextSize(47.0f);

	}

	@Override
	public void onPause() {
		super.onPause();
		VRUtil.setHasWindowFocusAfterNsec(false);
		if (VRUtil.getVRServiceBinder() != null)
		{
			VRUtil.unbindFromService(this);
			// Posts the delayed focus check only when playback is not stopped.
			if (VRUtil.getVRServiceBinder()!=null && mState != SoundState.NONESTATE) {
				handler.sendEmptyMessageDelayed(0, 300);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops playback on the way out if it is still playing or paused, then releases the
		// service's player once it reports NONESTATE.
		if (mState != SoundState.NONESTATE) {
			stopPlay(false);
			VRUtil.screenOff(mWakeLock);
		}
		if (VRUtil.getVRServiceBinder() != null &&
			VRUtil.getVRServiceBinder().getPlayerState() == SoundState.NONESTATE)			
			VRUtil.getVRServiceBinder().playUnitRelease();
		VRUtil.finishService(this);
		VRUtil.clearVRServiceBinder();
		
		if(mPlayButton != null)
			mPlayButton=null;
		if(mPlayTimeLayout != null)
			mPlayTimeLayout = null;
		if(mPlayTimer != null)
			mPlayTimer = null;
		if(mSeekBar != null)
			mSeekBar = null;
		if(mFileTime != null)
			mFileTime = null;
		if(keyUnlockHandler != null)
		{
			keyUnlockHandler.removeCallbacksAndMessages(null);
			keyUnlockHandler = null;
		}
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * Loads the file locally; if loading fails, the service mode is set to 1 and the activity
	 * finishes, otherwise the local duration is kept.
	 */
	public void setPlayerUnit(String filePath) {
	        mPU = new PlayerUnit(getApplicationContext());
		
		if (!mPU.loadMedia(filePath)) {
			VRUtil.setServiceMode(this, VRConst.SERVICE_CONTROL_RECORDER);
			finish();			
		}
		else {
			mDuration = mPU.getDuration();
		}
	}

	private void setResource() {
		setContentView(R.layout.vr_play_activity);

		mPlayButton = (ImageView) findViewById(R.id.button_play);
		mPlayTimer = (TextView) findViewById(R.id.play_time);
		mFileTime = (TextView) findViewById(R.id.record_time);

		mPlayTimeLayout = (LinearLayout) findViewById(R.id.play_time_layout);
		// Button event
		mPlayButton.setOnClickListener(this);
		mSeekBar = (SeekBar) findViewById(R.id.VRSeekBar);
		mSeekBar.setOnSeekBarChangeListener(seekBarListener);
		initActionBar();
	}

	private void initActionBar() {
		ActionBar actionBar = this.getActionBar();
		
		String[] projection = { MediaStore.MediaColumns.TITLE };
		String selection = MediaStore.MediaColumns.DATA + "=?";
		String[] selectionArgs = {mFilePath};
		Cursor result;
		
		// Looks up the media-store title whose data column equals mFilePath; with no match the
		// action bar falls back to the record_memo string.
		result = getApplicationContext().getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
				projection, 
				selection, 
				selectionArgs, 
				null
			);
		
		if (result.moveToFirst()) {
				actionBar.setTitle(result.getString(0));
		}
		else {
			actionBar.setTitle(R.string.record_memo);
		}
		result.close();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.vr_play_action, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		
		case R.id.vr_play_delete:
			// Deletes the memo database row found by path, then the matching media-store audio
			// row and the file, shows a toast and finishes.
			int memoIndex = DataBaseUtil.getIdByPath(getApplicationContext(), mFilePath);
			DataBaseUtil.memoDbDelete(getApplicationContext(), memoIndex);

			String selection = MediaStore.Audio.Media.DATA + "=?";
			String[] selectionArgs = {mFilePath};
		    getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selection, selectionArgs);
		    Utils.deleteFile(mFilePath);
			
			VRUtil.showToast(getApplicationContext(), getString(R.string.deleted));
			finish();
			break;

		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	private void setPlayValue() {
		// Duration in milliseconds becomes both the total-time label and the seek bar maximum, so
		// progress values map directly to playback positions.
		mDuration = (int) VRUtil.getVoiceFileDuration(mFilePath);
		mFileTime.setText(VRUtil.durationToString(mDuration));
		mSeekBar.setMax(mDuration);
		mSeekBar.setProgress(0);
	}

	public boolean getIntentConfig() {
		Intent intent = getIntent();
		mFilePath = null;

		if (intent == null) {
			finish();
			return false;
		} else {
			String action = intent.getAction();
			
			// Both branches read MEMO_ITEM_PATH; a missing path shows play_failed and closes the
			// screen.
			if (action != null) {
				mFilePath = intent.getStringExtra("MEMO_ITEM_PATH");
			} else {
				mFilePath = intent.getStringExtra("MEMO_ITEM_PATH");
			}
			if (mFilePath == null) {
				VRUtil.showToast(this, getString(R.string.play_failed));
				finish();
				return false;
			}
		}
		return true;
	}

	private void initLoadData() {
		if(mMemoItemData != null)
		{
			mMemoItemData.clearAll();
			mMemoItemData = null;
		}
		// A null result from Utils.loadData finishes the activity.
		mMemoItemData = (MemoItemData) Utils.loadData(this, mMemoItemDir, mEditMode);
		Log.d(TAG, "Record Title : " + (mMemoItemData != null ? mMemoItemData.getTitle() : null));
		if (mMemoItemData == null) {
			finish();
		}
	}

	/**
	 * Drives the local PlayerUnit rather than the service and requests music-stream focus first.
	 */
	public void onPlay() {
		mAudioManager.requestAudioFocus(mAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		mPU.play();
		mState = SoundState.PLAYSTATE;
		HandlerPlay.postDelayed(PlayerTimeTask, 25);
		changeButtonState();
		
		VRUtil.screenOn(mWakeLock);
	}

	public void pausePlay() {
		mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);
		HandlerPlay.removeCallbacks(PlayerTimeTask);
		mPU.pause();
		mState = SoundState.PAUSESTATE;
		// Skips the icon update while a seek drag that interrupted playback is in progress, since
		// playback will resume on release.
		if (mTempStateForSeek != SoundState.PLAYSTATE) { 
			changeButtonState();
		}
		VRUtil.screenOff(mWakeLock);
	}

	/**
	 * Pauses through the service unless the pause came from a remote control; the timer label is
	 * refreshed from the service's timer value.
	 */
	public void pausePlay(boolean bFromRemoteControl) {
		HandlerPlay.removeCallbacks(PlayerTimeTask);
		if (bFromRemoteControl == false) {
			VRUtil.getVRServiceBinder().voicePause();
		}
		mPlayTimer.setText(VRUtil.durationToString((int)VRUtil.getVRServiceBinder().getTimerValue()));
		changeButtonState();
		VRUtil.screenOff(mWakeLock);
	}

	private void changeButtonState() {
		// Returns early if the service is not bound or the views are already cleared in onDestroy.
		if (VRUtil.getVRServiceBinder() == null || mPlayTimer == null || this.getResources() == null) {
			return;
		}

		UtilLog.e("changeButtonState : state = " + mState);
		switch (mState) {
		case SoundState.PLAYSTATE:

			mPlayButton.setImageResource(R.drawable.tab_ic_dial_pause);
			break;

		case SoundState.PAUSESTATE:
			mPlayButton.setImageResource(R.drawable.tab_ic_dial_play);
			break;

		case SoundState.NONESTATE:
			mPlayButton.setImageResource(R.drawable.tab_ic_dial_play);
			break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if (VRUtil.getVRServiceBinder() != null)
		{		
			if (VRUtil.getVRServiceBinder().getPlayerState() != SoundState.NONESTATE) {
				stopPlay(false);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onClick(View view) {
		// Chooses the action from the service's player state rather than mState: playing pauses,
		// paused resumes, stopped starts.
		if (VRUtil.getVRServiceBinder() != null && getKeyLock() == false) {
			switch (view.getId()) {
			case R.id.button_play:
				setKeyLock(true);

				if (VRUtil.isCallState(this) == false) {          // Start or Stop or Pause.
					int state = VRUtil.getVRServiceBinder().getPlayerState();
					
					switch (state) {
					case SoundState.PLAYSTATE:
						mState = SoundState.PAUSESTATE;
						pausePlay(false);
						break;
					
					case SoundState.PAUSESTATE:
						mState = SoundState.PLAYSTATE;
						startPlay();
						break;
						
					case SoundState.NONESTATE:
						// Reloads the service's player only when it holds a different file, so
						// replaying the same file keeps the loaded one.
						if (mFilePath.equals(VRUtil.getVRServiceBinder().getCurrentPlayfilePath()) == false)
							 VRUtil.getVRServiceBinder().setPlayerUnit(mFilePath);
						mState = SoundState.PLAYSTATE;
						startPlay();
						break;
					}
					
				} else {
					VRUtil.showToast(this, getString(R.string.play_failed)); 
				}
				// Re-enables taps after 200 ms, including after a rejected tap during a call.
				keyUnlockHandler.sendEmptyMessageDelayed(0, 200);
			}
		}
	}

	/**
	 * Skips the service stop when the remote control already stopped it, but always stops the
	 * local unit and resets the UI.
	 */
	public void stopPlay(boolean bFromRemoteControl) {
		if (HandlerPlay != null && PlayerTimeTask != null) {
			HandlerPlay.removeCallbacks(PlayerTimeTask);
		}
	
		if (bFromRemoteControl == false) {
			VRUtil.getVRServiceBinder().voiceStop();
		}
		
		mPU.stop();
		mPlayTimer.setText(R.string.initTime);

		mState = SoundState.NONESTATE;
		mSeekBar.setProgress(0);

		// Pushes position 0 to the service timer and seek so the next start begins from the
		// beginning.
		VRUtil.getVRServiceBinder().setTimerValue(mSeekBar.getProgress());
		VRUtil.getVRServiceBinder().voiceSeekTo(mSeekBar.getProgress());
		changeButtonState();
		VRUtil.screenOff(mWakeLock);
		mTimer = 0;
	}

	public void startPlay() {
		if (VRUtil.getVRServiceBinder() != null) {
			mState = SoundState.PLAYSTATE;
			// Seeks to the current seek bar position before playing so playback resumes where the
			// user left it or dragged to.
			VRUtil.getVRServiceBinder().voiceSeekTo(mSeekBar.getProgress());
			VRUtil.getVRServiceBinder().voicePlay();

			HandlerPlay.postDelayed(PlayerTimeTask, 5);
			changeButtonState();
			
			VRUtil.screenOn(mWakeLock);
		}
	}

	private boolean getKeyLock() {
		return mKeyLock;
	}

	private void setKeyLock(boolean mode) {
		this.mKeyLock = mode;
	}
	
	public boolean isLandscape(){
		Configuration config = getResources().getConfiguration();
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
			return true;
		return false;
	}
}
