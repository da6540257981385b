// The phone's address book, the host's part of the contacts provider: the contacts made for a run
// (names, numbers, e-mail addresses, favourites, photos) in an SQLite database, answered on the
// provider's URIs that the app uses: contacts (by id, lookup key or name filter, with their
// photos), phone numbers, e-mail addresses, phone lookup and the owner's profile; starring updates
// them. Changes are notified as the phone's provider notifies them.
package com.elvalio.itelmobiledialer.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

public class AddressBook extends ContentProvider {
	private static SQLiteDatabase book;

	/** The address book holds these numbers and names from now on, a contact for each number. */
	public static void install(Map<String, String> numbersToNames) {
		clear();
		numbersToNames.forEach((number, name) -> add(name, false, null, number));
	}

	/** An empty address book, as a new run's phone has. */
	public static void clear() {
		book = SQLiteDatabase.create(null);
		book.execSQL("create table contacts(_id integer primary key, lookup text, display_name text, has_phone_number integer, starred integer default 0,"
				+ " photo blob, photo_id integer, photo_uri text)");
		// phone rows as the Data table holds them: data1 the number, data2 its type, data3 its label
		book.execSQL("create table phones(_id integer primary key, contact_id integer, data1 text, data2 integer, data3 text, digits text)");
		book.execSQL("create view data as select phones._id as _id, contact_id, data1, data2, data3, digits, display_name, lookup, photo_id, photo_uri, starred"
				+ " from phones join contacts on contacts._id = contact_id");
		book.execSQL("create table emails(_id integer primary key, contact_id integer, data1 text)");
		book.execSQL("create view phone_lookup as select contact_id as _id, data1 as number, data2 as type, data3 as label, digits, display_name, lookup, photo_id,"
				+ " photo_uri, starred from data");
		Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
	}

	/**
	 * A contact as the user made it on the phone: its name, whether it is a favourite, its photo
	 * (image bytes, or null) and its numbers (mobile numbers). Returns its id.
	 */
	public static long add(String name, boolean starred, byte[] photo, String... numbers) {
		ContentValues contact = new ContentValues();
		contact.put("display_name", name);
		contact.put("has_phone_number", numbers.length > 0 ? 1 : 0);
		contact.put("starred", starred ? 1 : 0);
		contact.put("photo", photo);
		long id = book.insert("contacts", null, contact);
		contact.clear();
		contact.put("lookup", "key" + id);
		if (photo != null) {
			contact.put("photo_id", id);
			contact.put("photo_uri", ContactsContract.Contacts.CONTENT_URI + "/" + id + "/display_photo");
		}
		book.update("contacts", contact, "_id = " + id, null);
		for (String number : numbers) {
			ContentValues phone = new ContentValues();
			phone.put("contact_id", id);
			phone.put(Phone.NUMBER, number);
			phone.put("digits", number.replaceAll("\\D", ""));
			phone.put(Phone.TYPE, Phone.TYPE_MOBILE);
			book.insert("phones", null, phone);
		}
		RuntimeEnvironment.getApplication().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
		return id;
	}

	/** An e-mail address of the contact. */
	public static void addEmail(long contact, String address) {
		ContentValues email = new ContentValues();
		email.put("contact_id", contact);
		email.put("data1", address);
		book.insert("emails", null, email);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> path = uri.getPathSegments();
		String view;
		String where = "1";
		String[] whereArgs = {};
		switch (path.get(0)) {
		case "contacts":
			view = "contacts";
			if (path.size() > 2 && path.get(1).equals("filter")) {
				where = "display_name like ?";
				whereArgs = new String[] {"%" + path.get(2) + "%"};
			} else if (path.size() > 2 && path.get(1).equals("lookup")) {
				where = "lookup = ?";
				whereArgs = new String[] {path.get(2)};
			} else if (path.size() > 1) {
				where = "_id = ?";
				whereArgs = new String[] {path.get(1)};
			}
			if (path.get(path.size() - 1).equals(ContactsContract.Contacts.Photo.CONTENT_DIRECTORY)) {
				projection = new String[] {"photo as " + ContactsContract.Contacts.Photo.PHOTO};
				where += " and photo not null";
			}
			break;
		case "data":
			view = path.size() > 1 && path.get(1).equals("emails") ? "emails" : "data";
			break;
		case "phone_lookup":
			view = "phone_lookup";
			where = "digits = ?";
			whereArgs = new String[] {path.get(1).replaceAll("\\D", "")};
			break;
		default:
			// the owner's profile: none
			return new MatrixCursor(projection == null ? new String[] {"_id"} : projection);
		}
		String[] args = new String[whereArgs.length + (selectionArgs == null ? 0 : selectionArgs.length)];
		System.arraycopy(whereArgs, 0, args, 0, whereArgs.length);
		if (selectionArgs != null) {
			System.arraycopy(selectionArgs, 0, args, whereArgs.length, selectionArgs.length);
		}
		Cursor cursor = book.query(view, projection, "(" + where + ")" + (selection == null ? "" : " and (" + selection + ")"), args, null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), ContactsContract.Contacts.CONTENT_URI);
		return cursor;
	}

	/** A contact's display photo (PHOTO_URI). */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		try (Cursor cursor = book.query("contacts", new String[] {"photo"}, "_id = ? and photo not null", new String[] {uri.getPathSegments().get(1)}, null, null, null)) {
			if (!cursor.moveToFirst()) {
				throw new FileNotFoundException(uri.toString());
			}
			File file = File.createTempFile("photo", ".img");
			Files.write(file.toPath(), cursor.getBlob(0));
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		} catch (IOException e) {
			throw new FileNotFoundException(e.getMessage());
		}
	}

	/** Starring and un-starring: an update of contacts. */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = book.update("contacts", values, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
		return count;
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
}
