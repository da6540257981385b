/*
 * Fills one row's name and number texts, looking the contact name up on first use for a number and
 * caching it in the adapter's nameCache.
 */
package com.elvalio.itelmobiledialer.calllog;

import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.mobiledialer.inaani_pro.R;

class ContactNameLoader implements Runnable {

    final VoipCallsFragment.CallLogAdapter adapter;
    final String number;
    final VoipCallsFragment.ViewHolder holder;

    ContactNameLoader(VoipCallsFragment.CallLogAdapter adapter, String number, VoipCallsFragment.ViewHolder holder) {
        this.adapter = adapter;
        this.number = number;
        this.holder = holder;
    }

    @Override
    public void run() {
        String name = null;
        // A cached null or empty name counts as known, so a number without a contact is not looked
        // up again.
        if (!adapter.nameCache.containsKey(number)) {
            name = ContactUtils.getContactName(adapter.fragment.getActivity(), number);
            adapter.nameCache.put(number, name);
        } else {

            name = adapter.nameCache.get(number);
        }
        // With no name, the number moves to the name line and the second line shows the unknown
        // string, e.g. an unsaved number appears above that label.
        if ((name == null) || (name.equals(""))) {
            holder.nameText.setText(number);
            holder.numberText.setText(adapter.fragment.getString(R.string.unknown));
        } else {
            holder.nameText.setText(name);
            holder.numberText.setText(number);
        }
    }
}
