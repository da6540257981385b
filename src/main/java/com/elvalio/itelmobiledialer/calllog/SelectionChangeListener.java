/*
 * Keeps the fragment's selectedIds in step with a row's checkbox, adding or removing that row's
 * _id as it is checked or unchecked.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.view.View;
import android.widget.CompoundButton;

class SelectionChangeListener implements CompoundButton.OnCheckedChangeListener
{
	final AccessNumberCallsFragment.CallLogAdapter adapter;
	
	SelectionChangeListener(AccessNumberCallsFragment.CallLogAdapter a)
	{
		adapter = a;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton button, boolean checked) {
	
		// Climbs two parents from the checkbox to reach the row view carrying the holder tag,
		// which depends on the nesting in the calllog_items layout.
		View parentView = (View) button.getParent().getParent();
		AccessNumberCallsFragment.CallLogViewHolder holder = (AccessNumberCallsFragment.CallLogViewHolder) parentView.getTag();
		
		// Unchecking one row also clears select-all, so the take-action button deletes by the
		// listed ids instead of the whole log.
		if (adapter.fragment.selectedIds.contains(holder.rowId) && !checked) 
		{
			// The cast to Long makes this remove(Object) instead of remove(int index).
			adapter.fragment.selectedIds.remove((Long) holder.rowId);
			if (adapter.fragment.selectAllBox.isChecked())
				adapter.fragment.selectAllBox.setChecked(false);
		} 
		else if (!adapter.fragment.selectedIds.contains(holder.rowId) && checked)
			adapter.fragment.selectedIds.add(holder.rowId);

	}
}
