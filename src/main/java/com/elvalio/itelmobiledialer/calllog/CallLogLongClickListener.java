/*
 * Handles long clicks on a call-log row by doing nothing and returning false, so the click is not
 * consumed.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.view.View;

class CallLogLongClickListener implements View.OnLongClickListener {
    CallLogLongClickListener(VoipCallsFragment.CallLogAdapter adapter) {
    }

    @Override
    public boolean onLongClick(View v) {

        return false;
    }
}
