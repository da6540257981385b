package com.elvalio.itelmobiledialer.dialer;

import androidx.fragment.app.Fragment;

class InviteFriendsPagerAdapter extends androidx.fragment.app.l {

    InviteFriendsPagerAdapter(InviteFriendsActivity activity, androidx.fragment.app.f fm) {
        super(fm);
    }

    /**
     * Ignores i and builds a new ContactsFragment on each call; the activity argument is not
     * stored.
     */
    @Override
    public Fragment p(int i) {
        Fragment fragment = new InviteFriendsActivity.ContactsFragment();
        return fragment;
    }

    @Override
    public int d() {
        return 1;
    }
}
