/*
 * When its dialog is cancelled, calls RootActivity.exitApp; RootExitCancelListener does the same,
 * while RootCancelFinishListener only finishes the activity.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

class RootDialogCancelListener implements DialogInterface.OnCancelListener {
    final RootActivity activity;

    RootDialogCancelListener(RootActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface d) {
        activity.exitApp();
    }
};
