/*
 * Keeps the fragment's selectedIds in step with one row's checkbox. Checking an unselected row
 * adds its _id; unchecking a selected row removes it and clears the select-all box.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.view.View;
import android.widget.CompoundButton;

class CallLogCheckListener implements CompoundButton.OnCheckedChangeListener {
    final VoipCallsFragment.CallLogAdapter adapter;

    CallLogCheckListener(VoipCallsFragment.CallLogAdapter adapter) {
        this.adapter = adapter;
    }
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The holder comes from the tag of the checkbox's grandparent, so the box must sit two
        // levels below the row view that newView tags.
        VoipCallsFragment.ViewHolder holder = (VoipCallsFragment.ViewHolder) ((View) buttonView.getParent().getParent()).getTag();
        if (adapter.fragment.selectedIds.contains(holder.id) == true && isChecked == false) {
            // holder.id is a long, so it boxes to Long and remove works by value rather than by
            // index.
            adapter.fragment.selectedIds.remove(holder.id);
            if (adapter.fragment.selectAllCheckBox.isChecked()) {
                adapter.fragment.selectAllCheckBox.setChecked(false);
            }
        } else if (adapter.fragment.selectedIds.contains(holder.id) == false && isChecked == true) {
            adapter.fragment.selectedIds.add(holder.id);
        }
    }
}
