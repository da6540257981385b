/*
 * Posted from ShowSMSDetailsActivity.onCreate with the active or inactive drawable chosen from
 * SIPProvider.registered at that moment, and sets it as the background of the registration status
 * image.
 */
package com.elvalio.itelmobiledialer.sms;

import android.widget.ImageView;

import com.elvalio.mobiledialer.inaani_pro.R;

class SetRegistrationStatusRunnable implements Runnable
{
    final int iconResId;
    final ShowSMSDetailsActivity activity;

    SetRegistrationStatusRunnable(ShowSMSDetailsActivity activity, int iconResId) {
        this.activity = activity;
        this.iconResId = iconResId;
    }

    @Override
    public void run()
    {
        ((ImageView) this.activity.findViewById(R.id.registration_status)).setBackgroundResource(iconResId);
    }
}
