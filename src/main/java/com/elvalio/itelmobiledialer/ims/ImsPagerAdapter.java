/*
 * Pager adapter that serves fragments from a list the caller supplies, by position, and uses the
 * list size as the page count.
 */
package com.elvalio.itelmobiledialer.ims;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class ImsPagerAdapter extends FragmentPagerAdapter {

	private ArrayList<Fragment> fragmentCollection;
	
	public ImsPagerAdapter(FragmentManager fm, ArrayList<Fragment> collection) {
		super(fm);
		fragmentCollection = collection;
	}

	@Override
	public Fragment getItem(int position) {
		// Returns the caller's own fragment instance; no new fragment is created.
		return fragmentCollection.get(position);
	}
	
	@Override
	public int getCount() {
		return fragmentCollection.size();
	}
}
