/*
 * Keeps the contact adapter's set of selected ids in step with the checkbox in each contact row.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.view.View;
import android.widget.CompoundButton;

class ContactCheckListener implements CompoundButton.OnCheckedChangeListener {
    final InviteFriendsActivity.ContactAdapter adapter;

    ContactCheckListener(InviteFriendsActivity.ContactAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The row's view holder is read from the tag of the checkbox's grandparent view, so the
        // checkbox must sit exactly two levels below the tagged row view.
        InviteFriendsActivity.ContactViewHolder holder = (InviteFriendsActivity.ContactViewHolder) ((View) buttonView.getParent().getParent()).getTag();
        // The selection changes only when it disagrees with the new state, so a repeated event
        // neither adds nor removes an id twice.
        if (adapter.selectedIds.contains(holder.contactId) && !isChecked) {
            adapter.selectedIds.remove(Long.valueOf(holder.contactId));
        } else if (!adapter.selectedIds.contains(holder.contactId) && isChecked) {
            adapter.selectedIds.add(Long.valueOf(holder.contactId));
        }
    }
}
