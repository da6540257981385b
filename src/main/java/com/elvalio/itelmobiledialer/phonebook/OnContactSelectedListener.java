package com.elvalio.itelmobiledialer.phonebook;

import android.os.Bundle;

// Listener used by contact list fragment to notify containing activity of
// contact selection
public interface OnContactSelectedListener
{
	/**
	 * The bundle carries the clicked contact's "name" (String) and "_id" (long).
	 */
	public void onContactSelected(Bundle arguments);
}
