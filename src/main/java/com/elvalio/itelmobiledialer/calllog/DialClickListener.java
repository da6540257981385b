package com.elvalio.itelmobiledialer.calllog;

import android.view.View;

class DialClickListener implements View.OnClickListener 
{
	final CallLogFragment.CallLogAdapter adapter;
	final String number;
	final CallLogFragment.CallLogViewHolder holder;
	
	DialClickListener(CallLogFragment.CallLogAdapter a, String number, CallLogFragment.CallLogViewHolder h)
	{
		adapter = a;
		this.number = number;
		holder = h;
	}
	
	@Override
	public void onClick(View v) {
		// Matches the literal "unknown" in any case. It then dials the text in the name line,
		// which NameLookupRunnable fills with the number when no contact is found.
		if(number.equalsIgnoreCase("unknown"))
			CallLogFragment.dialNumber(adapter.fragment, holder.nameText.getText().toString());
		else
			CallLogFragment.dialNumber(adapter.fragment, number);
	}

}
