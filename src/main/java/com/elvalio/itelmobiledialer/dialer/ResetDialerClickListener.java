/*
 * On click, marks DialerService as running and asks RootActivity to restart its SIP provider.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

import com.elvalio.itelmobiledialer.service.DialerService;

class ResetDialerClickListener implements DialogInterface.OnClickListener {
    final RootActivity activity;

    ResetDialerClickListener(RootActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The flag is set first, so it is already true when the restart runs.
        DialerService.running = true;
        activity.restartSipProvider();
    }
};
