/*
 * Same contract over the older Contacts.Phones provider. The picker selects a single phone entry,
 * and getContactNames returns that entry's number after a blank name.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;

import java.util.ArrayList;
import java.util.List;

public class LegacyContactWrapper extends ContactWrapper {

	@Override
    public List<String> getContactNames(Context context, Uri contactData) {
        List<String> values = new ArrayList<String>();
		String[] projection = new String[] {
				Contacts.Phones.NUMBER
		};

		Cursor cursor = context.getContentResolver().query(contactData,
				projection, null, null, null);

		cursor.moveToFirst();

		// Empty placeholder at index 0, where ContactWrapperImpl puts the display name; the number
		// sits at index 1.
		values.add("");
		values.add(cursor.getString(cursor.getColumnIndex(Contacts.Phones.NUMBER)));
		cursor.close();
		return values;
	}

	@Override
	public void requestContactPermission(Activity activity,int reqtype){
		Intent intent = new Intent(Intent.ACTION_PICK, Contacts.Phones.CONTENT_URI);
		activity.startActivityForResult(intent, reqtype);
	}

}
