/*
 * A Runnable that sets the background of the registration status image in a SendMessageActivity to
 * the given drawable resource; it must run on the UI thread that owns the view.
 */
package com.elvalio.itelmobiledialer.ims;

import android.widget.ImageView;

import com.elvalio.mobiledialer.inaani_pro.R;

class RegistrationIconUpdater implements Runnable {
    final SendMessageActivity activity;
    final int iconRes;

    RegistrationIconUpdater(SendMessageActivity activity, int iconRes) {
        this.activity = activity;
        this.iconRes = iconRes;
    }

    @Override
    public void run() {
        ImageView statusIcon = (ImageView) activity.findViewById(R.id.registration_status);
        statusIcon.setBackgroundResource(iconRes);
    }
}
