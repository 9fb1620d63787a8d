package com.almero.app.memo.recorder;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * The recorder and player service. Filled by the voice issue.
 */
public class VRService extends Service {

	public class VRBinder extends Binder {
		public VRService getService() {
			return VRService.this;
		}
	}

	private final IBinder mBinder = new VRBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public void serviceModeChange(int mode) {
	}

	public void endForeground() {
	}

	public void setForeground() {
	}

	public int getRecordingState() {
		return 4;
	}

	public int getPlayerState() {
		return 4;
	}

	public void setTimerValue(long value) {
	}

	public long getTimerValue() {
		return 0;
	}

	public void voiceSeekTo(int msec) {
	}

	public void voicePlay() {
	}

	public void voicePause() {
	}

	public void voiceStop() {
	}

	public boolean getStopFlag() {
		return false;
	}

	public void playUnitRelease() {
	}

	public String getCurrentPlayfilePath() {
		return null;
	}

	public void setPlayerUnit(String path) {
	}
}
