/*
 * Plays one recorded audio file handed over by an ACTION_PICK intent and lets the user return that
 * file's Uri as the pick result. onCreate checks the intent and the file, loads a PlayerUnit,
 * builds the views and registers audio-focus and call-state listeners. Playback state is kept in
 * mState, and every transition goes through onPlay, pausePlay or stopPlay, which keep audio focus,
 * the polling Runnable, the button icon and the wake lock in step. PlayerTimeTask polls the player
 * position to drive the seek bar and timer text, and it stops playback on completion. Leaving the
 * screen other than by Back or Home hands the Uri back as RESULT_OK.
 */
package com.almero.app.memo.recorder;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.almero.app.memo.R;
import com.almero.app.memo.common.Utils;
import com.almero.app.memo.recorder.VRConst.SoundState;

import java.io.File;

public class MMSPlayerView extends Activity  implements View.OnClickListener {
    private PlayerUnit 	     mPU;

    /**
     * Length in milliseconds from PlayerUnit. It is also the seek bar maximum, so bar progress is
     * in milliseconds too.
     */
    private int 			 mDuration = 0;
    /**
     * Last known position in milliseconds. The polling task, the seek listener and
     * onConfigurationChanged all share it to restore the display.
     */
    private long 			 mTimer = 0;
    // player states: VRConst.SoundState PLAYSTATE, PAUSESTATE or NONESTATE
    private int 			 mTempStateForSeek = SoundState.NONESTATE;
    private int 			 mState = SoundState.NONESTATE;
    /**
     * Debounces onClick: it is set on a click and cleared 200 ms later by keyUnlockHandler, so
     * clicks in between are dropped.
     */
    private boolean 		 mKeyLock = false;
    /**
     * Set when leaving through Back or Home, so that onPause does not return the Uri as a result.
     */
    private boolean			 mPressBackFlag = false;
	private AudioManager     mAudioManager = null;
    private String 			 mPlayFilePath = null;
    /**
     * The intent's data Uri, returned unchanged as the result data by attachFile.
     */
    private Uri				 mUri = null;

    //resources
    private ImageView 		 mPlayButton;
    private TextView 		 mPlayTimer;
    private TextView 		 mFileTime;
    private SeekBar 		 mSeekBar;

    private PowerManager 	 mPm;
    /**
     * SCREEN_DIM lock, held only while playing through VRUtil.screenOn and released by pausePlay
     * and stopPlay.
     */
    private PowerManager.WakeLock mWakeLock;


    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	if(mPlayButton != null)
    		mPlayButton = null;
    	if(mPlayTimer != null)
    		mPlayTimer = null;
    	if(mFileTime != null)
    		mFileTime = null;
    	if(mSeekBar != null){
    		mSeekBar.setOnSeekBarChangeListener(null);
    		mSeekBar = null;
    	}
    	
    	// Removing pending ticks keeps the polling task from running after its views have been
    	// cleared.
    	if(HandlerPlay != null){
			HandlerPlay.removeCallbacks(PlayerTimeTask);
			HandlerPlay = null;
		}
    	
