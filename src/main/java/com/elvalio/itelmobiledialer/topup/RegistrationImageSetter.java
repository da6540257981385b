/*
 * Runnable that sets the registration-status ImageView's background to the given drawable; it is
 * posted to a handler so the view changes on the main thread.
 */
package com.elvalio.itelmobiledialer.topup;

import android.widget.ImageView;

import com.elvalio.mobiledialer.inaani_pro.R;

class RegistrationImageSetter implements Runnable {
	final TopUpLogReportActivity activity;
	final int resource;
	RegistrationImageSetter(TopUpLogReportActivity logActivity, int imageResource){
		activity = logActivity;
		resource = imageResource;
	}
	public void run(){
	((ImageView) activity.findViewById(R.id.registration_status)).setBackgroundResource(resource);
	}
}
