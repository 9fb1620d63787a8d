/*
 * Collects the constants the voice recorder shares: a debug switch, the record directory, and
 * broadcast action names built on the package prefix. It also holds timing gaps, the recording
 * limit, numeric codes for sound type, playback state and notification icons, MIME types and extra
 * keys. Fields in an interface are implicitly public static final, so implementers and importers
 * read them directly.
 */
package com.almero.app.memo.recorder;

import com.almero.app.memo.common.MemoConst;

public interface VRConst {

	public static final String TAG = "VoiceRecorder";
	public static final String PACKAGE_STRING = "com.almero.app.memo";
	public static final String SERVICE_STRING = "com.almero.app.memo.recorder.VRService";
	/**
	 * When true, RecorderUnit logs its directory and save steps; USE_MINUS_COUNT copies this
	 * value.
	 */
	public static final boolean DEBUG = true;
	/**
	 * Ends with a separator so file names can be appended directly.
	 */
	public static final String  VR_DEFAULT_DIR_PATH = MemoConst.SDCARD_PATH + "/voicerecorder/voicerec/";
	public static final int LOADING_PROGRESS_CANCEL = 0;
	public static final int LOADING_PROGRESS_UPDATE = 1;
	public static final int LOADING_PROGRESS_DISMISS = 2;
	public static final int LOADING_PROGRESS_START = 3;
	
	public static final int SERVICE_CONTROL_RECORDER = 1;
	public static final int SERVICE_CONTROL_PLAYER = 2;
	
	//VR playfile
	public static final String PLAY_FILE_PATH = "PLAY_FILE_PATH";
	
	//VR time
	public static final int MEDIA_PLAY_DURATION_GAP = 80;
	
	//VR recorder
	public static final int MEDIA_MAX_DURATION_GAP = 70;
	/**
	 * In milliseconds this is three hours: 10800000 / 1000 / 3600 = 3.
	 */
	public static final int LIMIT_MAX_DURATION = 10800000;
	
	//VR sound
	public interface SoundType {
		/**
		 * RecorderUnit treats 1 as AMR narrowband and 2 as AAC in MPEG-4; for 0 or any other value
		 * startRecording returns 0 without recording.
		 */
		public static final int TYPE_NONE = 0;
		public static final int TYPE_AMR = 1;
		public static final int TYPE_MP4 = 2;
	}
	
	public interface SoundState {
		public static final int RECORDSTATE = 1;
		public static final int PLAYSTATE = 2;
		public static final int PAUSESTATE = 3;
		public static final int NONESTATE = 4;
	}
	
	public static final String AUDIO_3GPP = "audio/3gpp";
	public static final String AUDIO_AMR = "audio/amr";
	public static final String AUDIO_AAC = "audio/aac";
	public static final String AUDIO_MP4 = "audio/mp4";

	public static final int ATTACH_REQUEST = 7;
	
	//VR scan
	public static final String ACTION_MEDIA_SCANNING_DETECT = PACKAGE_STRING + ".mediascanningdetect";

	/**
	 * Action names share the package prefix, so this one reads
	 * com.almero.app.memo.finishRecorderActivity.
	 */
	public static final String ACTION_RECORDER_ACTIVITY_FINISH= PACKAGE_STRING + ".finishRecorderActivity";
	public static final String ACTION_LISTPLAYER_ACTIVITY_FINISH= PACKAGE_STRING + ".finishListPlayerActivity";
	
	//Memory 
	public static final String INTERNAL_MEMORY = "0";
	/**
	 * The storage choice is kept as the strings "0" and "1", not as ints.
	 */
	public static final String SD_CARD = "1";
	/**
	 * Written as album and artist on every MediaStore entry that RecorderUnit creates.
	 */
	public static final String ALBUM_TAG = "Voice_record";
	public static final String ARTIST_TAG = "Voice Recorder";
	
	//MemoPad 
	public static final String ACTION_HANDLE_EXCEPTION = PACKAGE_STRING + ".HANDLE_EXCEPTION";
	public static final String STATE_ACTION_HANDLE_EXCEPTION_PLAY_PAUSE = PACKAGE_STRING + ".HANDLE_EXCEPTION_PLAY_PAUSE";
	public static final String STATE_ACTION_HANDLE_EXCEPTION_PLAY_STOP = PACKAGE_STRING + ".HANDLE_EXCEPTION_PLAY_STOP";
	public static final String STATE_ACTION_HANDLE_EXCEPTION_RECORDER = PACKAGE_STRING + ".HANDLE_EXCEPTION_RECORDER";
	
	/**
	 * Ten mebibytes expressed in bytes: 10 * 1024 * 1024 = 10485760.
	 */
	public static final long AVAIL_MB = 10 * 1024 * 1024;
	public static final boolean USE_MINUS_COUNT = DEBUG;
	
	public static final int LOWBATTERY_VALUE_5 = 5;
	public static final int LOWBATTERY_VALUE_10 = 10;

	//VR noti icon id
	public static final int SERVICE_NOTI_RECORDING = 1;
	public static final int SERVICE_NOTI_RECORD_PAUSE = 2;
	public static final int SERVICE_NOTI_IDLE = 3;
	public static final int SERVICE_NOTI_PLAYING = 4;
	public static final int SERVICE_NOTI_PLAY_PAUSE = 5;
	
	/**
	 * Keys that identify which notification button sent an event.
	 */
	public static final String SERVICE_NOTI_ICON_BUTTON = "SERVICE_NOTI_ICON_BUTTON";
	public static final String SERVICE_NOTI_REC_BUTTON = "SERVICE_NOTI_REC_BUTTON";
	public static final String SERVICE_NOTI_PAUSE_BUTTON = "SERVICE_NOTI_PAUSE_BUTTON";
	public static final String SERVICE_NOTI_CANCEL_BUTTON = "SERVICE_NOTI_CANCEL_BUTTON";

	public static final String SERVICE_NOTI_PLAY_BUTTON = "SERVICE_NOTI_PLAY_BUTTON";
	public static final String SERVICE_NOTI_STOP_BUTTON = "SERVICE_NOTI_STOP_BUTTON";
	
	public static final String SERVICE_NOTI_CLOSE_BUTTON = "SERVICE_NOTI_CLOSE_BUTTON";
}
