/*
 * Any button on the dialog finishes RootActivity; neither the dialog nor the button index is
 * examined, so every bound button acts alike.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

class RootFinishClickListener implements DialogInterface.OnClickListener {
    final RootActivity activity;

    RootFinishClickListener(RootActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
};
