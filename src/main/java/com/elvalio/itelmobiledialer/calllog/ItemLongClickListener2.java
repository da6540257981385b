package com.elvalio.itelmobiledialer.calllog;

import android.view.View;

class ItemLongClickListener2 implements View.OnLongClickListener {
	ItemLongClickListener2(AllCallsFragment.CallLogAdapter adapter) {

    }
    @Override
	public boolean onLongClick(View v) {
		// Returns false, leaving the long press unconsumed so default handling continues.
		return false;
	}
}
