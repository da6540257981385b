/*
 * When run, pops the not-connected-to-server message as a long toast in its activity; being a
 * Runnable lets it be queued on the main thread.
 */
package com.elvalio.itelmobiledialer.topup;

import android.widget.Toast;

import com.elvalio.mobiledialer.inaani_pro.R;

class OperatorNotConnectedToast implements Runnable {
    final MobileTopUpActivity  owner;
    OperatorNotConnectedToast(MobileTopUpActivity topUpActivity) {
        owner = topUpActivity;
    }
    @Override
    public void run() {
        Toast.makeText(owner, R.string.not_connected_to_server, Toast.LENGTH_LONG).show();
    }
}
