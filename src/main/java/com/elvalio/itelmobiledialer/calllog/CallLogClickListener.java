package com.elvalio.itelmobiledialer.calllog;

import android.view.View;

/**
 * A tap opens the dialpad with the row's number.
 */
class CallLogClickListener implements View.OnClickListener {
	final CallLogFragment2.CallLogAdapter adapter;
	final String number;
	final CallLogFragment2.CallLogViewHolder holder;
	CallLogClickListener(CallLogFragment2.CallLogAdapter adapter, String number, CallLogFragment2.CallLogViewHolder holder) {
		this.adapter = adapter;
		this.number = number;
		this.holder = holder;
    }

    @Override
	public void onClick(View v) {
		// For a number equal to "unknown" in any case, the name line's text is dialed instead.
		if (number.equalsIgnoreCase("unknown")) {
			CallLogFragment2.dialNumber(this.adapter.fragment, this.holder.nameText.getText().toString());
		} else {
			CallLogFragment2.dialNumber(this.adapter.fragment, number);
		}
	}
}
