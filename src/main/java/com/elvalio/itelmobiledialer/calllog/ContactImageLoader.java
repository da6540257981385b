/*
 * Shows a contact photo for one row's number, or a placeholder when there is none. It looks the
 * photo up once per number and keeps the result in the adapter's imageCache for later binds.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.graphics.Bitmap;

import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.mobiledialer.inaani_pro.R;

class ContactImageLoader implements Runnable {
    final VoipCallsFragment.CallLogAdapter adapter;
    final String number;
    final VoipCallsFragment.ViewHolder holder;
    ContactImageLoader(VoipCallsFragment.CallLogAdapter adapter, String number, VoipCallsFragment.ViewHolder holder) {
        this.adapter = adapter;
        this.number = number;
        this.holder = holder;
    }
    @Override
    public void run() {
        Bitmap image = null;
        // Testing containsKey rather than for null lets a cached null record that the number has
        // no photo, so it is not looked up again.
        if (!adapter.imageCache.containsKey(number)) {
            image = ContactUtils.getContactPhoto(adapter.fragment.getActivity(), number);
            adapter.imageCache.put(number, image);
        } else {

            image = adapter.imageCache.get(number);
        }
        if (image == null) {
            holder.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
        } else {

            holder.contactImage.setImageBitmap(image);
        }
    }
}
