/*
 * Static helpers for the memo app: bitmap decoding, scaling and saving; turning content URIs into
 * file paths; storage checks; text and memo-item persistence; database backup and restore; date
 * and time formatting; the stored sync settings; and file and directory handling. The class has no
 * instance state, and the only shared state it touches is the static fields of MemoConfig, which
 * loadBackupConfig fills from preferences and saveBackupConfig writes back. A memo item lives in
 * its own folder, named by makeMemoItemFolder, as a MemoItemData.dat text file: saveData creates
 * the folder through makeDir and writes the text from MemoItemData, and loadData reads it back
 * through loadText. Many methods catch their own exceptions and report failure as null, false or 0
 * instead of throwing.
 */
package com.almero.app.memo.common;

import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.almero.app.memo.R;
import com.almero.app.memo.data.MemoItemData;
import com.almero.app.memo.gdrive.MemoConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.StringTokenizer;

public class Utils {
	/**
	 * The heap limit in kilobytes; the cast to int happens before the division, so a 256 MB limit
	 * (268435456 bytes) gives 262144.
	 */
	public static final int MAX_MEMORY = (int) Runtime.getRuntime().maxMemory() / 1024;
	/**
	 * A quarter of MAX_MEMORY, in the same kilobyte unit; 262144 gives 65536.
	 */
	public static final int CACHE_MEMORY = MAX_MEMORY / 4;
	public static final int MAX_PICTURES_NUM = 9;
	
	/**
	 * The fraction is dropped, so 2 dip at density 2.75 gives 5.5, stored as 5 px.
	 */
	public static int getPxFromDip(Context context, int dip){
		float density = context.getResources().getDisplayMetrics().density; 
		int pixel = (int)(dip * density);
		return pixel;
	}
	
