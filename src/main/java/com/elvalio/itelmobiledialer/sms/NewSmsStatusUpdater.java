/*
 * A Runnable that sets its drawable resource as the background of the registration_status
 * ImageView; NewSMSActivity posts it with the active or inactive icon.
 */
package com.elvalio.itelmobiledialer.sms;

import android.widget.ImageView;

import com.elvalio.mobiledialer.inaani_pro.R;

class NewSmsStatusUpdater implements Runnable
{
	final NewSMSActivity activity;
	final int iconResId;
	
	NewSmsStatusUpdater(NewSMSActivity activity, int iconResId) {
		this.activity = activity;
		this.iconResId = iconResId;
	}

	@Override
	public void run() {
		((ImageView) activity.findViewById(R.id.registration_status)).setBackgroundResource(iconResId);
	}

}
