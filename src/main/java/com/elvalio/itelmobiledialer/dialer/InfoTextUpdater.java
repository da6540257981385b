package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.widget.TextView;

import com.elvalio.mobiledialer.inaani_pro.R;

/**
 * Runnable posted to the activity's handler that replaces the info view's text
 * (AboutActivity and RateActivity); it must run on the UI thread.
 */
class InfoTextUpdater implements Runnable {
    final Activity activity;
    final CharSequence text;

    InfoTextUpdater(Activity activity, CharSequence text) {
        this.activity = activity;
        this.text = text;
    }
    
    public void run() {
        ((TextView)activity.findViewById(R.id.info)).setText(text);
    }

}
