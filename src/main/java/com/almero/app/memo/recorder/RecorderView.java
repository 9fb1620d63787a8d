/*
 * The screen binds to VRService through VRUtil on every resume and unbinds on every pause; between
 * the two, a task that reposts itself refreshes the elapsed time ten times a second. Leaving the
 * screen without finishing puts the service in the foreground with its notification, and coming
 * back removes that notification. Most actions read the service from VRUtil.getVRServiceBinder()
 * and check it for null first, treating an unbound service as NONESTATE.
 */
package com.almero.app.memo.recorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.almero.app.memo.R;
import com.almero.app.memo.recorder.VRConst.SoundState;

/**
 * Records a voice memo through VRService: the record button starts, pauses and resumes, save
 * joins the segments into one file. Started with MEMO_TYPE 1 the file becomes a voice memo row;
 * in record-pick mode its path is handed back in PLAY_FILE_PATH instead.
 */
public class RecorderView extends Activity implements View.OnClickListener {
	private ImageView mRecordButton;
	private TextView mRecordTime;
	private final Handler mTimerHandler = new Handler();
	/**
	 * Reposts itself every 100 ms, from the post in onResume until removeCallbacks in onPause;
	 * while no service is bound it leaves the last shown time in place.
	 */
	private final Runnable mTimerTask = new Runnable() {
		@Override
		public void run() {
			if (VRUtil.getVRServiceBinder() != null) {
				// The millisecond count from getRecordTime is narrowed to int for
				// durationToString.
				mRecordTime.setText(VRUtil.durationToString((int) VRUtil.getVRServiceBinder().getRecordTime()));
			}
			mTimerHandler.postDelayed(this, 100);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Taken from the starting intent; a missing MEMO_TYPE extra gives 0.
		VRUtil.setMemoType(getIntent().getIntExtra("MEMO_TYPE", 0));
		setContentView(R.layout.vr_record_activity);
		mRecordButton = (ImageView) findViewById(R.id.button_rec);
		mRecordButton.setOnClickListener(this);
		mRecordTime = (TextView) findViewById(R.id.record_time);
		mRecordTime.setText(VRUtil.durationToString(0));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Binding on each resume pairs with the unbind in onPause; if the service is already
		// reachable, the notification from an earlier leave is removed because the screen now
		// shows the state itself.
		VRUtil.bindToService(this, VRConst.SERVICE_CONTROL_RECORDER);
		if (VRUtil.getVRServiceBinder() != null) {
			VRUtil.getVRServiceBinder().endForeground();
		}
		mTimerHandler.post(mTimerTask);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mTimerHandler.removeCallbacks(mTimerTask);
		VRUtil.unbindFromService(this);
		// The service goes to the foreground only when the screen leaves without finishing, so a
		// running or paused recording keeps going under its notification; setForeground itself
		// skips NONESTATE.
		if (VRUtil.getVRServiceBinder() != null && !isFinishing()) {
			VRUtil.getVRServiceBinder().setForeground();
		}
	}

	@Override
	protected void onDestroy() {
		// Clears pick mode so a later start of this screen does not inherit it, then lets VRUtil
		// end the service.
		VRUtil.setRecordPickMode(false);
		VRUtil.finishService(this);
		super.onDestroy();
	}

	private int getState() {
		return VRUtil.getVRServiceBinder() == null ? SoundState.NONESTATE : VRUtil.getVRServiceBinder().getRecordingState();
	}

	@Override
	public void onClick(View view) {
		VRService service = VRUtil.getVRServiceBinder();
		if (service == null) {
			return;
		}
		// One button toggles: while recording it pauses; in any other state recordStart starts or
		// resumes a new segment, and a false result only shows a toast.
		if (service.getRecordingState() == SoundState.RECORDSTATE) {
			service.recordPause();
		} else if (!service.recordStart()) {
			VRUtil.showToast(this, getString(R.string.recording_start_fail));
		}
		// The icon follows the state after the call, e.g. a failed start leaves the state as it
		// was, so the record icon stays.
		mRecordButton.setImageResource(service.getRecordingState() == SoundState.RECORDSTATE
				? R.drawable.tab_ic_dial_pause : R.drawable.tab_ic_dial_rec);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.vr_record_action, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_vr_save) {
			// getState is NONESTATE when unbound, so by short-circuit the binder in the second
			// test is not null; a failed save keeps the screen open.
			if (getState() != SoundState.NONESTATE && VRUtil.getVRServiceBinder().recordSave()) {
				Intent result = new Intent();
				result.putExtra(VRConst.PLAY_FILE_PATH, VRUtil.getVRServiceBinder().getRecentPath());
				setResult(RESULT_OK, result);
				finish();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// With nothing recorded, back leaves at once; otherwise a dialog asks first, its OK
		// discards the recording and returns RESULT_CANCELED, and its cancel button only closes
		// the dialog.
		if (getState() == SoundState.NONESTATE) {
			super.onBackPressed();
			return;
		}
		new AlertDialog.Builder(this)
			.setTitle(R.string.Dialog_Cancel_Title)
			.setMessage(R.string.Dialog_Cancel_MSG)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					VRUtil.getVRServiceBinder().recordCancel();
					VRUtil.showToast(RecorderView.this, getString(R.string.record_canceled));
					setResult(RESULT_CANCELED);
					finish();
				}
			})
			.setNegativeButton(R.string.cancel, null)
			.show();
	}
}
