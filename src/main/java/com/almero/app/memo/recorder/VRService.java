package com.almero.app.memo.recorder;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.widget.RemoteViews;

import com.almero.app.memo.R;
import com.almero.app.memo.recorder.VRConst.SoundState;

/**
 * Keeps the recorder (RecorderUnit) and the player (PlayerUnit) of the voice screens, so that a
 * recording or a playback goes on while no screen shows it; then an ongoing notification shows
 * its state. States are VRConst.SoundState.
 */
public class VRService extends Service {

	public class VRBinder extends Binder {
		public VRService getService() {
			return VRService.this;
		}
	}

	private static final int NOTIFICATION_ID = 1;

	private final IBinder mBinder = new VRBinder();
	private int mServiceMode = VRConst.SERVICE_CONTROL_RECORDER;

	private RecorderUnit mRecorderUnit;
	private int mRecordingState = SoundState.NONESTATE;
	private long mSegmentStart;

	private PlayerUnit mPlayerUnit;
	private String mPlayFilePath;
	private int mPlayerState = SoundState.NONESTATE;
	private long mTimerValue;

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		playUnitRelease();
		if (mRecorderUnit != null) {
			mRecorderUnit.onClose();
			mRecorderUnit = null;
		}
		super.onDestroy();
	}

	public void serviceModeChange(int mode) {
		mServiceMode = mode;
	}

	/** Shows the ongoing notification of the current recording or playback, if any. */
	public void setForeground() {
		boolean recorder = mServiceMode == VRConst.SERVICE_CONTROL_RECORDER;
		int state = recorder ? mRecordingState : mPlayerState;
		if (state == SoundState.NONESTATE) {
			return;
		}
		RemoteViews views = new RemoteViews(getPackageName(), R.layout.vr_notification_layout);
		int icon = state == SoundState.RECORDSTATE ? R.drawable.stat_sys_voice_recording
				: state == SoundState.PLAYSTATE ? R.drawable.stat_sys_voice_recorded_file_playing
				: R.drawable.stat_sys_voice_recorded_file_pause;
		views.setImageViewResource(R.id.noti_state_icon, icon);
		views.setTextViewText(R.id.noti_text_message,
				getString(recorder ? R.string.record_memo : state == SoundState.PLAYSTATE ? R.string.play : R.string.pause));
		views.setTextViewText(R.id.noti_text_timer,
				VRUtil.durationToStringS((int) (recorder ? getRecordTime() : getTimerValue())));
		Notification notification = new Notification.Builder(this)
				.setSmallIcon(icon)
				.setContent(views)
				.setOngoing(true)
				.build();
		startForeground(NOTIFICATION_ID, notification);
	}

	public void endForeground() {
		stopForeground(true);
	}

	// Recorder

	/** Starts a recording, or resumes a paused one as a new segment; false when the recorder fails. */
	public boolean recordStart() {
		if (mRecorderUnit == null) {
			mRecorderUnit = new RecorderUnit(getApplicationContext());
		}
		long start = mRecorderUnit.startRecording();
		if (start <= 0) {
			return false;
		}
		mSegmentStart = start;
		mRecordingState = SoundState.RECORDSTATE;
		return true;
	}

	public void recordPause() {
		if (mRecordingState == SoundState.RECORDSTATE) {
			mRecorderUnit.pauseRecord();
			mRecordingState = SoundState.PAUSESTATE;
		}
	}

	/** Saves the segments as one file; in pick mode the file gets no memo row. */
	public boolean recordSave() {
		boolean saved = mRecorderUnit.finishRecording(mRecordingState == SoundState.RECORDSTATE, false);
		mRecordingState = SoundState.NONESTATE;
		return saved;
	}

	public void recordCancel() {
		if (mRecorderUnit != null) {
			mRecorderUnit.cancelRecording();
		}
		mRecordingState = SoundState.NONESTATE;
	}

	public String getRecentPath() {
		return mRecorderUnit == null ? null : mRecorderUnit.getRecentPath();
	}

	/** The recorded time in milliseconds: the paused segments' and the running one's. */
	public long getRecordTime() {
		if (mRecorderUnit == null || mRecordingState == SoundState.NONESTATE) {
			return 0;
		}
		long running = mRecordingState == SoundState.RECORDSTATE ? SystemClock.uptimeMillis() - mSegmentStart : 0;
		return mRecorderUnit.getPausedTime() + running;
	}

	public int getRecordingState() {
		return mRecordingState;
	}

	// Player

	public void setPlayerUnit(String path) {
		playUnitRelease();
		mPlayerUnit = new PlayerUnit(getApplicationContext());
		if (mPlayerUnit.loadMedia(path)) {
			mPlayFilePath = path;
		}
		mTimerValue = 0;
	}

	public String getCurrentPlayfilePath() {
		return mPlayFilePath;
	}

	public int getPlayerState() {
		return mPlayerState;
	}

	public void voicePlay() {
		if (mPlayerUnit == null) {
			return;
		}
		mPlayerUnit.play();
		mPlayerState = SoundState.PLAYSTATE;
	}

	public void voicePause() {
		if (mPlayerUnit != null) {
			mPlayerUnit.pause();
			mTimerValue = mPlayerUnit.getCurrentPosition();
			mPlayerState = SoundState.PAUSESTATE;
		}
	}

	public void voiceStop() {
		if (mPlayerUnit != null && mPlayerState != SoundState.NONESTATE) {
			mPlayerUnit.stop();
			mPlayerUnit.reset();
			mPlayerUnit.loadMedia(mPlayFilePath);
		}
		mPlayerState = SoundState.NONESTATE;
		mTimerValue = 0;
	}

	public void voiceSeekTo(int msec) {
		if (mPlayerUnit != null) {
			mPlayerUnit.setStartTime(msec);
		}
	}

	/** True once the file has played to its end. */
	public boolean getStopFlag() {
		return mPlayerUnit != null && mPlayerUnit.isPlayComplete();
	}

	public void setTimerValue(long value) {
		mTimerValue = value;
	}

	/** While playing, the player's position; else the value last set or paused at. */
	public long getTimerValue() {
		if (mPlayerState == SoundState.PLAYSTATE && mPlayerUnit != null && !mPlayerUnit.isPlayComplete()) {
			mTimerValue = mPlayerUnit.getCurrentPosition();
		}
		return mTimerValue;
	}

	public void playUnitRelease() {
		if (mPlayerUnit != null) {
			mPlayerUnit.release();
			mPlayerUnit = null;
		}
		mPlayFilePath = null;
		mPlayerState = SoundState.NONESTATE;
	}
}
