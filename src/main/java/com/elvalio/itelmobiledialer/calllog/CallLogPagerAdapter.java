/*
 * Serves the pager's pages from a fragment list built by the caller and held by reference. The
 * page count and order follow that list, and position n always returns the same fragment instance.
 */
package com.elvalio.itelmobiledialer.calllog;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class CallLogPagerAdapter extends FragmentPagerAdapter {

	private ArrayList<Fragment> fragments = null;

	public CallLogPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}
}
