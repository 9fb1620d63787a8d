/*
 * Describes one memo attachment by type, position and name, and converts it to and from a record
 * of numbered "key value" lines. For types 1 and 2 the item's text lives in a separate file named
 * mItemName under a given folder. Saving writes that file from the attached EditText or
 * AttachItemMapView, and loading reads it back into mTempString.
 */
package com.almero.app.memo.data;

import android.text.TextUtils;
import android.widget.EditText;

import com.almero.app.memo.common.Utils;
import com.almero.app.memo.customview.AttachItemMapView;
import com.almero.app.memo.customview.AttachItemView;

public class AttachItemInfo {
	public int 		mType;
	public int 		mPosition;
	public String	mItemName;
	public Object 	mObject;
	/**
	 * Holds text loaded from the item's file, and equals compares it for types 1 and 2.
	 */
	public String   mTempString = null;

	/*text문에서 읽어들일 항목을 식별하기 위해 part number*/
	private static final int ITEM_INFO_mType = 1;
	private static final int ITEM_INFO_mPosition = 2;
	private static final int ITEM_INFO_mItemName = 3;

	/**
	 * For any type other than 1, mObject is cast to AttachItemView, so it must be that type or
	 * null. mType and mPosition are kept.
	 */
	public void clear(){
		if(mObject != null){
			if(mType != 1){
				((AttachItemView)mObject).clear(); 
			}
			mObject = null;
		}
		mItemName = null;
		mTempString = null;
	}
		
	
	public boolean equals(AttachItemInfo item) {
		if (item == null) return false;

		if (mType != item.mType) return false;
		// mItemName must be non-null on this side; for types 1 and 2 a null mTempString matches only
		// another null.
		if (!mItemName.equals(item.mItemName)) return false;
		if (mPosition != item.mPosition) return false;

		if ((mType == 1) || (mType == 2)) {
			if (!TextUtils.equals(mTempString, item.mTempString)) {
				return false;
			} 
		}

		return true;		
	}

	/**
	 * For example, type 2 at position 0 named a.txt gives "1 2\n2 0\n3 a.txt\n". The method
	 * returns null when type-1 text is empty or a text file cannot be written, and the position
	 * argument is written instead of mPosition.
	 */
	public String saveAttachItemInfo_To_TextData(String path, int position){
		/*text문으로 저장할 문자열 각 항목설정*/
		String filePath;
		String head = "";

		/*텍스트뷰 텍스트를 파일로 저장*/
		if((mType == 1) && (mObject != null) && (mObject instanceof EditText)){
			String text = ((EditText)mObject).getText().toString();
			// The view reference is dropped even when the method then returns null.
			mObject = null;
			if(TextUtils.isEmpty(text)){
				return null;
			}
			filePath = path + "/"+mItemName;
			filePath = Utils.saveText(text, filePath);
			if(filePath == null){
				return null;
			}
		}

		if((mType == 2) && (mObject != null) && (mObject instanceof AttachItemMapView)){
			String address = ((AttachItemMapView)mObject).getAddress();

			filePath = path + "/"+mItemName;
			filePath = Utils.saveText(address, filePath);
			if(filePath == null)
				return null;
		}

		head = head + "1 " + mType + "\n";
		head = head + "2 " + position + "\n";
		head = head + "3 " + mItemName + "\n";

		return head;
	}

	public void loadTextData_To_AttachItemInfo(String path, Object[] dataPack){
		for(int i=0; i < dataPack.length; ++i){
			String tempData = (String)dataPack[i];
			// Splitting on single spaces keeps only the first word of a value, so a name
			// containing a space is cut there. Unknown keys are skipped, and a non-numeric key
			// throws NumberFormatException.
			String[] buf = tempData.split(" ");
			/*ex. 분리된 데이터배열에서 {1 1}를 받았을때, 아래와 같이 될것이다.
			 * buf[0] = head(1)
			 * buf[1] = value(1)
			 * */
			if(buf.length < 2)
				break;

			int head = Integer.parseInt(buf[0]);
			switch(head){
			case ITEM_INFO_mType: mType = Integer.parseInt(buf[1])	  ; break;
			case ITEM_INFO_mPosition: mPosition = Integer.parseInt(buf[1]); break;
			case ITEM_INFO_mItemName: mItemName = buf[1]			  ; break;
			}
		}

		/*첨부 항목이 텍스트면 파일로 저장되어있던 첨부항목을 읽어들임*/
		if(path != null && (mType == 1 || mType == 2)){
			String filePath = path+"/"+mItemName;
			if(Utils.checkExistFile(filePath)){
				mTempString = Utils.loadText(filePath);
			}
		}

	}

}
