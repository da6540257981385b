/*
 * Sets one row's contact photo from a lookup keyed by phone number, cached in the adapter's
 * photoCache.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.graphics.Bitmap;

import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.mobiledialer.inaani_pro.R;

class ContactPhotoRunnable implements Runnable {

	final AllCallsFragment.CallLogAdapter adapter;
	final String number;
	final AllCallsFragment.CallLogViewHolder holder;
	ContactPhotoRunnable(AllCallsFragment.CallLogAdapter adapter, String number, AllCallsFragment.CallLogViewHolder holder) {
		this.adapter = adapter;
		this.number = number;
		this.holder = holder;
	}

	@Override
	public void run() {
		Bitmap photo;
		// A null photo is cached too, so later rows with the same number skip the lookup.
		if (!this.adapter.photoCache.containsKey(number)) {
			photo = ContactUtils.getContactPhoto(this.adapter.fragment.getActivity(), number);
			this.adapter.photoCache.put(number, photo);
		} else {
			photo = this.adapter.photoCache.get(number);
		}

		// Falls back to the placeholder drawable when the number has no photo.
		if (photo == null) {
			this.holder.photoView.setImageResource(R.drawable.pic_phonebook_no_image);
		} else {
			this.holder.photoView.setImageBitmap(photo);
		}

	}
}
