/*
 * When run, restarts loader 0 of the fragment with no arguments, with the fragment itself as
 * callbacks, so its data is loaded again.
 */
package com.elvalio.itelmobiledialer.dialer;

class ContactLoaderRunnable implements Runnable {
    final InviteFriendsActivity.ContactsFragment fragment;

    ContactLoaderRunnable(InviteFriendsActivity.ContactsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        androidx.loader.app.LoaderManager.getInstance(fragment).restartLoader(0, null, fragment);
    }

}
