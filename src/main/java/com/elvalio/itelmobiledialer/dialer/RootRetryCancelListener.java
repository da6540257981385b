package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

class RootRetryCancelListener implements DialogInterface.OnCancelListener {
    final RootActivity activity;

    RootRetryCancelListener(RootActivity activity) {
        this.activity = activity;
    }

    /**
     * Any cancel, including Back, calls exitApp.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        activity.exitApp();
    }
};
