/*
 * Pager adapter that reports a single page and builds a new ContactsFragment each time a page is
 * requested; the position and the activity argument are not used.
 */
package com.elvalio.itelmobiledialer.dialer;

import androidx.fragment.app.Fragment;

class InviteFriendsPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

    InviteFriendsPagerAdapter(InviteFriendsActivity activity, androidx.fragment.app.FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int i) {
        Fragment fragment = new InviteFriendsActivity.ContactsFragment();
        return fragment;
    }

    @Override
    public int getCount() {
        return 1;
    }
}
