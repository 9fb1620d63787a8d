package com.almero.app.memo.gdrive;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts a zip archive into mLocation. Entry names are appended to mLocation directly, so
 * mLocation must end with a path separator.
 */
public class ZipDecompress {	
	private String mZipFile;
	private String mLocation;
	
	public ZipDecompress(String zipFile, String location) {
		mZipFile = zipFile;
		mLocation = location;		
		Log.e("",""+mZipFile);
		Log.e("",""+mLocation);
		dirChecker("");		
	}
	
	/**
	 * Errors are only logged, which can leave the target partly extracted. An entry that comes
	 * before its parent directory entry fails the whole run, because parent directories are
	 * created only from directory entries.
	 */
	public void unzip() {
		try {
			FileInputStream fin = new FileInputStream(mZipFile);
			ZipInputStream zin = new ZipInputStream(fin);
			
			try {
				// Each entry's canonical path must lie under the canonical base plus a separator, so
				// names such as "../x" or "../<base>2/x" that resolve outside the base are skipped.
				String baseDir = new File(mLocation).getCanonicalPath() + File.separator;
				ZipEntry ze = null;
				while ((ze = zin.getNextEntry()) != null) {
					Log.v("ZipDecompress", "Unzipping " + ze.getName());
					// skip entries that would resolve outside the target directory
					if (!new File(mLocation + ze.getName()).getCanonicalPath().startsWith(baseDir))
						continue;
					if (ze.isDirectory())
						dirChecker(ze.getName());
					else {
						FileOutputStream fout = new FileOutputStream(mLocation + ze.getName());
						try {
							for (int c = zin.read(); c != -1; c = zin.read()) 
								fout.write(c);						
							zin.closeEntry();
						} finally {
							fout.close();
						}
					}
				}
				zin.close();	
			} finally {
				fin.close();
			}			
			
		}
		catch(Exception e) {
			Log.e("ZipDecompress", "unzip", e);			
		}
	}
	
	private void dirChecker(String dir) {
		File f = new File(mLocation + dir);
		if(!f.isDirectory())
			f.mkdirs();
	}
	
}
