/*
 * On any button click, removes managed dialog 102 from InviteFriendsActivity, the same removal
 * RemoveDialogCancelListener performs on cancel.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

class RemoveDialogClickListener implements DialogInterface.OnClickListener {
    final InviteFriendsActivity activity;

    RemoveDialogClickListener(InviteFriendsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.removeDialog(102);
    }
};
