/*
 * Cancelling the dialog finishes RootActivity directly, unlike RootDialogCancelListener and
 * RootExitCancelListener, which call its exitApp method.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

class RootCancelFinishListener implements DialogInterface.OnCancelListener {
    final RootActivity activity;

    RootCancelFinishListener(RootActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.finish();
    }
};
