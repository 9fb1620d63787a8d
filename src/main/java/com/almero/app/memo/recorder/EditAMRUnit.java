/*
 * Edits AMR recordings, treated as a six-byte header followed by fixed-size frames, using the byte
 * helpers of EditUnit. The frame size comes from the type byte of the first frame, so
 * editVoiceFile measures it before trimming. Merging either rewrites mVoiceFile with a second
 * file's frames appended, or joins the tempSavedData snapshot with the current file and keeps the
 * result in memory.
 */
package com.almero.app.memo.recorder;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class EditAMRUnit extends EditUnit{

	public static final int AMR_HEXSTARTCODE_SIZE = 6;

	public static final int FRAME_SIZE13 = 13;
	public static final int FRAME_SIZE14 = 14;
	public static final int FRAME_SIZE16 = 16;
	public static final int FRAME_SIZE18 = 18;
	public static final int FRAME_SIZE20 = 20;
	public static final int FRAME_SIZE21 = 21;
	public static final int FRAME_SIZE27 = 27;
	public static final int FRAME_SIZE32 = 32;

	/**
	 * Expected values of the type byte, paired in order with FRAME_SIZE13 to FRAME_SIZE32; each is
	 * 4 plus a multiple of 8.
	 */
	public static final int FRAME_TYPE0 = 4;
	public static final int FRAME_TYPE1 = 12;
	public static final int FRAME_TYPE2 = 20;
	public static final int FRAME_TYPE3 = 28;
	public static final int FRAME_TYPE4 = 36;
	public static final int FRAME_TYPE5 = 44;
	public static final int FRAME_TYPE6 = 52;
	public static final int FRAME_TYPE7 = 60;

	public EditAMRUnit(File file, long durnation) {
		mVoiceFile = file;
		mDuration = durnation;
		mHeaderLength = AMR_HEXSTARTCODE_SIZE;
		mFrameSize = 0;
	}

	/**
	 * Any value not listed, including negative byte values, returns 0.
	 */
	public int getAMRFrameSize(int frameType) {
		
		int frameSize = 0;
		switch(frameType) {
			case FRAME_TYPE0:
				frameSize = FRAME_SIZE13;
				break;
			case FRAME_TYPE1:
				frameSize = FRAME_SIZE14;
				break;
			case FRAME_TYPE2:
				frameSize = FRAME_SIZE16;
				break;
			case FRAME_TYPE3:
				frameSize = FRAME_SIZE18;
				break;
			case FRAME_TYPE4:
				frameSize = FRAME_SIZE20;
				break;
			case FRAME_TYPE5:
				frameSize = FRAME_SIZE21;
				break;
			case FRAME_TYPE6:
				frameSize = FRAME_SIZE27;
				break;
			case FRAME_TYPE7:
				frameSize = FRAME_SIZE32;
				break;
		}

		log("getAMRFrameSize : frameType = " + frameType + ",  frameSize = " + frameSize);
		return frameSize;
	}

	/**
	 * Reads mHeaderLength+1 bytes and stores in mFrameSize the size for the last one; a byte of 60
	 * gives 32. If the read fails the buffer stays all zeros, giving 0.
	 */
	public void getFrameSize(File currentFile) {

		// The byte right after the header is the type byte of the first frame
		byte [] currentFileHeaderData = new byte[mHeaderLength+1];

		BufferedInputStream currentStream = null;
		try {
			currentStream= new BufferedInputStream(new FileInputStream(currentFile));
			currentStream.read(currentFileHeaderData);				
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(currentStream != null) try { currentStream.close(); } catch (IOException ioe) { ioe.printStackTrace(); }
		}

		log("getFrameSize : headerInfo = " + Arrays.toString(currentFileHeaderData));

		String headerInfo = Arrays.toString(currentFileHeaderData);
		// The last byte is recovered from the array's decimal text, so it arrives signed (-128 to
		// 127).
		String[] headerInfoValue = headerInfo.substring(1, headerInfo.length() -1).split(",");
		String frameTypeInfo = headerInfoValue[headerInfoValue.length-1].trim();
		int frameType = Integer.parseInt(frameTypeInfo);
		mFrameSize = getAMRFrameSize(frameType);

	}

	public void setSecondFile(File soundFile) {

		mVoiceFileSecond = soundFile;
	}

	@Override
	public void mergeVoiceFile() {

		// Header and both bodies are read before the output opens, because FileOutputStream
		// truncates mVoiceFile; the first file's header is kept.
		byte [] byteHeader = getHeader();
		byte [] byteBody = getBody(mVoiceFile);
		byte [] byteSecondBody = getBody(mVoiceFileSecond);
		byte [] byteMegedFrame = byteMerger(byteBody, byteSecondBody);
		byte [] byteChangedFrame = byteMerger(byteHeader, byteMegedFrame);

		BufferedOutputStream opbs = null;
		
		try {	
			opbs= new BufferedOutputStream(new FileOutputStream(mVoiceFile.getAbsolutePath()));
			opbs.write(byteChangedFrame);				
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(opbs != null) try { opbs.close(); } catch (IOException ioe) { ioe.printStackTrace(); }
		}
	}

	/**
	 * Needs saveTempFile to have filled tempSavedData; the snapshot's frames come first. Nothing
	 * is written here; saveOutputFileForPause does that.
	 */
	public void mergeVoiceFileForPause() {

		byte [] byteHeader = getHeader();
		byte [] byteBody = getBody(tempSavedData);
		byte [] byteSecondBody = getBody(mVoiceFile);
		byte [] byteMegedFrame = byteMerger(byteBody, byteSecondBody);
		byte [] byteChangedFrame = byteMerger(byteHeader, byteMegedFrame);
		tempSavedData = new byte[byteChangedFrame.length];
		tempSavedData = byteChangedFrame;
	}

	/**
	 * starttime and endtime share the unit of the constructor's duration; the trimmed bytes are
	 * returned, not written.
	 */
	public byte[] editVoiceFile(int starttime, int endtime) {

		// Must come first, since getModifiedBody aligns its cuts to mFrameSize.
		getFrameSize(mVoiceFile);
		byte [] byteHeader = getHeader();
		byte [] byteBody = getBody(mVoiceFile);
		byte [] byteMegedFrame = getModifiedBody(byteBody, starttime, endtime);
		byte [] byteChangedFrame = byteMerger(byteHeader, byteMegedFrame);

		return byteChangedFrame;
	}

	private void log(String msg) {
		final String TAG = "VoiceRecorder : EditAMRUnit";
		Log.i(TAG, msg);
	}
}
