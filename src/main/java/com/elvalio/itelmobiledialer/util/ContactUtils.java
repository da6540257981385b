package com.elvalio.itelmobiledialer.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;

import app.database.ContactNumber;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Lookups in the device contacts (ContactsContract) by phone number or contact id.
 */
public class ContactUtils {

    /**
     * The Data row that a VIEW intent for one of the dialer's own MIME types points at.
     */
    public static class ContactInfo {
        public Uri uri;
        public String mimeType;
        public String number;
        public String summary;
        public String details;
        public String displayName;
    }

    /**
     * One column of the first contact whose phone number matches, or null when none does.
     */
    private static String lookup(Context context, String number, String column) {
        if (number == null || number.length() == 0) {
            return null;
        }
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor c = context.getContentResolver().query(uri, new String[] { column }, null, null, null);
        if (c == null) {
            return null;
        }
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /**
     * One column of the contact with this id, or null.
     */
    private static String contactColumn(Context context, String contactId, String column) {
        Cursor c = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[] { column }, ContactsContract.Contacts._ID + " = ?", new String[] { contactId }, null);
        if (c == null) {
            return null;
        }
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    public static String getContactName(Context context, String number) {
        return lookup(context, number, PhoneLookup.DISPLAY_NAME);
    }

    /**
     * "" when the number is in no contact, since subscriber rows need a lookup key.
     */
    public static String getLookupKey(Context context, String number) {
        String key = lookup(context, number, PhoneLookup.LOOKUP_KEY);
        return key == null ? "" : key;
    }

    /**
     * -1 when the number is in no contact.
     */
    public static long getContactId(Context context, String number) {
        String id = lookup(context, number, PhoneLookup._ID);
        return id == null ? -1 : Long.parseLong(id);
    }

    public static Bitmap getContactPhoto(Context context, String number) {
        long contactId = getContactId(context, number);
        if (contactId < 0) {
            return null;
        }
        return getContactPhoto(context, (int) contactId);
    }

    public static Bitmap getContactPhoto(Context context, int contactId) {
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), uri);
        if (input == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeStream(input);
        } finally {
            try {
                input.close();
            } catch (Exception e) {
            }
        }
    }

    public static Uri getContactPhotoUri(Context context, String number) {
        String uri = lookup(context, number, PhoneLookup.PHOTO_URI);
        return uri == null ? null : Uri.parse(uri);
    }

    public static Uri getPhotoUri(Context context, Long contactId) {
        String uri = contactColumn(context, String.valueOf(contactId), ContactsContract.Contacts.PHOTO_URI);
        return uri == null ? null : Uri.parse(uri);
    }

    /**
     * The photo of the device owner's profile, or null.
     */
    public static Uri getOwnerPhotoUri(Context context) {
        Cursor c = context.getContentResolver().query(ContactsContract.Profile.CONTENT_URI,
                new String[] { ContactsContract.Profile.PHOTO_URI }, null, null, null);
        if (c == null) {
            return null;
        }
        try {
            return c.moveToFirst() && c.getString(0) != null ? Uri.parse(c.getString(0)) : null;
        } finally {
            c.close();
        }
    }

    /**
     * The contact's phone numbers with their type labels ("Mobile", "Home" or the custom label).
     */
    public static ArrayList<ContactNumber> getPhoneNumbers(Context context, String contactId) {
        ArrayList<ContactNumber> infos = new ArrayList<ContactNumber>();
        Cursor c = context.getContentResolver().query(Phone.CONTENT_URI,
                new String[] { Phone.NUMBER, Phone.TYPE, Phone.LABEL }, Phone.CONTACT_ID + " = ?",
                new String[] { contactId }, null);
        if (c == null) {
            return infos;
        }
        try {
            while (c.moveToNext()) {
                ContactNumber info = new ContactNumber();
                info.number = c.getString(0);
                info.type = Phone.getTypeLabel(context.getResources(), c.getInt(1), c.getString(2)).toString();
                infos.add(info);
            }
        } finally {
            c.close();
        }
        return infos;
    }

    public static boolean isFavourite(Context context, String contactId) {
        return "1".equals(contactColumn(context, contactId, ContactsContract.Contacts.STARRED));
    }
}
