/*
 * Fills a history row's name and number lines for a number, reading the contact name through the
 * adapter's labelCache so each number is looked up once while it stays cached.
 */
package com.elvalio.itelmobiledialer.sms;

import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.mobiledialer.inaani_pro.R;

class ContactNameUpdater implements Runnable
{
    final SMSHistoryFragmentActivity.SmsHistoryAdapter adapter;
    final String number;
    final SMSHistoryFragmentActivity.HistoryItemHolder viewHolder;

    ContactNameUpdater(SMSHistoryFragmentActivity.SmsHistoryAdapter adapter, String number, SMSHistoryFragmentActivity.HistoryItemHolder viewHolder) {
        this.adapter = adapter;
        this.number = number;
        this.viewHolder = viewHolder;
    }

    @Override
    public void run()
    {
        String name;

        if(!adapter.labelCache.containsKey(number))
        {
            name = ContactUtils.getContactName(adapter.activity, number);
            adapter.labelCache.put(number, name);
        }
        else
            name = adapter.labelCache.get(number);
        // A null or empty name counts as unknown: the number moves up to the name line and the
        // number line shows the unknown string.
        if((name != null) && (!name.equals("")))
        {
            viewHolder.nameText.setText(name);
            viewHolder.numberText.setText(number);
        }
        else
        {
            viewHolder.nameText.setText(number);
            viewHolder.numberText.setText(R.string.unknown);
        }
    }
}
