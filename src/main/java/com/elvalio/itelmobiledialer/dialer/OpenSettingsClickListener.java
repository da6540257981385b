/*
 * Positive button of the startup permission dialog: closes the dialog and opens the app's system
 * settings page, whose result comes back to StartUpActivtiy.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

class OpenSettingsClickListener implements DialogInterface.OnClickListener {
    final StartUpActivtiy activity;

    OpenSettingsClickListener(StartUpActivtiy activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        StartUpActivtiy.openAppSettings(activity);
    }
}
