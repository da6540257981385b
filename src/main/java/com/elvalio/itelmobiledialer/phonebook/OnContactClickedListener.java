package com.elvalio.itelmobiledialer.phonebook;

/**
 * ContactsFragment's host must implement this. onStart casts getHost() and throws otherwise.
 */
public interface OnContactClickedListener
{
	// Notified by the contact list when a contact row is clicked
	public void onContactClicked(int clickedList);
}
