/*
 * Holds the file state and byte helpers shared by format-specific editors. Headers are the first
 * mHeaderLength bytes of mVoiceFile, bodies are the bytes after them, and byteMerger joins them
 * into whole files. Trimming turns times into byte offsets through mDuration and mFrameSize, so
 * both must be set first. For pause handling, saveTempFile snapshots mVoiceFile, a subclass merges
 * into that buffer, and saveOutputFileForPause writes it back.
 */
package com.almero.app.memo.recorder;

import android.app.Activity;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class EditUnit{

	protected File mVoiceFile;
	protected File mVoiceFileSecond;
	protected int mHeaderLength;
	protected long mDuration;
	protected int mFrameSize;
	/**
	 * Whole-file snapshot, header included, used by the pause sequence.
	 */
	protected byte[] tempSavedData;
	protected Activity mActivity;
	
	public void setChangeFile(File mFile, long duration) {

		mVoiceFile = mFile;
		mDuration = duration;
	}

	public void mergeVoiceFile() {
		// Implemented by format-specific subclasses
	}

	/**
	 * If the read fails the header comes back as mHeaderLength zeros.
	 */
	public byte[] getHeader() {

		byte [] amrHeader = new byte[mHeaderLength];

		BufferedInputStream bip = null;
		
		try {
			bip= new BufferedInputStream(new FileInputStream(mVoiceFile));
			bip.read(amrHeader, 0, mHeaderLength);				
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(bip != null) try { bip.close(); } catch (IOException ioe) { ioe.printStackTrace(); }
		}

		return amrHeader;
	}

	/**
	 * The buffer is sized from File.length(), so the file must be at least mHeaderLength bytes
	 * long.
	 */
	public byte[] getBody(File mFile) {

		ByteBuffer waveFrameBody = ByteBuffer.allocate((int)(mFile.length()) - mHeaderLength);
		byte [] wavefile = new byte[(int)(mFile.length())];

		BufferedInputStream bip = null;
		
		try {
			bip= new BufferedInputStream(new FileInputStream(mFile));
			bip.read(wavefile);				
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(bip != null) try { bip.close(); } catch (IOException ioe) { ioe.printStackTrace(); }
		}


		((Buffer) waveFrameBody).position(0);
		waveFrameBody.put(wavefile, mHeaderLength, (int)(mFile.length()) - mHeaderLength);

		return waveFrameBody.array();
	}

	public byte[] getBody(byte[] voiceFile) {

		ByteBuffer waveFrameBody = ByteBuffer.allocate(voiceFile.length - mHeaderLength);


		((Buffer) waveFrameBody).position(0);
		waveFrameBody.put(voiceFile, mHeaderLength, voiceFile.length - mHeaderLength);

		return waveFrameBody.array();
	}

	/**
	 * Each cut is the body length scaled by its time fraction, floored to whole frames; with a
	 * 3200-byte body, mDuration 10000 and mFrameSize 32, starttime 2550 gives 816, floored to 800,
	 * and endtime 7600 removes 768 from the tail, leaving 1632 bytes.
	 */
	public byte[] getModifiedBody(byte[] waveFrameBody, int starttime, int endtime) {

		// Byte offsets are estimated from the time ratio and aligned down to whole frames
		int stremovingByte = (int)(((double)waveFrameBody.length/mDuration) * starttime);
		stremovingByte = stremovingByte / mFrameSize * mFrameSize;

		int edremovingByte = (int)(((double)waveFrameBody.length/mDuration) * (mDuration - endtime) );
		edremovingByte = edremovingByte / mFrameSize * mFrameSize;

		ByteBuffer waveFrameBodyModified = ByteBuffer.allocate(waveFrameBody.length - stremovingByte - edremovingByte);

		((Buffer) waveFrameBodyModified).position(0);
		waveFrameBodyModified.put(waveFrameBody, stremovingByte, waveFrameBody.length - stremovingByte - edremovingByte);
		((Buffer) waveFrameBodyModified).position(0);

		return waveFrameBodyModified.array();
	}


	/**
	 * array() returns the whole backing buffer, so the position resets do not change the result:
	 * byte_1 then byte_2.
	 */
	public byte[] byteMerger(byte[] byte_1, byte[] byte_2){

		log("byteMerger: byte1.length("+byte_1.length +")+byte2.length("+byte_2.length+") = "+(byte_1.length+byte_2.length));
		
		ByteBuffer byte_3 = ByteBuffer.allocate(byte_1.length+byte_2.length);
		((Buffer) byte_3).clear();
		((Buffer) byte_3).position(0);
		byte_3.put(byte_1);
		((Buffer) byte_3).position(byte_1.length);
		byte_3.put(byte_2);
		((Buffer) byte_3).position(0);

		return byte_3.array();
	}

	/**
	 * Must run before mergeVoiceFileForPause.
	 */
	public void saveTempFile () {

		tempSavedData = new byte[(int)(mVoiceFile.length())];
		BufferedInputStream bip = null;
		
		try {
			bip = new BufferedInputStream(new FileInputStream(mVoiceFile));			
			bip.read(tempSavedData);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(bip != null) try { bip.close(); } catch (IOException ioe) { ioe.printStackTrace(); }
		}
	}

	/**
	 * Returns false if writing or closing throws. tempSavedData is cleared either way, so a new
	 * snapshot is needed before the next pause merge.
	 */
	public boolean saveOutputFileForPause() {

		BufferedOutputStream opbs = null;
		boolean mRet = true;

		try {
			opbs = new BufferedOutputStream(new FileOutputStream(mVoiceFile.getAbsolutePath()));
			opbs.write(tempSavedData);
		} catch (Exception e) {
			e.printStackTrace();
			mRet = false;
		} finally {
			if(opbs != null) try { opbs.close(); } catch (IOException ioe) { ioe.printStackTrace(); mRet = false; }
		}
		
		tempSavedData=null;
		return mRet;
	}

	private void log(String msg) {
		final String TAG = "VoiceRecorder : EditUnit";
		Log.i(TAG, msg);
	}
}
