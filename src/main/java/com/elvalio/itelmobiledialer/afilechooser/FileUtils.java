package com.elvalio.itelmobiledialer.afilechooser;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Turns the Uri of a picked or captured image into the path of its file.
 */
public class FileUtils {

	/**
	 * A content Uri gives the MediaStore DATA column of its row, a file Uri its path. Null when
	 * neither resolves, e.g. a provider that has no DATA column.
	 */
	public static String getPath(Context context, Uri uri) {
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
					if (index >= 0) {
						return cursor.getString(index);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		else if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		return null;
	}
}
