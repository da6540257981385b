/*
 * A Runnable that sets its drawable resource as the background of the history screen's
 * registration_status ImageView; the activity posts it with the active or inactive icon.
 */
package com.elvalio.itelmobiledialer.sms;

import android.widget.ImageView;

import com.elvalio.mobiledialer.inaani_pro.R;

class SmsHistoryStatusUpdater implements Runnable
{
	final SMSHistoryFragmentActivity activity;
	final int iconResId;
	
	SmsHistoryStatusUpdater(SMSHistoryFragmentActivity activity, int iconResId) {
		this.activity = activity;
		this.iconResId = iconResId;
	}

	@Override
	public void run() {
		((ImageView) activity.findViewById(R.id.registration_status)).setBackgroundResource(iconResId);
	}

}
