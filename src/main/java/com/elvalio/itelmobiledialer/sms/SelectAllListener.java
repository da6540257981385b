/*
 * Handles taps on the select-all checkbox: a checked box fills selectedNumbers from the history
 * cursor, an unchecked one empties it, and the adapter then redraws so row checkboxes follow the
 * set.
 */
package com.elvalio.itelmobiledialer.sms;

import android.view.View;

class SelectAllListener implements View.OnClickListener
{
    final SMSHistoryFragmentActivity activity;

    SelectAllListener(SMSHistoryFragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        if(activity.selectAllCheckBox.isChecked())
        {
            activity.selectAllCheckBox.setChecked(true);

            activity.cursor.moveToFirst();
            activity.selectedNumbers.clear();
            // Reads the "number" column of the first totalCount rows, so totalCount must not
            // exceed the cursor's row count; the cursor is then rewound to its first row.
            for(int i = 0; i < activity.totalCount; i++)
            {
                activity.selectedNumbers.add(activity.cursor.getString(activity.cursor.getColumnIndex("number")));
                activity.cursor.moveToNext();

            }
            activity.cursor.moveToFirst();
        }
        else
        {
            activity.selectAllCheckBox.setChecked(false);
            activity.selectedNumbers.clear();
        }

        activity.historyAdapter.notifyDataSetChanged();
    }
}
