/*
 * ShowSMSDetailsActivity.onCreate posts this through its Handler with the balance value, so the
 * text is applied once, on a later turn of the main loop.
 */
package com.elvalio.itelmobiledialer.sms;

import android.widget.TextView;

import com.elvalio.mobiledialer.inaani_pro.R;

/**
 * Sets the "info" text view.
 */
class SetInfoTextRunnable implements Runnable
{
    final CharSequence text;
    final ShowSMSDetailsActivity activity;

    SetInfoTextRunnable(ShowSMSDetailsActivity activity, CharSequence text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public void run()
    {
        ((TextView) this.activity.findViewById(R.id.info)).setText(text);
    }
}
