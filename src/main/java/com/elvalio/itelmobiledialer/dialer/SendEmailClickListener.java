/*
 * On confirm, builds a plain-text send intent with the app's invite subject and body, addressed to
 * the entered text, and starts it from the invite screen.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.elvalio.mobiledialer.inaani_pro.R;

class SendEmailClickListener implements DialogInterface.OnClickListener {
    final InviteFriendsActivity activity;
    final EditText text;

    SendEmailClickListener(InviteFriendsActivity activity, EditText text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String numbers = text.getText().toString();

        // Empty input sends nothing.
        if (numbers.length() != 0) {
            // The whole text becomes one recipient entry; text holding several addresses is passed
            // on as one string and is not split.
            String[] to = {numbers};

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");

            intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.email_subject));
            intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.email_content));
            intent.putExtra(Intent.EXTRA_EMAIL, to);

            activity.startActivity(intent);
        }
    }
}
