/*
 * A Runnable that, when run, writes its text into the info TextView of the given
 * SMSHistoryFragmentActivity; the history screen posts it with the balance.
 */
package com.elvalio.itelmobiledialer.sms;

import android.widget.TextView;

import com.elvalio.mobiledialer.inaani_pro.R;

class SmsHistoryInfoUpdater implements Runnable
{
	final SMSHistoryFragmentActivity activity;
	final CharSequence text;
	
	SmsHistoryInfoUpdater(SMSHistoryFragmentActivity activity, CharSequence text) {
		this.activity = activity;
		this.text = text;
	}

	@Override
	public void run() {
		((TextView) activity.findViewById(R.id.info)).setText(text);
	}

}
