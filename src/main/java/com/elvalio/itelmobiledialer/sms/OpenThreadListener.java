/*
 * Click handler for a history row that opens ShowSMSDetailsActivity for that row's number; the
 * row's values are captured when the listener is built, so a reused row needs a fresh listener to
 * open the right thread.
 */
package com.elvalio.itelmobiledialer.sms;

import android.content.Intent;
import android.view.View;

class OpenThreadListener implements View.OnClickListener
{
    final String number;
    final String message;
    final long status;
    final long date;
    final SMSHistoryFragmentActivity.SmsHistoryAdapter adapter;
    OpenThreadListener(SMSHistoryFragmentActivity.SmsHistoryAdapter adapter,
                       String number, String message, long status, long date)
    {
        this.adapter = adapter;
        this.number = number;
        this.message = message;
        this.status = status;
        this.date = date;
    }

    @Override
    public void onClick(View v)
    {
        // ShowSMSDetailsActivity reads the "number" extra to choose which thread to load.
        Intent intent = new Intent(adapter.activity, ShowSMSDetailsActivity.class);

            intent.putExtra("number", number);
            intent.putExtra("message", message);
            intent.putExtra("status", status);
            intent.putExtra("date", date);

            adapter.activity.startActivity(intent);
    }
}
