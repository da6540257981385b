/*
 * Keeps the phone book's three tab labels in step with the pager. The selected page's tab gets its
 * "_selected" background and white text, and the other two get plain backgrounds and black text.
 * Page 1 counts as the subscribed tab only when SIPProvider.getStunInfo().IM is true; otherwise it
 * is styled as the favourites tab, like page 2. When a swipe comes to rest, the scroll_text popup
 * is hidden.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.inaani_pro.R;

class TabPageChangeListener implements ViewPager.OnPageChangeListener
{
	private final PhoneBookFrargment fragment;
	
	TabPageChangeListener(PhoneBookFrargment parent)
	{
		fragment = parent;
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{
		// / Hide scroll text
		if (state == ViewPager.SCROLL_STATE_IDLE)
		{
			View scrollText = fragment.rootView.findViewById(R.id.scroll_text);
			// The rootView may not contain scroll_text, so the lookup can come back null.
			if (scrollText != null)
			{
				if (scrollText.getVisibility() == View.VISIBLE)
				{
					scrollText.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionPixels)
	{
	}

	@Override
	public void onPageSelected(int index)
	{
		switch (index)
		{
		case 0:
			fragment.allTab.setBackgroundResource(R.drawable.viewpager_tab_background_left_selected);
			fragment.subscribedTab.setBackgroundResource(R.drawable.viewpager_tab_background_middle);
			fragment.favouritesTab.setBackgroundResource(R.drawable.viewpager_tab_background_right);
			
			fragment.allTab.setTextColor(fragment.getResources().getColor(R.color.white));
			fragment.subscribedTab.setTextColor(fragment.getResources().getColor(R.color.black));
			fragment.favouritesTab.setTextColor(fragment.getResources().getColor(R.color.black));
			
			break;

		case 1:
	// With IM off, page 1 selects the favourites tab, the same as case 2.
	if(SIPProvider.getStunInfo().IM){
			fragment.allTab.setBackgroundResource(R.drawable.viewpager_tab_background_left);
			fragment.subscribedTab.setBackgroundResource(R.drawable.viewpager_tab_background_middle_selected);
			fragment.favouritesTab.setBackgroundResource(R.drawable.viewpager_tab_background_right);
			
			fragment.allTab.setTextColor(fragment.getResources().getColor(R.color.black));
			fragment.subscribedTab.setTextColor(fragment.getResources().getColor(R.color.white));
			fragment.favouritesTab.setTextColor(fragment.getResources().getColor(R.color.black));
	}else{
		fragment.allTab.setBackgroundResource(R.drawable.viewpager_tab_background_left);
		fragment.subscribedTab.setBackgroundResource(R.drawable.viewpager_tab_background_middle);
		fragment.favouritesTab.setBackgroundResource(R.drawable.viewpager_tab_background_right_selected);
		
		fragment.allTab.setTextColor(fragment.getResources().getColor(R.color.black));
		fragment.subscribedTab.setTextColor(fragment.getResources().getColor(R.color.black));
		fragment.favouritesTab.setTextColor(fragment.getResources().getColor(R.color.white));
	}
			break;
		// Page 2 always selects the favourites tab; any other index leaves the tabs unchanged.
		case 2:
			fragment.allTab.setBackgroundResource(R.drawable.viewpager_tab_background_left);
			fragment.subscribedTab.setBackgroundResource(R.drawable.viewpager_tab_background_middle);
			fragment.favouritesTab.setBackgroundResource(R.drawable.viewpager_tab_background_right_selected);
			
			fragment.allTab.setTextColor(fragment.getResources().getColor(R.color.black));
			fragment.subscribedTab.setTextColor(fragment.getResources().getColor(R.color.black));
			fragment.favouritesTab.setTextColor(fragment.getResources().getColor(R.color.white));
			
			break;
		}
	}
}
