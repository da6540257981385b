/*
 * ContactsContract implementation of ContactWrapper: it opens a contact picker and reads the
 * picked contact's display name and phone numbers. getContactNames returns the name first and then
 * each number. The list is empty when the contact has no phone number or the picked-contact cursor
 * has no row.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

public class ContactWrapperImpl extends ContactWrapper {

	@Override
    public List<String> getContactNames(Context context, Uri contactData) {
        List<String> values = new ArrayList<String>();
		Cursor c = context.getContentResolver().query(contactData, null, null,
				null, null);

		if (c.moveToFirst()) {
			String hasNumber = c
					.getString(c
							.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
			String id = c.getString(c
					.getColumnIndex(ContactsContract.Contacts._ID));

			// HAS_PHONE_NUMBER is read as text and only "1" counts; a contact with two numbers
			// yields [name, number1, number2].
			if (hasNumber.equals("1")) {
				values.add(
						c.getString(
								c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));

				// Second query fetches every phone row whose CONTACT_ID matches the picked
				// contact's id.
				Cursor phones = context.getContentResolver().query(
						ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                + " = " + id, null, null);

				int phnumdata = phones
						.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

				while (phones.moveToNext()) {
					values.add(phones.getString(phnumdata));
				}

				phones.close();

			}
		}

		c.close();

		return values;
	}

	@Override
	public void requestContactPermission(Activity activity,int reqtype){
		// The picked contact's URI returns through onActivityResult, with reqtype as the request
		// code.
		Intent intent = new Intent(Intent.ACTION_PICK,
				ContactsContract.Contacts.CONTENT_URI);
		activity.startActivityForResult(intent, reqtype);
	}

}
