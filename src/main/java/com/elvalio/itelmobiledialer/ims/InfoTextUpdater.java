/*
 * A Runnable that puts the given text into the info view of a SendMessageActivity; it does no
 * threading itself, so it must run on the UI thread.
 */
package com.elvalio.itelmobiledialer.ims;

import android.widget.TextView;

import com.karumi.dexter.R;

class InfoTextUpdater implements Runnable {
    final SendMessageActivity activity;
    final CharSequence text;

    InfoTextUpdater(SendMessageActivity activity, CharSequence text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public void run() {
        TextView textView = (TextView) activity.findViewById(R.id.info);
        textView.setText(this.text);
    }
}
