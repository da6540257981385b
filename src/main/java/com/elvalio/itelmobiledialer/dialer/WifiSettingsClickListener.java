/*
 * Opens the system Wi-Fi settings from RootActivity, then sets its restartPending flag;
 * startActivity returns at once, so the flag is set while the settings screen is still opening.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

class WifiSettingsClickListener implements DialogInterface.OnClickListener {
    final RootActivity activity;

    WifiSettingsClickListener(RootActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        activity.restartPending = true;
    }
};
