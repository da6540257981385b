/*
 * A Runnable that, when run, writes its text into the info TextView of the given NewSMSActivity;
 * the activity posts it with balance text.
 */
package com.elvalio.itelmobiledialer.sms;

import android.widget.TextView;

import com.elvalio.mobiledialer.inaani_pro.R;

class NewSmsInfoUpdater implements Runnable
{
	final NewSMSActivity activity;
	final CharSequence text;
	
	NewSmsInfoUpdater(NewSMSActivity activity, CharSequence text) {
		this.activity = activity;
		this.text = text;
	}

	@Override
	public void run() {
		((TextView) activity.findViewById(R.id.info)).setText(text);
	}

}
