/*
 * Rebuilds the side index of ContactsFragment from the contacts provider just before a frame is
 * drawn. It picks the full contact list or a filtered list by the search box text, so the index
 * matches what the list shows. It reads the fragment's searchText, sideIndex and indexPopupText,
 * and the static appContext.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import app.misc.util.MiscUtils;

import com.elvalio.mobiledialer.inaani_pro.R;

/**
 * Rebuilds the side index before the next frame when ContactsFragment.dataReady is set. The
 * flag is cleared first, so one request costs one query.
 */
class SideIndexPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    final ContactsFragment fragment;

    SideIndexPreDrawListener(ContactsFragment fragment) {
        this.fragment = fragment;

    }

    @Override
    public boolean onPreDraw() {

        // Without the flag this method only returns true, so a frame costs nothing until some
        // other code sets dataReady again.
        if (ContactsFragment.dataReady) {
            ContactsFragment.dataReady = false;
            Log.d("Rlopez", MiscUtils.newBuilder("On Pre draw drawSideIndex ").append(ContactsFragment.dataReady).toString());
            Cursor c=null;
            // Empty text queries CONTENT_URI, and any other text is appended to
            // CONTENT_FILTER_URI. Both queries keep only contacts with HAS_PHONE_NUMBER = '1' and
            // sort by DISPLAY_NAME COLLATE LOCALIZED, the column that buildIndexFromCursor reads.
            if(fragment.searchText.getText().toString().equals("")) {
                Log.d("Rlopez", "empty search text");
                c = ContactsFragment.appContext.getContentResolver().query(
                        ContactsContract.Contacts.CONTENT_URI,
                        new String[]{ContactsContract.Contacts._ID,
                                ContactsContract.Contacts.DISPLAY_NAME},
                        ContactsContract.Contacts.HAS_PHONE_NUMBER + " = '1'", null,
                        ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
            }
            else {
                Log.d("Rlopez", "nonempty search text");
                c = ContactsFragment.appContext.getContentResolver().query(
                        Uri.withAppendedPath(
                                ContactsContract.Contacts.CONTENT_FILTER_URI,
                                fragment.searchText.getText().toString()),
                        new String[]{ContactsContract.Contacts._ID,
                                ContactsContract.Contacts.DISPLAY_NAME},
                        ContactsContract.Contacts.HAS_PHONE_NUMBER + " = '1'", null,
                        ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
            }

            // A null cursor leaves the old index as it was. The flag is already cleared, so there
            // is no retry until dataReady is set again.
            if (c != null) {

                fragment.sideIndex.populateSideIndex(fragment.sideIndex.buildIndexFromCursor(c,
                        ContactsContract.Contacts.DISPLAY_NAME));
                // The cursor is closed once the index is built, and the popup and pressed
                // background are reset to their idle state.
                c.close();
                fragment.indexPopupText.setVisibility(View.INVISIBLE);
            fragment.sideIndex.setBackgroundResource(R.drawable.phonebook_sideindex_normal);
            }
        }
        // Returning true lets the pending frame draw whether or not the index was rebuilt.
        return true;
    }
}
