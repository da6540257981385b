/*
 * On cancel, has InviteFriendsActivity remove managed dialog 102, so the next showDialog call for
 * that id builds it anew.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

class RemoveDialogCancelListener implements DialogInterface.OnCancelListener {
    final InviteFriendsActivity activity;

    RemoveDialogCancelListener(InviteFriendsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.removeDialog(102);
    }
}
