/*
 * Long-press handler that returns false, so the long press is not consumed.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.view.View;

class AllCallsLongClickListener implements View.OnLongClickListener {
	AllCallsLongClickListener(AllCallsFragment.CallLogAdapter adapter) {

    }
    @Override
	public boolean onLongClick(View v) {
		return false;
	}
}
