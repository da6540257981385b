/*
 * Long-press handler that ignores the adapter it is given and returns false, leaving the press
 * unconsumed.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.view.View;

class ItemLongClickListener implements View.OnLongClickListener 
{

	ItemLongClickListener(AccessNumberCallsFragment.CallLogAdapter a)
	{
		
	}
	
	@Override
	public boolean onLongClick(View v) {
		
		return false;
	}

}
