package com.elvalio.itelmobiledialer.sms;

import android.widget.TextView;

import com.karumi.dexter.R;

/**
 * Sets the "info" text view. The id comes from the imported com.karumi.dexter.R.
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
