/*
 * Keeps the three call-log tabs in step with a ViewPager. Scroll states close any open selection
 * or edit mode, and page selection restyles the tab buttons. It reads the fragments and tab views
 * straight from CallLogActivity's fields, so those must be set before paging starts.
 */
package com.elvalio.itelmobiledialer.calllog;

import androidx.viewpager.widget.ViewPager;

import com.elvalio.mobiledialer.inaani_pro.R;

class CallLogPageChangeListener implements ViewPager.OnPageChangeListener {
	final CallLogActivity activity;
	CallLogPageChangeListener(CallLogActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// Dragging ends selection mode in voipFragment. Coming to rest ends it in
		// allCallsFragment, or in voipFragment when allCallsFragment is null. Settling ends edit
		// mode in accessNumberFragment.
		switch (state) {
			case ViewPager.SCROLL_STATE_DRAGGING:
				activity.voipFragment.exitSelectionMode();
				break;
			case ViewPager.SCROLL_STATE_IDLE:
				if (activity.allCallsFragment != null) {
					activity.allCallsFragment.exitSelectionMode();
				} else {
					activity.voipFragment.exitSelectionMode();
				}
				break;
			case ViewPager.SCROLL_STATE_SETTLING:
				activity.accessNumberFragment.exitEditMode();
				break;
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// Positions 0, 1 and 2 map to allTab, voipTab and accessNumberTab. The selected tab gets
		// its _selected background and white text, and the other two get their plain background
		// and black text. Any other position changes nothing.
		switch (position) {
			case 0:
				activity.allTab.setBackgroundResource(R.drawable.viewpager_tab_background_left_selected);
				activity.voipTab.setBackgroundResource(R.drawable.viewpager_tab_background_middle);
				activity.accessNumberTab.setBackgroundResource(R.drawable.viewpager_tab_background_right);
				activity.allTab.setTextColor(activity.getResources().getColor(R.color.white));
				activity.voipTab.setTextColor(activity.getResources().getColor(R.color.black));
				activity.accessNumberTab.setTextColor(activity.getResources().getColor(R.color.black));
				break;
			case 1:
				activity.allTab.setBackgroundResource(R.drawable.viewpager_tab_background_left);
				activity.voipTab.setBackgroundResource(R.drawable.viewpager_tab_background_middle_selected);
				activity.accessNumberTab.setBackgroundResource(R.drawable.viewpager_tab_background_right);
				activity.allTab.setTextColor(activity.getResources().getColor(R.color.black));
				activity.voipTab.setTextColor(activity.getResources().getColor(R.color.white));
				activity.accessNumberTab.setTextColor(activity.getResources().getColor(R.color.black));
				break;
			case 2:
				activity.allTab.setBackgroundResource(R.drawable.viewpager_tab_background_left);
				activity.voipTab.setBackgroundResource(R.drawable.viewpager_tab_background_middle);
				activity.accessNumberTab.setBackgroundResource(R.drawable.viewpager_tab_background_right_selected);
				activity.allTab.setTextColor(activity.getResources().getColor(R.color.black));
				activity.voipTab.setTextColor(activity.getResources().getColor(R.color.black));
				activity.accessNumberTab.setTextColor(activity.getResources().getColor(R.color.white));
				break;
		}
	}
}