    	if(mPU != null)
    		mPU.release();
		if (mAudioManager != null) {
			mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);
			mAudioManager = null;
		}
		if(mTelephonyManager != null){
			mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
    }

	/*
	 * onSaveInstanceState will be called when Activity is restarted
	 *  like configuration change or lower memory or killed
	 */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    }
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        log("onCreate");

        // Playback is refused while a call is active.
        if (VRUtil.isCalling(getApplicationContext())) {
        	VRUtil.showToast(this, getString(R.string.unable_to_play_during_call));
        	this.finish();
        }

    	// Views, the wake lock and listeners are set up only when the intent and file are valid;
    	// otherwise finish() has already been requested.
    	if(getIntentConfig()){
	    	setPlayerUnit(mPlayFilePath);
	    	setResources();
	    	getActionBarSettings();
	
	    	mPm = (PowerManager)getSystemService(POWER_SERVICE);
			mWakeLock = mPm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "VoiceRecorder");
	    	mAudioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
	    	mKeyLock = false;
	    	
	    	// The listener pauses playback when the phone rings.
	    	registerTelephonyListener();
    	}
    }
    
    /**
     * Returns true only when the action is ACTION_PICK and the PLAY_FILE_PATH extra names an
     * existing file. On false it has already called finish().
     */
    public boolean getIntentConfig(){
    	boolean result = false;
    	
		Intent intent = getIntent();
    	String action = intent.getAction();
    	if(intent == null || action == null || action.contentEquals(Intent.ACTION_PICK) == false){
    		this.finish();
    	    return result;
    	}
    	
    	mPlayFilePath = intent.getStringExtra(VRConst.PLAY_FILE_PATH);
    	if(Utils.checkExistFile(mPlayFilePath) == false){
			VRUtil.showToast(this, getString(R.string.not_exist_recordfile));
			this.finish();
			return result;
    	}
		mUri = intent.getData();
		result = true;

    	return result;
    }
    
    public void setPlayerUnit(String filePath){
    	log("setPlayerUnit");
    	mPU = new PlayerUnit(getApplicationContext());
    	// If the file cannot be prepared, the activity finishes and mDuration stays 0.
    	if(mPU.loadMedia(filePath) == false){
    		VRUtil.showToast(this, getString(R.string.play_failed));
    		VRUtil.setServiceMode(this, VRConst.SERVICE_CONTROL_RECORDER);
    		this.finish();
    	}else{
    		mDuration = mPU.getDuration();
    	}
    }

    public void setResources(){
    	log("setResources");

    	// Also called from onConfigurationChanged. Every view reference is fetched again and the
    	// bar is reset to 0, so that caller must restore the position afterwards.
    	setContentView(R.layout.vr_play_activity);
    	
    	mPlayButton = (ImageView)findViewById(R.id.button_play);
    	mPlayButton.setOnClickListener(this);
		mFileTime = (TextView) findViewById(R.id.record_time);
		mPlayTimer = (TextView) findViewById(R.id.play_time);
		mSeekBar = (SeekBar) findViewById(R.id.VRSeekBar);

		mSeekBar.setOnSeekBarChangeListener(seekBarListener);

        log("setResources: mDuration = " + mDuration);
		mFileTime.setText(VRUtil.durationToString(mDuration));
    	// Progress maps one to one onto a seek target. For example, a 65000 ms file gives a
    	// maximum of 65000.
    	mSeekBar.setMax(mDuration);
    	mSeekBar.setProgress(0);
    }

    public void getActionBarSettings(){
    	File file = new File(mPlayFilePath);
		getActionBar().setTitle(file.getName());
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.vr_mms_attach, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Home behaves like Back. It sets mPressBackFlag, so no RESULT_OK is set.
			case android.R.id.home:
				onBackPressed();
				break;
			case R.id.action_attach:
				attachFile();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Empty hook that the seek listener calls on touch start and touch stop.
	 */
	private void onChangeOptionAttachBtnState(boolean isEnable) {}

	/**
	 * Returns mUri as the RESULT_OK data and closes the screen.
	 */
	public void attachFile(){
		log("attachFile : mUri = " + mUri);
		
		//sets uri only, even if it is arbitrary uri.
		MediaStore.Audio.Media.getContentUriForPath("audio");
		setResult(RESULT_OK,  new Intent().setData(mUri));
		this.finish();
	}

	@Override
	public void onBackPressed() {
		log("onBackPressed");
		// The same service-mode call is made when loading fails.
		VRUtil.setServiceMode(this, VRConst.SERVICE_CONTROL_RECORDER);
		this.mPressBackFlag = true;
		this.finish();
	}

	@Override
	public void onClick(View v) {
        log("onClick : mKeyLock=" + mKeyLock + ", getId = " + v.getId());
		if(mKeyLock == false){
			mKeyLock = true;
			switch(v.getId()) {
	    		case R.id.button_play:
	    			// During a call, a click only shows a toast, and the state and icon stay
	    			// unchanged.
	    			if (VRUtil.isCallState(this)) {
						VRUtil.showToast(this, getString(R.string.play_failed));
	    			}else{
		    			// Toggles playback: playing pauses, and paused or stopped starts.
		    			if(mState == SoundState.PLAYSTATE){
		    				pausePlay();
			    		}else{
		    				onPlay();
		    			}
		    			changeButtonState();
	    			}
	    			break;
	    		default:
	    			break;
	    	}
			keyUnlockHandler.sendEmptyMessageDelayed(0, 200);
		}
	}

	public void onPlay(){
		log("onPlay");

		// Focus is requested on every start, and pausePlay and stopPlay abandon it.
		mAudioManager.requestAudioFocus(mAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

    	mPU.play();
    	mState = SoundState.PLAYSTATE;
    	// The first tick runs after 25 ms, and the task then reschedules itself.
    	HandlerPlay.postDelayed(PlayerTimeTask, 25);
    	
    	changeButtonState();
    	VRUtil.screenOn(mWakeLock);
	}

	public void pausePlay(){
		// Polling is stopped before the player pauses, so no tick reads a paused player.
		mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);
		HandlerPlay.removeCallbacks(PlayerTimeTask);
    	mPU.pause();
    	mState = SoundState.PAUSESTATE;
    	//when paused from seekBarListener, the play button drawable is kept
    	if(mTempStateForSeek != SoundState.PLAYSTATE)
    		changeButtonState();
    	VRUtil.screenOff(mWakeLock);
	}

	public void stopPlay(){
		log("stopPlay");
		mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);
		HandlerPlay.removeCallbacks(PlayerTimeTask);
    	mPU.stop();// the unit releases the stopped player, and play loads it again
    	mState = SoundState.NONESTATE;
    	// Timer text, bar and mTimer all return to zero, matching the player's stopped state.
    	mPlayTimer.setText(R.string.initTime);
    	mSeekBar.setProgress(0);
    	changeButtonState();
    	VRUtil.screenOff(mWakeLock);

    	mTimer = 0;
	}

	public void changeButtonState(){
		// Only PLAYSTATE shows the pause icon. Paused and stopped both show play.
		switch(mState){
			case SoundState.PLAYSTATE:
    			mPlayButton.setImageResource(R.drawable.tab_ic_dial_pause);
		    	break;
			default:
    			mPlayButton.setImageResource(R.drawable.tab_ic_dial_play);
		    	break;
		}
	}
	
	public void setEnableButtons(boolean enableIt){
		// Null check needed because onDestroy clears mPlayButton.
		if(mPlayButton != null)
			mPlayButton.setEnabled(enableIt);
	}
	
    /**
     * Created with no looper argument, it posts to the thread that builds the activity, so ticks
     * can touch views.
     */
    public Handler HandlerPlay = new Handler();
    public Runnable PlayerTimeTask = new Runnable()
	{ 
		public void run()
		{
			// The task acts only while playing. Once paused or stopped it is not reposted, and the
			// loop ends.
			if( mState == SoundState.PLAYSTATE ){
				// Example with mDuration 10000: positions 1 to 9920 move the bar, while 0 and 9921
				// to 10000 leave it unchanged. The timer text below always updates.
				mTimer = mPU.getCurrentPosition();
				// 80ms acceptable seeking error near the end
				if( 0 < mTimer && mTimer <= mDuration - 80 )
					mSeekBar.setProgress((int) mTimer);

				mPlayTimer.setText( VRUtil.durationToString((int)mTimer) );
				// The completion flag comes from PlayerUnit's listener. On completion stopPlay
				// resets the display; otherwise the next tick is scheduled 30 ms later.
				if (mPU.isPlayComplete()) {
					stopPlay();
				} else {
					HandlerPlay.postAtTime( PlayerTimeTask, SystemClock.uptimeMillis() + 30); 
				}
			}
		}
	};
	
	/**
	 * Clears the click debounce set in onClick.
	 */
	public Handler keyUnlockHandler = new Handler(){ 
		public void handleMessage(Message msg){
            log("keyUnlockHandler: handleMessage ");
			mKeyLock = false;
		}
	};

	private final AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
		public void onAudioFocusChange(int focusChange) {
			log("onAudioFocusChange : focusChange = " + focusChange);
			switch (focusChange) {
				// On permanent or transient focus loss while playing, playback pauses. Regaining
				// focus is ignored, so playback does not resume by itself.
				case AudioManager.AUDIOFOCUS_LOSS:
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
					if (mState == SoundState.PLAYSTATE) {
						pausePlay();
					}
					break;
				default:
					break;
			}
		}
	};

	private TelephonyManager mTelephonyManager;
	private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String ignored) {
			// Only the ringing state pauses playback; offhook and idle are ignored.
			if (state == TelephonyManager.CALL_STATE_RINGING) { //1
				if (mState == SoundState.PLAYSTATE) {
					pausePlay();
				}
			}
		}
	};

	private void registerTelephonyListener(){
		mTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// Unregistered in onDestroy with LISTEN_NONE.
		mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

    @Override
    protected void onPause(){
        super.onPause();
    	log("onPause : mPressBackFlag=" + mPressBackFlag);
        
		// Leaving the foreground in any state other than stopped stops playback and resets the
		// position to 0.
		if(mState != SoundState.NONESTATE)
			stopPlay();


		// When the screen is left other than by Back or Home, the Uri is returned as the result
		// before finishing.
		if(mPressBackFlag == false) {
			attachFile();
			mPressBackFlag = false;
		}
    }

    @Override
    protected void onResume(){
    	super.onResume();
    	log("onResume");
    }
    
    @Override
    protected void onStop(){
    	super.onStop();
    }

    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		log("onConfigurationChanged: mTimer = " + mTimer + ", mState = " + mState);

    	// The layout is rebuilt, then the icon and position are restored from mState and mTimer.
    	setResources();
    	changeButtonState();
    	mSeekBar.setProgress((int)mTimer);
    	mPlayTimer.setText(VRUtil.durationToString((int)mTimer));
	}

	private final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
	    // Resumes only if playback was running when the drag began, then clears the saved state to
	    // NONESTATE.
	    public void onStopTrackingTouch(SeekBar seekBar) {
			onChangeOptionAttachBtnState(true);
	    	if(mTempStateForSeek == SoundState.PLAYSTATE){
	    		onPlay();
	    		mTempStateForSeek = SoundState.NONESTATE;
	    	}
	    }

	    public void onStartTrackingTouch(SeekBar seekBar) {
	    	log("onStartTrackingTouch");
	    	// Saves the state at drag start so that touch stop knows whether to resume.
	    	mTempStateForSeek = mState;
	    	//if state is PLAYING, it will be paused without changing drawable of buttons
	    	if(mTempStateForSeek == SoundState.PLAYSTATE){
	    		pausePlay();
	    	}
			onChangeOptionAttachBtnState(false);
	    }

	    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only user drags seek. setProgress calls from the polling task arrive with fromUser
			// false, so they do not seek the player back.
			if(fromUser == true){
				mTimer = mSeekBar.getProgress();
				mPlayTimer.setText( VRUtil.durationToString((int)mTimer) );

				// Seeks to the dragged position in milliseconds; for example, a drag to 30000
				// seeks to 30 s.
				mPU.setStartTime((int) mTimer);
			}
	    }
	};
	
	private void log( String msg ) {
		String TAG ="VoiceRecorder : PlayerForMMSAttach";
	    Log.i( TAG, msg );
	}
	
}
