/*
 * Cancelling the dialog leaves the app through RootActivity.exitApp instead of only finishing the
 * activity, as RootCancelFinishListener does.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

class RootExitCancelListener implements DialogInterface.OnCancelListener {
    final RootActivity activity;

    RootExitCancelListener(RootActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.exitApp();
    }
};
