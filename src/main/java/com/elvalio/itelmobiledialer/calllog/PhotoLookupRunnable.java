/*
 * Sets one row's contact picture from the contact photo for its number, remembering each lookup in
 * the adapter's photoCache.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.graphics.Bitmap;

import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.mobiledialer.inaani_pro.R;

class PhotoLookupRunnable implements Runnable
{
	final AccessNumberCallsFragment.CallLogAdapter adapter;
	final String number;
	final AccessNumberCallsFragment.CallLogViewHolder holder;
	
	PhotoLookupRunnable(AccessNumberCallsFragment.CallLogAdapter a, String num, AccessNumberCallsFragment.CallLogViewHolder h)
	{
		adapter = a;
		number = num;
		holder = h;
	}
	
	@Override
	public void run() {
		Bitmap dpImage;
		
		// containsKey lets a cached null stand for "no photo", so the contact is not queried again
		// for that number.
		if(!adapter.photoCache.containsKey(number))
		{
			dpImage = ContactUtils.getContactPhoto(adapter.fragment.getActivity(), number);
			adapter.photoCache.put(number, dpImage);
		}
		else
			dpImage = adapter.photoCache.get(number);
		
		// A missing photo shows the placeholder, which also replaces an image left in a recycled
		// view.
		if(dpImage == null)
			holder.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
		else
			holder.contactImage.setImageBitmap(dpImage);
		
	}
}
