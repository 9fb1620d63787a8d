/*
 * Holds one memo's alarm settings together with its title, content and attachment type, so they
 * can be passed between Android components. Instances come from a database row through the Cursor
 * constructor, from a Parcel through CREATOR, or start from defaults, and writeToParcel and the
 * Parcel constructor must keep the same field order.
 */
package com.almero.app.memo.data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public final class AlarmInfo implements Parcelable{

	public static final String EXTRA_ALARM_INFO = "intent.extra.alarmInfo";

	public int memoID;
	public long alarmTime;
	public boolean alarmOn;
	public int alarmState;
	public String memoTitle;
	public String memoContent;
	public int memoAttachType;

	public static final Parcelable.Creator<AlarmInfo> CREATOR = new Parcelable.Creator<AlarmInfo>() {
		public AlarmInfo createFromParcel(Parcel parcel) {
			return new AlarmInfo(parcel);
		}

		public AlarmInfo[] newArray(int size) {
			return new AlarmInfo[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeInt(memoID);
		parcel.writeLong(alarmTime);
		// The flag is stored as 1 or 0, and the reader treats any nonzero value as true.
		parcel.writeInt(alarmOn ? 1 : 0);
		parcel.writeInt(alarmState);
		parcel.writeString(memoTitle);
		parcel.writeString(memoContent);
		parcel.writeInt(memoAttachType);
	}

	/**
	 * This constructor reads fields in exactly the order that writeToParcel writes them, so
	 * reordering either side shifts every later value.
	 */
	public AlarmInfo(Parcel parcel) {
		memoID = parcel.readInt();
		alarmTime = parcel.readLong();
		alarmOn = parcel.readInt() != 0;
		alarmState = parcel.readInt();
		memoTitle = parcel.readString();
		memoContent = parcel.readString();
		memoAttachType = parcel.readInt();
	}

	/**
	 * This constructor reads the cursor's current row by column name, so the query must select
	 * _id, alarmTime, alarmOn, alarmState, title, content and types_of_attachments.
	 */
	public AlarmInfo(Cursor cursor) {
		memoID = cursor.getInt(cursor.getColumnIndex("_id"));
		alarmTime = cursor.getLong(cursor.getColumnIndex("alarmTime"));
		// Only a stored 1 counts as on, so 2 gives false here, although the Parcel path treats any
		// nonzero value as true.
		if(cursor.getInt(cursor.getColumnIndex("alarmOn")) == 1) {
			alarmOn = true;
		}
		else {
			alarmOn = false;
		}
		alarmState = cursor.getInt(cursor.getColumnIndex("alarmState"));
		memoTitle = cursor.getString(cursor.getColumnIndex("title"));
		memoContent = cursor.getString(cursor.getColumnIndex("content"));
		memoAttachType = cursor.getInt(cursor.getColumnIndex("types_of_attachments"));
	}

	/**
	 * The defaults mark an unset alarm, with -1 for the ID and state.
	 */
	public AlarmInfo() {
		memoID = -1;
		alarmTime = 0;
		alarmOn = false;
		alarmState = -1;
		memoTitle = null;
		memoContent = null;
		memoAttachType = 0;
	}

	public long getAlarmTime() {
		return alarmTime;
	}

	public void setAlarmTime(long time) {
		alarmTime = time;
	}

	/**
	 * The Boolean argument is unboxed on assignment, so passing null throws NullPointerException.
	 */
	public void setAlarmOn(Boolean on) {
		alarmOn = on;
	}

	public boolean getAlarmOn() {
		return alarmOn;
	}

	public void setAlarmState(int state) {
		alarmState = state;
	}

	public int getAlarmState() {
		return alarmState;
	}

	public void setMemoID(int id) {
		memoID = id;
	}

	public int getMemoID() {
		return memoID;
	}

	public void setMemoTitle(String title) {
		memoTitle = title;
	}

	public String getMemoTitle() {
		return memoTitle;
	}

	public void setMemoContent(String content) {
		memoContent = content;
	}

	public String getMemoContent() {
		return memoContent;
	}

	public void setMemoAttachType(int type) {
		memoAttachType = type;
	}

	public int getMemoAttachType() {
		return memoAttachType;
	}
	
	/**
	 * Only the ID, time, switch and state are compared, so title, content and attachment type are
	 * ignored. Because this overloads rather than overrides Object.equals, it runs only when the
	 * argument's static type is AlarmInfo.
	 */
	public boolean equals(AlarmInfo alarmInfo) {
		if (alarmInfo == null) return false;

		if (memoID != alarmInfo.memoID) return false;
		if (alarmTime != alarmInfo.alarmTime) return false;
		if (alarmOn != alarmInfo.alarmOn) return false;
		if (alarmState != alarmInfo.alarmState) return false;

		return true;
	}

}
