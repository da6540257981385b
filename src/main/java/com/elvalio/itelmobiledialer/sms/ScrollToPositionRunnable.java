/*
 * updateMessages runs this through messageList.post after the new cursor is in place; it selects
 * the row at the activity's scrollPosition and drops list focus.
 */
package com.elvalio.itelmobiledialer.sms;

import android.util.Log;

class ScrollToPositionRunnable implements Runnable
{
    final ShowSMSDetailsActivity activity;

    ScrollToPositionRunnable(ShowSMSDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        Log.d("Going to position", "" + activity.scrollPosition);
        activity.messageList.setSelection(activity.scrollPosition);
        activity.messageList.clearFocus();
    }
}
