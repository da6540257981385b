/*
 * On confirm, sends a local dialer GUI broadcast carrying a sendsms marker, the entered recipients
 * under to1 and the app's SMS text under compose, for a receiver to send.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.mobiledialer.inaani_pro.R;

class SendSmsClickListener implements DialogInterface.OnClickListener {
    final InviteFriendsActivity activity;
    final EditText text;

    SendSmsClickListener(InviteFriendsActivity activity, EditText text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        final String numbers = text.getText().toString();

        // Empty input broadcasts nothing.
        if (numbers.length() != 0) {
            // The whole input becomes a single array element; it is not split into separate
            // numbers here.
            final String[] to = {numbers};
            Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
            intent.putExtra("sendsms", "");
            intent.putExtra("to1", to);
            intent.putExtra("compose", activity.getString(R.string.sms_content));
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        }
    }
}
