/*
 * Negative button of the startup permission dialog: closes the dialog and then finishes the
 * startup activity, leaving the app.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

class ExitOnCancelClickListener implements DialogInterface.OnClickListener {
    final StartUpActivtiy activity;

    ExitOnCancelClickListener(StartUpActivtiy activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        activity.finish();
    }
}
