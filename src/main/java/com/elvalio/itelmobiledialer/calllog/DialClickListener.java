/*
 * Dials a row's number through AccessNumberCallsFragment.dialNumber when the row is tapped.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.view.View;

class DialClickListener implements View.OnClickListener 
{
	final AccessNumberCallsFragment.CallLogAdapter adapter;
	final String number;
	final AccessNumberCallsFragment.CallLogViewHolder holder;
	
	DialClickListener(AccessNumberCallsFragment.CallLogAdapter a, String number, AccessNumberCallsFragment.CallLogViewHolder h)
	{
		adapter = a;
		this.number = number;
		holder = h;
	}
	
	@Override
	public void onClick(View v) {
		// For a number stored as "unknown" in any case, it dials the text shown in the name field,
		// which NameLookupRunnable fills from the number when no contact name is found.
		if(number.equalsIgnoreCase("unknown"))
			AccessNumberCallsFragment.dialNumber(adapter.fragment, holder.nameText.getText().toString());
		else
			AccessNumberCallsFragment.dialNumber(adapter.fragment, number);
	}

}
