/*
 * Holds a memo's title and ordered attachments, and converts the whole memo to and from one
 * line-based text format. Saving writes a "1 1" line, the title between two "mTitle" lines, a "2
 * n" count line, then each attachment's record between two "I" lines. Loading walks the same lines
 * and appends one new AttachItemInfo per record. Attachment text files live under the folder path
 * passed to both directions.
 */
package com.almero.app.memo.data;

import java.util.ArrayList;
import java.util.List;

public class MemoItemData{
	private String mTitle;
	private List<AttachItemInfo> mAttachItems; 

	private static final int NORMAL_DATA_mTitle = 1;
	private static final int NORMAL_DATA_mAttachItems = 2;

	public MemoItemData(){
		mTitle = "";
		mAttachItems = new ArrayList<AttachItemInfo>();		
	}
	
	/**
	 * After this call, both getTitle and getAttachItems return null.
	 */
	public void clearAll(){	
		AttachItemInfo item;
		mTitle = null;
		
		if(mAttachItems!=null) {	
			for(int i = 0; i < mAttachItems.size(); i++) {
				item = mAttachItems.get(i);
				item.clear();	
			}
			mAttachItems.clear();	
			mAttachItems = null;	
		}
	}
	
	public void setTitle(String title) {
		mTitle = title;
	}
	
	public String getTitle() {
		return mTitle;
	}	
			
	/**
	 * When a different list is passed, every old item is cleared first. The given list itself is
	 * then stored, so the caller's later changes show here.
	 */
	public void setAttachItems(List<AttachItemInfo> info){
		AttachItemInfo item;	
		
		if(mAttachItems != null && !info.equals(mAttachItems)) {
			for(int i = 0; i < mAttachItems.size(); i++) {
				item = mAttachItems.get(i);
				item.clear();	
			}
			mAttachItems.clear();	
			mAttachItems = null;
		}
		
		mAttachItems = info;
	}
	
	public List<AttachItemInfo> getAttachItems() {
		return mAttachItems;
	}
	
	/**
	 * Two memos are equal when the titles match and the lists have the same size with each pair
	 * equal in order. This object's title must be non-null.
	 */
	public boolean equals(MemoItemData memoInfo) {
		if (memoInfo == null) return false;

		if (!mTitle.equals(memoInfo.mTitle)) {
			return false;
		}

		if (mAttachItems.size() == memoInfo.mAttachItems.size()) {
			int itemSize = mAttachItems.size();
			for (int i = 0; i < itemSize; i++) {
				AttachItemInfo item1 = mAttachItems.get(i);
				AttachItemInfo item2 = memoInfo.mAttachItems.get(i);
				if (!item1.equals(item2)) {
					return false;
				}
			}
		} else {
			return false;
		}

		return true;
	}

	public String saveMemoInfo_To_TextData(String path){
		String head = "";
		String saved = "";
		String attachSaved = "";

		head = head + "1 1\n";
		// Loading joins the lines between the markers with no separator, so line breaks inside the
		// title are lost.
		head = head + "mTitle\n" + mTitle + "\n" + "mTitle\n";

		if(mAttachItems != null){
			for(int i=0; i<mAttachItems.size(); ++i){
				AttachItemInfo item = mAttachItems.get(i);
				String tempData = item.saveAttachItemInfo_To_TextData(path, i);
				// A failed item is removed and i is stepped back, so the next item, now at the
				// same index, is not skipped and saved positions stay contiguous.
				if(tempData == null){
					mAttachItems.remove(item);
					--i;
				}
				else{
					attachSaved = attachSaved + "I\n" + tempData + "I\n";
				}
			}
		}

		// The count is taken after removals, so it matches the records written.
		head = head + "2 "+ mAttachItems.size() + "\n";

		saved = head + attachSaved;

		return saved;
	}

	public void loadTextData_To_MemoInfo(String path, String viewFormat){
		String[] LineData = viewFormat.split("\n");

		// The cases advance i themselves, so each header consumes its following lines. A line
		// whose first word is not a number stops parsing.
		for(int i = 0; i < LineData.length; ++i){
			String tempData = LineData[i];
			String[] buf = tempData.split(" ");

			int head = 0;
			try{
				head = Integer.parseInt(buf[0]);
			}
			catch(NumberFormatException e){
				e.printStackTrace();
				break;
			}

			boolean findEndTag = false;
			switch(head){
			case NORMAL_DATA_mTitle:		//타이틀 
				tempData = LineData[++i];	//head데이터 다음에 오는 데이터를 읽어야함
				mTitle = "";
				// If "mTitle" does not directly follow the header, the title stays empty.
				if(tempData.equals("mTitle")){
					do{
						tempData = LineData[++i];
						if(tempData.equals("mTitle")){
							findEndTag = true;
						}
						else{
							mTitle += tempData;
						}
					}while(!findEndTag);
				}
				break;

			case NORMAL_DATA_mAttachItems:	//첨부항목들
				List<String> attachData;
				// The loop reads exactly size records. The lines between each pair of "I" markers
				// become the new item's numbered entries.
				int size = Integer.parseInt(buf[1]);
				for(int j=0; j<size; ++j){
					findEndTag = false;
					tempData = LineData[++i]; // head데이터 다음에 오는 데이터를 읽어야함
					attachData = new ArrayList<String>();
					if(tempData.equals("I")){
						do{
							tempData = LineData[++i];
							if(tempData.equals("I")){
								findEndTag = true;
							}
							else{
								attachData.add(tempData);
							}
						}while(!findEndTag);

						if(findEndTag){
							AttachItemInfo item = new AttachItemInfo();
							if(item != null){
								item.loadTextData_To_AttachItemInfo(path, attachData.toArray());
								mAttachItems.add(item);
								attachData.clear();
							}
						}
					}
				}
			}
		}
	}

}
