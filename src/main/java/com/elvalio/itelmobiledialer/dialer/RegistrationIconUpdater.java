/*
 * Sets the registration_status view's background to the drawable id given at construction;
 * AboutActivity posts it to its handler, so the change runs on that handler's thread.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.widget.ImageView;

import com.elvalio.mobiledialer.inaani_pro.R;

class RegistrationIconUpdater implements Runnable {
    final AboutActivity activity;
    final int id;

    RegistrationIconUpdater(AboutActivity activity, int id) {
        this.activity = activity;
        this.id = id;
    }
    
    public void run() {
        ImageView i = (ImageView)activity.findViewById(R.id.registration_status);
        i.setBackgroundResource(id);

    }

}
