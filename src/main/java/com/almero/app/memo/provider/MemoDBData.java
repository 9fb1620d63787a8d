/*
 * Carries one memo row between the provider helpers and other components as seventeen public
 * string fields, one per column, so numeric and boolean columns travel as text. An instance is
 * filled field by field from a cursor, through the all-fields constructor, or from a Parcel, and
 * writeToParcel and readFromParcel must keep the same field order for a round trip to put each
 * value back into its own field.
 */
package com.almero.app.memo.provider;

import android.os.Parcel;
import android.os.Parcelable;

public class MemoDBData implements Parcelable {
        public String _ID;
        public String ITEM_PATH;
        public String ITEM_TYPE;
        public String TITLE;
        public String CONTENT;
        public String SYNC_RID;
        public String DATE_ADDED;
        public String DATE_MODIFIED;
        public String DATE_HEADER_SORT;
        public String TYPES_OF_ATTACHMENTS;
        public String VOICE_DURATION;
        public String SIZE;
        public String VOICE_MIME_TYPE;
        public String UPLOADED;
        public String ALARMTIME;
        public String ALARMON;
        public String ALARMSTATE;

        /**
         * Leaves every field null so that the fields can be set one by one, as readDB does.
         */
        public MemoDBData(){
        }

        /**
         * Assigns each argument to the field in the same position, _ID first and ALARMSTATE last;
         * all arguments are strings, so the compiler does not catch two of them being swapped.
         */
        public MemoDBData(String __ID, String _ITEM_PATH, String _ITEM_TYPE, String _TITLE, String _CONTENT,
                String _SYNC_RID, String _DATE_ADDED, String _DATE_MODIFIED, String _DATE_HEADER_SORT,
                String _TYPES_OF_ATTACHMENTS, String _VOICE_DURATION, String _SIZE, String _VOICE_MIME_TYPE,
                String _UPLOADED, String _ALARMTIME, String _ALARMON, String _ALARMSTATE) {
            _ID = __ID;
            ITEM_PATH = _ITEM_PATH;
            ITEM_TYPE = _ITEM_TYPE;
            TITLE = _TITLE;
            CONTENT = _CONTENT;
            SYNC_RID = _SYNC_RID;
            DATE_ADDED = _DATE_ADDED;
            DATE_MODIFIED = _DATE_MODIFIED;
            DATE_HEADER_SORT = _DATE_HEADER_SORT;
            TYPES_OF_ATTACHMENTS = _TYPES_OF_ATTACHMENTS;
            VOICE_DURATION = _VOICE_DURATION;
            SIZE = _SIZE;
            VOICE_MIME_TYPE = _VOICE_MIME_TYPE;
            UPLOADED = _UPLOADED;
            ALARMTIME = _ALARMTIME;
            ALARMON = _ALARMON;
            ALARMSTATE = _ALARMSTATE;
        }

        /** Parceling part */
        public int describeContents(){
            // Returns 0 because no field holds a file descriptor.
            return 0;
        }
        /**
         * Writes the fields in declaration order; readFromParcel reads them back in this exact
         * order, so adding or moving a field means changing both methods together.
         */
        public void writeToParcel(Parcel dest, int flags){
            dest.writeString(_ID);
            dest.writeString(ITEM_PATH);
            dest.writeString(ITEM_TYPE);
            dest.writeString(TITLE);
            dest.writeString(CONTENT);
            dest.writeString(SYNC_RID);
            dest.writeString(DATE_ADDED);
            dest.writeString(DATE_MODIFIED);
            dest.writeString(DATE_HEADER_SORT);
            dest.writeString(TYPES_OF_ATTACHMENTS);
            dest.writeString(VOICE_DURATION);
            dest.writeString(SIZE);
            dest.writeString(VOICE_MIME_TYPE);
            dest.writeString(UPLOADED);
            dest.writeString(ALARMTIME);
            dest.writeString(ALARMON);
            dest.writeString(ALARMSTATE);
        }
        /**
         * Restores a row from a parcel written by writeToParcel.
         */
        public MemoDBData(Parcel in){
            readFromParcel(in);
        }
        /**
         * The Parcelable machinery looks up this public static CREATOR field to rebuild instances
         * from a parcel and to allocate typed arrays of them.
         */
        public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
            public MemoDBData createFromParcel(Parcel in) {
                return new MemoDBData(in);
            }
            public MemoDBData[] newArray(int size) {
                return new MemoDBData[size];
            }
        };
        /**
         * Each readString consumes the next written string, null included, so the position in the
         * sequence, not the field name, decides which field receives which value.
         */
        private void readFromParcel(Parcel in) {
            _ID = in.readString();
            ITEM_PATH = in.readString();
            ITEM_TYPE = in.readString();
            TITLE = in.readString();
            CONTENT = in.readString();
            SYNC_RID = in.readString();
            DATE_ADDED = in.readString();
            DATE_MODIFIED = in.readString();
            DATE_HEADER_SORT = in.readString();
            TYPES_OF_ATTACHMENTS = in.readString();
            VOICE_DURATION = in.readString();
            SIZE = in.readString();
            VOICE_MIME_TYPE = in.readString();
            UPLOADED = in.readString();
            ALARMTIME = in.readString();
            ALARMON = in.readString();
            ALARMSTATE = in.readString();
        }

}
