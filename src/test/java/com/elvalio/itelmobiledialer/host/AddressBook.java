// The phone's address book as the host's contacts provider: named numbers, answered to the two
// queries the app makes (all phone numbers, and the contact of a number).
package com.elvalio.itelmobiledialer.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.LinkedHashMap;
import java.util.Map;

public class AddressBook extends ContentProvider {
	private static final Map<String, String> CONTACTS = new LinkedHashMap<>();

	/** The address book holds these numbers and names from now on. */
	public static void install(Map<String, String> numbersToNames) {
		CONTACTS.clear();
		CONTACTS.putAll(numbersToNames);
		Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String path = uri.getPath();
		if (path.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.getPath())) {
			MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME});
			CONTACTS.forEach((number, name) -> cursor.addRow(new Object[] {number, name}));
			return cursor;
		}
		if (path.startsWith(ContactsContract.PhoneLookup.CONTENT_FILTER_URI.getPath() + "/")) {
			String number = uri.getLastPathSegment();
			MatrixCursor cursor = new MatrixCursor(projection);
			int id = 1;
			for (Map.Entry<String, String> contact : CONTACTS.entrySet()) {
				if (contact.getKey().equals(number)) {
					Object[] row = new Object[projection.length];
					for (int i = 0; i < projection.length; i++) {
						row[i] = projection[i].equals(ContactsContract.PhoneLookup.DISPLAY_NAME) ? contact.getValue()
								: projection[i].equals(ContactsContract.PhoneLookup.LOOKUP_KEY) ? "key" + id : Integer.toString(id);
					}
					cursor.addRow(row);
				}
				id++;
			}
			return cursor;
		}
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
