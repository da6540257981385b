/*
 * Keeps the fragment's selectedIds in step with each row's check box.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.view.View;
import android.widget.CompoundButton;

class ItemCheckedListener implements CompoundButton.OnCheckedChangeListener {

	final AllCallsFragment.CallLogAdapter adapter;
	ItemCheckedListener(AllCallsFragment.CallLogAdapter adapter) {
		this.adapter = adapter;
	}
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The holder is the tag of the check box's grandparent, the row view, so the box must sit
		// exactly two levels below it.
		View parent2 = (View) buttonView.getParent();
		View parent1 = (View) parent2.getParent();
		AllCallsFragment.CallLogViewHolder holder = (AllCallsFragment.CallLogViewHolder) parent1.getTag();
		// Unchecking removes the id and clears select-all. Checking adds the id only if it is
		// absent, so repeated events never duplicate it.
		if (this.adapter.fragment.selectedIds.contains(holder.rowId) && !isChecked) {
			this.adapter.fragment.selectedIds.remove(Long.valueOf(holder.rowId));
			if(this.adapter.fragment.selectAllCheckBox.isChecked()) {
				this.adapter.fragment.selectAllCheckBox.setChecked(false);
			}
		} else if (!this.adapter.fragment.selectedIds.contains(holder.rowId) && isChecked) {
			this.adapter.fragment.selectedIds.add(Long.valueOf(holder.rowId));
		}
	}
}
