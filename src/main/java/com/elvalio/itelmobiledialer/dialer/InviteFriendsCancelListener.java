/*
 * Cancel listener for an invite-friends dialog; cancelling runs no action, and the activity passed
 * in is not kept.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

class InviteFriendsCancelListener implements DialogInterface.OnCancelListener {
    InviteFriendsCancelListener(InviteFriendsActivity activity) {
    }

    @Override
    public void onCancel(DialogInterface dialog) {
    }
}
