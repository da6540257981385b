package com.elvalio.itelmobiledialer.phonebook;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.elvalio.itelmobiledialer.calllog.CallLogPagerAdapter;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.inaani_pro.R;

import java.util.ArrayList;

/**
 * The phonebook pages under three tabs: all contacts, the subscribed contacts (only when IM is on)
 * and the favourites. TabPageChangeListener restyles the tabs when the page changes.
 */
public class PhoneBookFrargment extends Fragment implements OnContactClickedListener, View.OnClickListener
{
	View rootView;
	TextView allTab;
	TextView subscribedTab;
	TextView favouritesTab;

	private ViewPager viewPager;

	/**
	 * The order of adds fixes the page indexes: 0 all, then subscribed when IM is on, then
	 * favourites. TabPageChangeListener relies on that order.
	 */
	private ArrayList<Fragment> fragments = new ArrayList<Fragment>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.phonebook_tabs, container, false);

		allTab = (TextView) rootView.findViewById(R.id.all_tab);
		subscribedTab = (TextView) rootView.findViewById(R.id.subscribed_tab);
		favouritesTab = (TextView) rootView.findViewById(R.id.favourites_tab);
		allTab.setOnClickListener(this);
		subscribedTab.setOnClickListener(this);
		favouritesTab.setOnClickListener(this);

		viewPager = (ViewPager) rootView.findViewById(R.id.viewPager);

		fragments.clear();
		fragments.add(new ContactsFragment());

		if (SIPProvider.getStunInfo().IM)
		{
			fragments.add(new ImsFriendsFragment());
		}
		else
		{
			subscribedTab.setVisibility(View.GONE);
		}

		fragments.add(new ShowFavoriteFragment());

		viewPager.setAdapter(new CallLogPagerAdapter(getChildFragmentManager(), fragments));
		// Every page stays created, so onContactClicked can clear the list that is not in view.
		viewPager.setOffscreenPageLimit(fragments.size() - 1);
		viewPager.setOnPageChangeListener(new TabPageChangeListener(this));

		allTab.setBackgroundResource(R.drawable.viewpager_tab_background_left_selected);
		allTab.setTextColor(getResources().getColor(R.color.white));

		return rootView;
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
		case R.id.all_tab:
			viewPager.setCurrentItem(0);
			break;

		case R.id.subscribed_tab:
			viewPager.setCurrentItem(1);
			break;

		case R.id.favourites_tab:
			viewPager.setCurrentItem(fragments.size() - 1);
			break;
		}
	}

	/**
	 * 1 is a click in the contact list and 2 one in the favourites; only the clicked list keeps a
	 * checked row. The pages are taken from the child fragment manager, which holds the restored
	 * ones after a restart.
	 */
	@Override
	public void onContactClicked(int clickedList)
	{
		for (Fragment page : getChildFragmentManager().getFragments())
		{
			if (clickedList == 1 && page instanceof ShowFavoriteFragment)
			{
				((ShowFavoriteFragment) page).clearSelection();
			}
			else if (clickedList != 1 && page instanceof ContactsFragment)
			{
				((ContactsFragment) page).clearSelection();
			}
		}
	}
}
