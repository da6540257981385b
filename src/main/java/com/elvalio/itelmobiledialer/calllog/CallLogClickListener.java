/*
 * Dials a call-log row when it is tapped, through AllCallsFragment.dialNumber.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.view.View;

class CallLogClickListener implements View.OnClickListener {
	final AllCallsFragment.CallLogAdapter adapter;
	final String number;
	final AllCallsFragment.CallLogViewHolder holder;
	CallLogClickListener(AllCallsFragment.CallLogAdapter adapter, String number, AllCallsFragment.CallLogViewHolder holder) {
		this.adapter = adapter;
		this.number = number;
		this.holder = holder;
    }

    @Override
	public void onClick(View v) {
		// When the number equals "unknown", ignoring case, the text on the row's name line is
		// dialled instead.
		if (number.equalsIgnoreCase("unknown")) {
			AllCallsFragment.dialNumber(this.adapter.fragment, this.holder.nameText.getText().toString());
		} else {
			AllCallsFragment.dialNumber(this.adapter.fragment, number);
		}
	}
}
