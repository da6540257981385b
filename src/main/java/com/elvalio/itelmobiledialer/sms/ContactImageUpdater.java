/*
 * Fills one SMS history row's contact picture for a number, going through the adapter's
 * bitmapCache so the photo lookup runs at most once per number while the cache holds it; a missing
 * photo shows the no-image drawable.
 */
package com.elvalio.itelmobiledialer.sms;

import android.graphics.Bitmap;

import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.mobiledialer.inaani_pro.R;

class ContactImageUpdater implements Runnable
{
    final SMSHistoryFragmentActivity.SmsHistoryAdapter adapter;
    final String number;
    final SMSHistoryFragmentActivity.HistoryItemHolder viewHolder;

    ContactImageUpdater(SMSHistoryFragmentActivity.SmsHistoryAdapter adapter, String number, SMSHistoryFragmentActivity.HistoryItemHolder viewHolder) {
        this.adapter = adapter;
        this.number = number;
        this.viewHolder = viewHolder;
    }

    @Override
    public void run()
    {
        Bitmap cachedBitmap;

        // Presence of the key, not a non-null value, decides whether ContactUtils is queried, so
        // whatever the lookup returned is reused on later calls.
        if(!adapter.bitmapCache.containsKey(number))
        {
            cachedBitmap = ContactUtils.getContactPhoto(adapter.activity, number);
            adapter.bitmapCache.put(number, cachedBitmap);
        }
        else
            cachedBitmap = adapter.bitmapCache.get(number);
        if(cachedBitmap == null)
        {
            viewHolder.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
        }
        else
        {
            viewHolder.contactImage.setImageBitmap(cachedBitmap);
        }
    }
}
