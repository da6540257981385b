package com.elvalio.itelmobiledialer.dialer;

import android.widget.TextView;

import com.karumi.dexter.R;

/**
 * Sets the info text; it must run on the UI thread.
 */
class InfoTextUpdater implements Runnable {
	final RateActivity activity;
	final CharSequence txt;
	InfoTextUpdater(RateActivity a, CharSequence t) { activity = a; txt = t; }
	public void run() {
		((TextView)activity.findViewById(R.id.info)).setText(txt);
	}
}
