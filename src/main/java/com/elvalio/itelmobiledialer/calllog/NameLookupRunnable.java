/*
 * Fills one row's name and number lines from the contact name for its number, remembering each
 * lookup in the adapter's nameCache.
 */
package com.elvalio.itelmobiledialer.calllog;

import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.mobiledialer.inaani_pro.R;

class NameLookupRunnable implements Runnable
{
	final AccessNumberCallsFragment.CallLogAdapter adapter;
	final String number;
	final AccessNumberCallsFragment.CallLogViewHolder holder;
	
	NameLookupRunnable(AccessNumberCallsFragment.CallLogAdapter a, String num, AccessNumberCallsFragment.CallLogViewHolder h)
	{
		adapter = a;
		number = num;
		holder = h;
	}
	
	@Override
	public void run()
	{
		String name;
		
		// containsKey is used instead of a null check on get, so numbers with no contact (a stored
		// null) are not queried again.
		if(!adapter.nameCache.containsKey(number))
		{
			name = ContactUtils.getContactName(adapter.fragment.getActivity(), number);
			adapter.nameCache.put(number, name);
		}
		else
			name = adapter.nameCache.get(number);
		
		// Example: for "555" with no contact, the name line shows "555" and the number line shows
		// the unknown string.
		if (name == null || (name != null && name.equals("")))
		{
			holder.nameText.setText(number);
			holder.numberText.setText(adapter.fragment.getString(R.string.unknown));
		}
		else 
		{
			holder.nameText.setText(name);
			holder.numberText.setText(number);
		}
	}
}
