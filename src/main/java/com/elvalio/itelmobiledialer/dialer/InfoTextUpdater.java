package com.elvalio.itelmobiledialer.dialer;

import android.widget.TextView;

import com.karumi.dexter.R;

/**
 * Runnable posted to the activity's handler that replaces the info view's text.
 */
class InfoTextUpdater implements Runnable {
    final AboutActivity activity;
    final CharSequence text;

    InfoTextUpdater(AboutActivity activity, CharSequence text) {
        this.activity = activity;
        this.text = text;
    }
    
    public void run() {
        ((TextView)activity.findViewById(R.id.info)).setText(text);
    }

}
