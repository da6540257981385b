/*
 * Keeps selectedNumbers in step with each row checkbox; the row is found as the checkbox's
 * grandparent view, whose tag must be the HistoryItemHolder.
 */
package com.elvalio.itelmobiledialer.sms;

import android.view.View;
import android.widget.CompoundButton;

class SelectionChangeListener implements CompoundButton.OnCheckedChangeListener
{
    final SMSHistoryFragmentActivity.SmsHistoryAdapter adapter;

    SelectionChangeListener(SMSHistoryFragmentActivity.SmsHistoryAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onCheckedChanged (CompoundButton buttonView, boolean isChecked)
    {
        SMSHistoryFragmentActivity.HistoryItemHolder holder = (SMSHistoryFragmentActivity.HistoryItemHolder) ((View)buttonView.getParent().getParent()).getTag();
        // Only a real change acts: unchecking a selected number removes it and clears select-all,
        // checking an unselected one adds it, so rebinding a row to its current state adds no
        // duplicate.
        if(((adapter.activity.selectedNumbers.contains(holder.number)) && (isChecked == false)))
        {
            adapter.activity.selectedNumbers.remove(holder.number);
            if(adapter.activity.selectAllCheckBox.isChecked())
                adapter.activity.selectAllCheckBox.setChecked(false);
        }
        else if(((!adapter.activity.selectedNumbers.contains(holder.number)) && (isChecked == true)))
        {
            adapter.activity.selectedNumbers.add(holder.number);
        }
    }
}
