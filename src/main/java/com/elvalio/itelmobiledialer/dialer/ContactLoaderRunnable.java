package com.elvalio.itelmobiledialer.dialer;

class ContactLoaderRunnable implements Runnable {
    final InviteFriendsActivity.ContactsFragment fragment;

    ContactLoaderRunnable(InviteFriendsActivity.ContactsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        c.j.a.a.b(fragment).e(0, null, fragment);
    }

}