	public static Bitmap getBitmapFromPath(String fileName) {
		Bitmap bitmap = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// With a sample size of 4, width and height are each cut to a quarter, so only 1/16 of
			// the pixels are kept. A file that fails to decode returns null.
			options.inSampleSize = 4;
			bitmap = BitmapFactory.decodeFile(fileName, options);
		} catch (Exception err) {
		}
		return bitmap;
	}
	
	/**
	 * Returns null when path is null, or when the file is missing or empty, because length() is 0
	 * in both cases.
	 */
	public static Bitmap getResizeBitmap(Context context, String path, int marginSize) {
		Bitmap bImage = null;
		if (path == null) {
			return bImage;
		}
		File fileImg = new File(path);
		if (fileImg != null && fileImg.length() > 0) {
			// These read only the image header, so the full bitmap is decoded just once, below.
			int imgWidth = getImageWidthFromPath(path); 
			int imgHeight = getImageHeightFromPath(path);
			
			WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE); 
	        int configorientation = wm.getDefaultDisplay().getOrientation();
	        DisplayMetrics metrics = new DisplayMetrics(); 
	        wm.getDefaultDisplay().getMetrics(metrics);
			
			int requiredWidth = ((metrics.widthPixels - marginSize));
			// Rotations 1 and 3 are the 90 and 270 degree turns, so the screen's height then
			// counts as the usable width.
			if (configorientation == 1 || configorientation == 3) {
				requiredWidth = ((metrics.heightPixels - marginSize));
			}

			if (imgWidth > requiredWidth) {
				// With a 1080 px wide screen and a 40 px margin, requiredWidth is 1040; a
				// 2080x1560 image scales by 0.5 to 1040x780. The height uses the same factor, so
				// the aspect ratio holds.
				float scale = (float) ((float) requiredWidth / (float) imgWidth);
				int nWidth = (int) (imgWidth * scale);
				int nHeight = (int) (imgHeight * scale);
				
				// The whole image is decoded at full size before it is scaled, so a very large
				// file briefly needs its full pixel memory.
				bImage = BitmapFactory.decodeFile(path);
				bImage = Bitmap.createScaledBitmap(bImage, nWidth, nHeight, true);
			} else {
				bImage = BitmapFactory.decodeFile(path);
			}
		}
		return bImage;
	}
	
	/**
	 * Returns a copy padded by a 2 dip margin, split equally between the sides. At density 2 the
	 * border is 4 px, so a 100x100 bitmap becomes 104x104 and is drawn at (2,2). The new ARGB_8888
	 * bitmap starts fully transparent, so the margin stays transparent.
	 */
	public static Bitmap setTransBitmap(Context context, Bitmap orgBitmap) {
		if (orgBitmap == null) {
			return null;
		}
		int nborderSize = getPxFromDip(context, 2);
		Bitmap returnBitmap = Bitmap.createBitmap(orgBitmap.getWidth() + nborderSize, orgBitmap.getHeight() + nborderSize, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(returnBitmap);
		Paint paint = new Paint(Paint.DITHER_FLAG);
		canvas.drawBitmap(orgBitmap, nborderSize / 2, nborderSize / 2, paint);
		// The source bitmap is recycled here, so the caller must drop its reference and use only
		// the returned bitmap.
		orgBitmap.recycle();
		return returnBitmap;
	}
	
	/**
	 * The target path is the directory and the name joined by "/". The directory must already
	 * exist, since only the file itself is created.
	 */
	public static boolean saveBitmapToFile(Bitmap bitmap, String fileDirPath, String filename, Bitmap.CompressFormat format) {
		String filePath = fileDirPath + "/" + filename;
		File file = new File(filePath);
        FileOutputStream fos = null;
        try {
            if(!file.exists()) {
                file.createNewFile();
            }
            
            // Passing false as ownerOnly grants read, write and execute to every user, not only to
            // the owner.
            file.setReadable(true, false); 
            file.setWritable(true, false);
            file.setExecutable(true, false);
            
            fos = new FileOutputStream(file);
            // The quality of 100 applies to lossy formats; PNG ignores it.
            bitmap.compress(format, 100, fos);
            fos.flush();
            // The sync makes the bytes reach storage before true is returned.
            fos.getFD().sync();
               
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally{
            try{
                if(fos != null) fos.close();
            }catch(IOException err){
                err.printStackTrace();
                // A return inside finally overrides the try's outcome, so a failed close reports
                // false even after a complete write.
                return false;
            }
        }
        return true;
        
	}
	
	public static int getImageWidthFromPath(String path) {
		int imgSize = 0;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options ();
			// Only the header is parsed, so no pixels are allocated. outWidth becomes -1 when the
			// file cannot be decoded, and that -1 is what is returned; an exception gives 0.
			options.inJustDecodeBounds = true ;
			BitmapFactory.decodeFile(path, options );
			imgSize = options.outWidth;
		} catch (Exception err) {
		}
		return imgSize;
	}
	
	/**
	 * Works like getImageWidthFromPath, including its -1 and 0 results, but reports outHeight.
	 */
	public static int getImageHeightFromPath(String path) {
		int imgSize = 0;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options ();
			options.inJustDecodeBounds = true ;
			BitmapFactory.decodeFile(path, options );
			imgSize = options.outHeight;
		} catch (Exception err) {
		}
		return imgSize;
	}
	/**
	 * Plain file URIs skip every branch and return uri.getPath(). Any exception while resolving a
	 * content URI gives null.
	 */
	public static String getPathFromURI(Context context, Uri uri) {
		if (uri == null || uri.toString() == null || uri.getPath() == null) {
			return null;
		}
		
		
		String strPath = null;
		final String uri_absolute = uri.toString();
		strPath = uri.getPath();
		try {
			if (uri_absolute.indexOf("content://") >= 0) {
				if (uri_absolute.indexOf("//com.android.providers.media.documents") >= 0) {
					Cursor cursor = null;
					String[] projection = { MediaStore.Images.Media.DATA      };
					String wholeID = DocumentsContract.getDocumentId(uri);
					// A media document id looks like "image:123"; the part after the colon is the
					// MediaStore row id.
					String id = wholeID.split(":")[1];
					String selection = MediaStore.Images.Media._ID + "= " + id;
					cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, null, null);
					if (cursor.getCount() == 0) {
						cursor.close();
						return null;
					}
					cursor.moveToNext();
					int columnIndex = cursor.getColumnIndex(projection[0]);
					String strImgPath = cursor.getString(columnIndex);
					cursor.close();
					return strImgPath;
				} else if (uri_absolute.indexOf("//com.android.providers.downloads.documents") >= 0) {
					Cursor cursor = null;
					String id = DocumentsContract.getDocumentId(uri);
					// The downloads document id must parse as a long; otherwise the exception is
					// caught below and null is returned.
					Uri contentUri = ContentUris.withAppendedId(
							Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
					
					String[] projection = { MediaStore.Images.Media.DATA };
					try {
						cursor = context.getContentResolver().query(contentUri, projection, null, null, null);
						if (cursor != null && cursor.moveToFirst()) {
							final int column_index = cursor.getColumnIndexOrThrow(projection[0]);
							return cursor.getString(column_index);
						}
					} finally {
						if (cursor != null)
							cursor.close();
					}
					return null;				
				} else if (uri.toString().indexOf("//com.android.externalstorage.documents") >= 0) {
					final String docId = DocumentsContract.getDocumentId(uri);
					final String[] split = docId.split(":");
					final String type = split[0];
					// An id such as "primary:DCIM/a.jpg" becomes the external storage root plus
					// "/DCIM/a.jpg". Other volume types skip this return and fall through to the
					// raw uri.getPath() at the end.
					if ("primary".equalsIgnoreCase(type)) {
						return Environment.getExternalStorageDirectory() + "/" + split[1];
					}
				} else {
					// Any other content URI is queried for its DATA column. If the query returns
					// no rows, the URI's own path is kept.
					Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
					if (cursor != null) {
						if (cursor.getCount() > 0) {
							cursor.moveToNext();
							int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
							strPath = cursor.getString(columnIndex);
						}
						cursor.close();
					}
					return strPath;
				}
			}
		} catch (Exception err) {
			return null;
		}
		return strPath;
	}
	
	public static String makeMemoItemFolder(String rootPath) {
		// The name carries the time to the second, so two calls within the same second give the
		// same folder.
		String memoName = "Memo_" + DateFormat.format("yyyyMMddHHmmss", System.currentTimeMillis()); 
		String memoFolderPath = rootPath +"/"+ memoName;

		File file = new File(memoFolderPath);
		// mkdirs also fails when the folder already exists; the path is still returned, so callers
		// get a usable path in that case too.
		if (!file.mkdirs()) {
			UtilLog.e("Fail  make directory");
		}
		return memoFolderPath;
	}
	
    /**
     * type must be "byte" or "mega"; any other value returns 0. For example, 1000 free blocks of
     * 4096 bytes give 4096000 bytes, or 3 in mega, since integer division drops the fraction.
     */
    public static long isSdcardStorageCheck(String type){

        long storageSize = 0;
        String sdPath = Environment.getExternalStorageDirectory().toString();
        StatFs stat = new StatFs(sdPath);
                       
        // Both factors are widened to long before multiplying, so large cards do not overflow int.
        if(type.equals("byte")){
            storageSize =  (long)stat.getAvailableBlocks() * (long)stat.getBlockSize();//byte
        }else if(type.equals("mega")){
        	storageSize =  (long)stat.getAvailableBlocks() * (long)stat.getBlockSize() / (1024*1024) ;//mega
        } 
        
        return storageSize;
    }
    
    public static boolean isMountedSDcard() {
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
		return true;
	}
	return false;
}
    
	/**
	 * Returns the file path on success and null on any I/O failure. The name must contain "/",
	 * because the parent folder is cut at the last slash.
	 */
	public static String saveText(String contentString, String strFileName) {
		if (strFileName == null) {
			return null;
		}
		String strFolderPath = strFileName.substring(0, strFileName.lastIndexOf("/"));
		File file = new File(strFolderPath);
		if (!file.isDirectory()) {
			// mkdir creates only the last folder level, so the parent of that folder must already
			// exist.
			file.mkdir();
		}
		
		File saveFile = new File(strFileName);
		FileOutputStream  fos = null;
		try {
			saveFile.createNewFile();
			fos = new FileOutputStream(strFileName);
			byte[] b = contentString.getBytes();
			fos.write(b);
			fos.flush();
			fos.getFD().sync();
		} catch (FileNotFoundException err) {
			err.printStackTrace();
			strFileName = null;
		} catch (IOException err) {
			err.printStackTrace();
			strFileName = null;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException err) {
					err.printStackTrace();
					strFileName = null;
				}
			}
		}
		return strFileName;
	}

	/**
	 * Returns "" for an empty file and null when the file cannot be opened or read. The bytes are
	 * decoded as UTF-8.
	 */
	public static String loadText(String strFileName) {
		File loadFile = new File(strFileName);
		StringBuilder readTextBuff = new StringBuilder();
		FileInputStream fis = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			fis = new FileInputStream(loadFile);
			// available() is used as the file length, so the content is read in one call into a
			// buffer of that size.
			int length = fis.available();
			if (length == 0) {
				return readTextBuff.toString();
			}

			byte[] buffer = new byte[length];
			int readSize = fis.read(buffer);
			if (readSize > 0) {
				bos.write(buffer, 0, length);
			}
			readTextBuff.append(new String(bos.toByteArray(), "UTF-8"));
		} catch (Exception err) {
			err.printStackTrace();
			return null;
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
				bos.close();
			} catch (IOException err) {
				err.printStackTrace();
			}
		}
		return readTextBuff.toString();
	}

	/**
	 * Gives null when external storage is not mounted, or when MemoItemData.dat exists but cannot
	 * be read. It gives an empty MemoItemData when the item has no data file yet.
	 */
	public static Object loadData(Context context, String strItemDirPath, int folderType) {
		if( !isMountedSDcard() ) {
            return null;
		}
		MemoItemData memoData = null;

		File contentFile = new File( strItemDirPath +"/"+ "MemoItemData.dat" );
		if(contentFile.exists()) {
			String jsonText = loadText(contentFile.getAbsolutePath());
			if(jsonText != null){
				memoData = new  MemoItemData();
				memoData.loadTextData_To_MemoInfo(strItemDirPath, jsonText);
			}
		} else{
			memoData = new  MemoItemData();
		}
		return memoData;
	}
	
	/**
	 * Returns true only after the serialized text has been written and synced. Write errors are
	 * logged and return false before the sync runs.
	 */
	public static boolean saveData(Context context, String strItemDirPath, MemoItemData memoData, int memoFolderType) {
		boolean result = false;
		FileOutputStream fos = null;
		try {
			File saveFile = null;

			// makeDir also succeeds for a folder that already exists, so saving again into an
			// existing item works.
			if(makeDir(strItemDirPath)){
				saveFile = new File(strItemDirPath+"/"+"MemoItemData.dat"); 
			}
			
			if(saveFile == null) {
				UtilLog.e("saveFile == null");
				return false;
			}
			
			if(!saveFile.exists()) {
				saveFile.createNewFile();
			} 

			try {
				fos= new FileOutputStream(saveFile);
				fos.write(memoData.saveMemoInfo_To_TextData(strItemDirPath).getBytes());
			} catch (FileNotFoundException e) {
				UtilLog.e("FileNotFoundException");
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				UtilLog.e("IOException");
				e.printStackTrace();
				return false;
			}
			
			if( fos != null ) {
				fos.flush();
				fos.getFD().sync();
			}
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if( fos != null ) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} 
		return result;
	}
	
	/**
	 * The caller's Toast is reused, so repeated calls replace its text instead of stacking new
	 * toasts.
	 */
	public static void callToast(Toast toast, int resourceID) {	
		try {
			if (toast != null) {
				toast.setText(resourceID);
				toast.show();
			}
		} catch (Exception err) {
			err.printStackTrace();
		}
	}
	
	/**
	 * Codes map to messages as 0 saved, 2 storage shortage and 3 missing input; every other code,
	 * 1 included, falls back to savefailed.
	 */
	public static int getMsgToSaveState(int checkEvent)	{
		int seletedMsg = R.string.savefailed;
        switch (checkEvent) {
        case 0:
        	seletedMsg = R.string.memo_saved;
            break;
        case 3:
        	seletedMsg = R.string.inputcontent;
        	break;
        case 2:
        	seletedMsg = R.string.storageshortage;
        	break;
        }
        return seletedMsg;
    }
	
	/**
	 * Copies the app's database to the backup path only if the database exists. The copy's
	 * permissions are then opened to all users.
	 */
	public static void backupDataBase() {
		File file = new File("/data/data/com.almero.app.memo/databases/memo.db");
		if (file.exists()) {
			Utils.makeDir(MemoConst.BACKUP_DATABASE_PATH);
			File target = new File(MemoConst.BACKUP_DATABASE_FULL_PATH);
	        Utils.copyFile(file, target);
	        target.setReadable(true, false); 
	        target.setWritable(true, false);
	        target.setExecutable(true, false);
		}
	}
	
	public static boolean checkDataBase() {
		File file = new File("/data/data/com.almero.app.memo/databases/memo.db");
		if (file.exists()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns true only when a backup exists and it was copied over the database file. The
	 * databases folder is created first when missing.
	 */
	public static boolean restoreDataBase() {
		boolean result = false;
		File backupFile = new File(MemoConst.BACKUP_DATABASE_FULL_PATH);
		if (backupFile.exists()) {
			File dbDir = new File("/data/data/com.almero.app.memo/databases");
			if (!dbDir.exists()) {
				dbDir.mkdirs();
			}
			if (dbDir.exists()) {
				File target = new File("/data/data/com.almero.app.memo/databases/memo.db");
				result = Utils.copyFile(backupFile, target);
			}
		}
		return result;
	}
	
	public static boolean isKeyLimePieOrLater() {
			return true;
	}
	
	public static String getDateOnlyString(Context mContext, long datetime, boolean enter) {
		 return DateFormat.format(mContext.getString(R.string.wday_month_day_year), datetime).toString();
	}

	public static String getSortDateString(Context mContext, long datetime, boolean enter) {
		 // The zero-padded year-month-day pattern makes string order match time order, which suits
		 // sorting.
		 SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		 return sdf.format(datetime);		
	}
	
	public static String getDayOnlyString(Context mContext, long datetime) {
		 // "E" gives the short weekday name in the default locale.
		 return DateFormat.format("E", datetime).toString(); 		
	}
	
	public static String getDayAmPmOnlyString(Context mContext, long datetime) {
		 return DateFormat.format(mContext.getString(R.string.widget_day_format), datetime).toString(); 		
	}
	
	public static String getTimeString(Context mContext, long datetime, boolean enter) {
		String timeformat;
		String Time;
		if (DateFormat.is24HourFormat(mContext)) {
			timeformat = "kk:mm";
		} else {
			java.text.DateFormat timeformattemp;
			timeformattemp = DateFormat.getTimeFormat(mContext);
			// The locale time format is cast to SimpleDateFormat to get its pattern, so that
			// format must be a SimpleDateFormat or a ClassCastException is thrown.
			timeformat = ((SimpleDateFormat)timeformattemp).toPattern();
		}

		Time = DateFormat.format(timeformat, datetime).toString();

		return Time;
	}
	
	public static String getAlertTimeFormatString(Context mContext, long mtimemills) {
		// The date and the time are joined by a single space.
		String alerttime = getDateOnlyString(mContext,mtimemills,false) + " " + getTimeString(mContext,mtimemills,false);
		return alerttime;
	}
	
	
	/**
	 * A country name at the start is cut from the front; for example, a 5-character name leading a
	 * 20-character address leaves 15 characters. If the name occurs anywhere later, that many
	 * characters are cut from the end.
	 */
	public static String getAddressExcludeCountry(Context mContext, String keyAddress) {
		String country = mContext.getResources().getString(R.string.korea);
		if(keyAddress.indexOf(country) == 0){
			keyAddress = keyAddress.substring(country.length());
		} else if(keyAddress.indexOf(country) > 0 ){
			keyAddress = keyAddress.substring(0, keyAddress.length() - country.length());
		}
		return keyAddress;
	}
	
	public static String getPlaceNameByAddress(Context mContext, String keyAddress) {	// convert to locname 
		String locname = null;
		// Splits on spaces and keeps the last token. Fewer than six tokens (cnt - 1 < 5) gives
		// null, so "a b c d e" returns null and "a b c d e f" returns "f"; an empty address also
		// gives null.
		StringTokenizer tok = new StringTokenizer(keyAddress, " ");
		int cnt = 0;
		while(tok.hasMoreTokens()) {
			locname = tok.nextToken();
			cnt++;
		}
		if ((cnt - 1) < 5) {
			locname = null;
		}

		return locname;
	}
	
	public static String getDateString(Context mContext, long datetime, boolean enter) {
		String timeformat;
		String Time;
		String opentime;
		String date = DateFormat.format(mContext.getString(R.string.wday_month_day_year), datetime).toString();
		if (DateFormat.is24HourFormat(mContext)) {
			timeformat = "kk:mm";
		} else {
			java.text.DateFormat timeformattemp;
			timeformattemp = DateFormat.getTimeFormat(mContext);
			timeformat = ((SimpleDateFormat)timeformattemp).toPattern();
		}

		Time = DateFormat.format(timeformat, datetime).toString();

		// enter puts the time on its own line under the date; otherwise a space separates them.
		if(enter) {
			opentime =  date + "\n" + Time;
		} else {
			opentime =  date + " " + Time;
		}
		return opentime;
	}
	
	/**
	 * Fills the static MemoConfig fields; missing keys give 0, empty strings, and
	 * DEFAULT_SERVER_URL for the server.
	 */
	public static void loadBackupConfig(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(MemoConfig.MEMO_CONFIG_DATA, Context.MODE_PRIVATE);
		MemoConfig.mLastSyncTime = prefs.getLong(MemoConfig.MEMO_CONFIG_LAST_SYNC_TIME, 0);
		MemoConfig.mAccountId = prefs.getString(MemoConfig.MEMO_CONFIG_ACCOUNT_ID, "");
		MemoConfig.mAuthToken = prefs.getString(MemoConfig.MEMO_CONFIG_ACCOUNT_AUTHTOKEN, "");
		MemoConfig.mServerUrl = prefs.getString(MemoConfig.MEMO_CONFIG_SERVER_URL, MemoConfig.DEFAULT_SERVER_URL);

    }
    
    /**
     * Writes back the same four keys that loadBackupConfig reads. commit writes synchronously, and
     * its result is not checked.
     */
    public static void saveBackupConfig(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(MemoConfig.MEMO_CONFIG_DATA, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putLong(MemoConfig.MEMO_CONFIG_LAST_SYNC_TIME, MemoConfig.mLastSyncTime); 
        ed.putString(MemoConfig.MEMO_CONFIG_ACCOUNT_ID, MemoConfig.mAccountId);
        ed.putString(MemoConfig.MEMO_CONFIG_ACCOUNT_AUTHTOKEN, MemoConfig.mAuthToken);
        ed.putString(MemoConfig.MEMO_CONFIG_SERVER_URL, MemoConfig.mServerUrl);
        ed.commit(); 
        
    }
    
	/**
	 * The bitmap is recycled while the drawable stays set on the view, so the view must not draw
	 * it again until it is given a new image.
	 */
	public static void imageViewClear(ImageView imageview){
		if(imageview != null) {
			Drawable d = imageview.getDrawable();
			if(d != null) {
				if(d instanceof BitmapDrawable) {
					Bitmap bitmap = ((BitmapDrawable)d).getBitmap();
					if(bitmap != null && !bitmap.isRecycled()) {
						bitmap.recycle();
					}
				}
				// Detaching the callback stops the drawable from reaching the view through
				// invalidation calls.
				d.setCallback(null);
			}
		}
	}
	
	public static void initFileDirectory(String filepath) { 
		File file = new File(filepath); 
		if(!file.exists()) {
			file.mkdirs();
		}
	}
	
	/**
	 * Unlike deleteDir, this also removes a plain file at the path, because deleteFileDirRecursive
	 * deletes the path itself even when it has no children.
	 */
	public static void deleteDirectory(String dirpath) { 
		if(dirpath != null) {
			File file = new File(dirpath); 
			if(isFileExist(file)) {
				deleteFileDirRecursive(dirpath);
			}
		}
	}
	
	public static void deleteDir(String path)
	{
		if(path !=null)
		{
			File dir = new File(path);
			if(dir==null)return;
			// listFiles is null for a plain file or a missing path, so in that case nothing is
			// deleted, not even a file.
			File file_list[] = dir.listFiles();
			if(file_list ==null)return;
			
			for(int i=0; i<file_list.length; i++)
			{
				if(file_list[i].isDirectory())
				{
					// Each child path is built from the name, so subfolders are emptied before
					// dir.delete() runs; a folder that still has entries cannot be deleted.
					deleteDir(path+"/"+file_list[i].getName());
				}
				else
				{
					file_list[i].delete();
				}
			}
			dir.delete();
		}
	}
	
	public static void deleteFileDirRecursive(String dirPath) {
		File file = new File(dirPath); 
		File[] childFileList = file.listFiles();
		// listFiles() returns null for a plain file or on an I/O error
		if(childFileList != null) {
			for(File childFile : childFileList) {
				if(childFile.isDirectory()) {
					deleteFileDirRecursive(childFile.getAbsolutePath());
				} else {
					childFile.delete(); 
				}
			}
		}
		file.delete(); 
	}
	
	public static boolean isFileExist(File file ) {		   
		return (file != null && file.exists());
	}	 
	
	/**
	 * Gives false when either part is null; otherwise the two parts are joined with "/".
	 */
	public static boolean isFileExist(String strPath , String strFileName) {
		boolean result = false;
		if(strPath != null && strFileName != null) {
			File fFile = new File(strPath +"/"+ strFileName);
			if(fFile!=null) {
				result = fFile.exists();
			}
		}
		return result;
	}	 
	
	public static boolean checkExistFile(String strFileName) {
	    boolean result = false;
	    File dirFile;
	    try {
	    	// new File(null) throws a NullPointerException, which is caught, so a null name gives
	    	// false.
	    	dirFile = new File(strFileName);
	        if (dirFile != null) {
	        	result = dirFile.exists();
	        }
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    return result;
	}
	
	public static boolean checkExistFileSize(String url) {
		boolean exist = false;
		File dirFile;
		try {
			dirFile = new File(url);
			// Only a file with at least one byte counts, so an empty file gives false.
			if (dirFile.exists() && dirFile.length() > 0) {
				exist = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return exist;
	}
	
	/**
	 * The File is returned whether or not mkdirs succeeded, so callers must check exists()
	 * themselves.
	 */
	public static File makeDirectory(String dir_path) {
		File dir = new File(dir_path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		else {
			UtilLog.d("dir.exists");
		}
		return dir;
	}
	
	/**
	 * Gives true for a folder that already exists. Permissions are opened to all users in either
	 * case, and the results of those calls are not checked.
	 */
	public static boolean makeDir(String folderPath) {
		boolean result = true;
		File folder = new File(folderPath);
		if(!folder.exists()) {
			result = folder.mkdirs();
		}
		
		folder.setReadable(true, false); 
		folder.setWritable(true, false);
		folder.setExecutable(true, false);
		
		return result;
	}
	
	/**
	 * dir is only checked to be a directory; file_path is used as given and need not lie inside
	 * dir. Returns null when dir is not a directory, and otherwise returns the File even if
	 * creating it failed.
	 */
	public static File makeFile(File dir , String file_path) {
		File file = null;
		boolean isSucess = false;
		
		if (dir.isDirectory()) {
			file = new File(file_path);
			
			if (file != null && !file.exists()) {
				UtilLog.d("!file.exists");
				
				try {
					isSucess = file.createNewFile();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
				finally {
					UtilLog.d("isSucess= " + isSucess);
				} 
			}
			else {
				UtilLog.d("file.exists");
			}
		}
		
		return file;
	}
	
	/**
	 * Gives true whenever the file existed, whether or not delete() succeeded.
	 */
	public static boolean deleteFile(File file) {
		boolean result = false;
		if (file != null && file.exists()) {
			file.delete();
			result = true;
		}
		return result;
	}
	
	/**
	 * A null path throws a NullPointerException at the length check. Directories are refused, so
	 * only regular files are removed.
	 */
	public static boolean deleteFile(final String path) {
        UtilLog.d("delete : " + path);
        if (path.length() <= 0) {
        	UtilLog.d("delete file path length error");
            return false;
        }

        File file = new File(path);
        if (!file.exists()) {
        	UtilLog.d("file does not exist");
            return false;
        }

        if (!file.isFile()) {
        	UtilLog.d("It is directory");
            return false;
        }

        return file.delete();
    }
	
	
	public static boolean isFile(File file) {
		return 	(file != null && file.exists() && file.isFile());
	}
	
	public static boolean isDirectory(File file) {
		return (file != null && file.isDirectory());
	}
	
	public static boolean reNameFile(File file, File new_name) {
		return (file != null && file.exists() && file.renameTo(new_name));
	}
	
	/**
	 * Gives names only, not full paths. list() also returns null for a plain file.
	 */
	public static String[] getDirFileList(File dir) {
		if (dir != null && dir.exists()) {
			return dir.list();
		}
		return null;
	}
	
	/**
	 * Overwrites any existing content. Gives false on null arguments or on any write or close
	 * error.
	 */
	public static boolean writeFile(File file, byte[] file_content) {	 
		if (file != null && file_content != null) {

			try {
				FileOutputStream fos = new FileOutputStream(file);    	  
				try {   		
					fos.write(file_content);   		
					fos.flush();   		
				}
				catch(IOException e){
					e.printStackTrace();
					return false;
				}
				finally {
					fos.close();
				}
			}
			catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
		else {
			UtilLog.d("##### writeFile :: file is null or file does not exists or content is null ");    	    
			return false;
		}	 
		return true;
	}
	
	/**
	 * Gives "" for a missing file. On a read error, whatever text was appended before the error is
	 * returned.
	 */
	public static String readFile(File file) {	 
		StringBuilder sb = new StringBuilder();
		if (file != null && file.exists()) {

			try {
				FileInputStream fis = new FileInputStream(file);					
				Reader in = new InputStreamReader(fis, "UTF-8");

				// For an empty file the buffer has length 0, so read returns 0 and the loop stops
				// with "".
				char[] tempByte = new char[(int) file.length()];
				// A multibyte file decodes to fewer chars than its bytes, so only what was read is kept.
				for (int read; (read = in.read(tempByte)) > 0; )
					sb.append(tempByte, 0, read);
				fis.close();
			}
			catch (Exception e) {
				e.printStackTrace();
				UtilLog.d("##### readFile :: Exception while FILE IO ");
			}
		}
		else {
			UtilLog.d("##### readFile :: file is null or file does not exists or content is null ");
		}	 
		return sb.toString();
	}
	
	/**
	 * Gives true only when the source exists and every byte was copied; try-with-resources closes
	 * both streams even if the copy fails.
	 */
	public static boolean copyFile(File origin_file, String save_file) {
		try { 
			if (origin_file != null && origin_file.exists()) {
		 		int readcount = 0;
					try (FileInputStream fis = new FileInputStream(origin_file);
							FileOutputStream newfos = new FileOutputStream(save_file)) {
					int bufferSize = 1024;
					byte[] buffer = new byte[bufferSize];
					
					while ((readcount = fis.read(buffer, 0, bufferSize)) != -1) {
					newfos.write(buffer, 0, readcount);
					}
					}
					return true;					
				}			
			}
	 		catch (Exception ex) {
	 			ex.printStackTrace();
			}
	 	
		return false;
	}
	
	 /**
	  * A missing source makes the FileInputStream throw, so the result is false; the input stream
	  * is closed in the finally block even when copyToFile fails.
	  */
	 public static boolean copyFile(final File srcFile, final File destFile) {
		 boolean result = true;
		 
		 try {
			 InputStream in = new FileInputStream(srcFile);
			 try {
				 result = copyToFile(in, destFile); 
			 } finally {
				 in.close();
			 }
		} catch (IOException err) {
			 result = false;
		}
	    return result;
	 }
	
	private static boolean copyToFile(final InputStream inputStream, final File destFile) {
		boolean result = true;
        OutputStream out;
		try {
			out = new FileOutputStream(destFile);
	        try {
	            // Transfer bytes from inputStream to out
	            byte[] buf = new byte[4096];
	            int len;
	            // read returns -1 only at end of stream, which ends the loop; the output is
	            // truncated first because it is opened without append.
	            while ((len = inputStream.read(buf)) >= 0) {
	                out.write(buf, 0, len);
	            }
	        }
	        finally {
	            out.close();
	        }
		} catch (IOException e) {
			result = false;
		}
        return result;
	}
	
	
	/**
	 * The copy is a single channel transfer, then force and sync push the content and metadata to
	 * storage. A null channel or stream in finally means opening failed, so the result is forced
	 * to false.
	 */
	public static boolean copyFileByChannel(String srcCopyFilePath, String descFilePath) {
		boolean result = true;
		FileInputStream in = null;
		FileOutputStream out = null;
		FileChannel inChannel = null;
		FileChannel outChannel = null;

		try {
			File srcFile = new File(srcCopyFilePath);

			in = new FileInputStream(srcFile);
			out = new FileOutputStream(descFilePath);

			inChannel = in.getChannel();
			outChannel = out.getChannel();

			long size = inChannel.size();
			inChannel.transferTo(0, size, outChannel);
			outChannel.force(true);
			
			out.flush();
			out.getFD().sync();
			
		} catch (Exception err) {
			err.printStackTrace();
			result = false;
		} finally {
			// Channels are closed before their streams, and every close is tried, even after an
			// earlier one fails.
			if (outChannel != null) {
				try {
					outChannel.close();
				} catch (IOException err) {
					err.printStackTrace();
					result = false;
				}
			} else {
				result = false;
			}
			if (inChannel != null) {
				try {
					inChannel.close();
				} catch (IOException err) {
					err.printStackTrace();
					result = false;
				}
			} else {
				result = false;
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException err) {
					err.printStackTrace();
					result = false;
				}
			} else {
				result = false;
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException err) {
					err.printStackTrace();
					result = false;
				}
			} else {
				result = false;
			}
		}
		return result;
	}
	
	
	/**
	 * "/a" with "x.jpg" copies to "/a/x.jpg"; the copy is only tried when the folder exists or was
	 * created.
	 */
	public static boolean copyFile(String origin_file, String save_file_path, String save_file_name) {
		if (makeDir(save_file_path)) {
			save_file_path += "/" + save_file_name; 
			if (copyFileByChannel(origin_file, save_file_path)) {
				return true;
			}			
		}
		return false;
	}

	/**
	 * Gives the last path segment, so "dir/photo.jpg" gives "photo.jpg".
	 */
	public static String convertUrlToFileName(String strURL) {		
		return new File(strURL).getName();
	}
	
	public static String convertUrlToFileNameWithoutExt(String strURL) {		
		String name = new File(strURL).getName();
		int dot = name.lastIndexOf('.');
		// Only the last extension is removed, so "photo.tar.gz" becomes "photo.tar". A leading dot
		// is kept, so ".hidden" stays whole, as does a name with no dot.
		return dot > 0 ? name.substring(0, dot) : name;
	}
}
