/*
 * Runnable posted to RateActivity's handler that sets the registration_status view's background to
 * a drawable resource.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.widget.ImageView;

import com.elvalio.mobiledialer.inaani_pro.R;

class StatusImageUpdater implements Runnable {
	final RateActivity activity;
	final int resId;
	StatusImageUpdater(RateActivity a, int r) { activity = a; resId = r; }
	public void run() {
		((ImageView)activity.findViewById(R.id.registration_status)).setBackgroundResource(resId);
	}
}
