/*
 * Reacts to a tap on one contact row. It puts the row's name and contact id into a Bundle under
 * "name" and "_id", and marks that row checked in the owning fragment's list. It then passes the
 * Bundle to the fragment's selection listener and the value 1 to its click listener.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

class ContactRowClickListener implements View.OnClickListener
{
	private final ContactsFragment.ContactListAdapter adapter;
	private final long contactId;
	private final String name;
	private final int position;

	public ContactRowClickListener(ContactsFragment.ContactListAdapter parent, String name, long id, int position)
	{
		adapter = parent;
		this.name = name;
		contactId = id;
		this.position = position;
	}

	@Override
	public void onClick(View view)
	{
		Bundle arguments = new Bundle();
		arguments.putString("name", name);
		arguments.putLong("_id", contactId);

		// The check is set before the listeners run, so a details pane opened by them sees this
		// row as the selected one.
		adapter.fragment.contactList.setItemChecked(position, true);

		adapter.fragment.contactSelectedListener.onContactSelected(arguments);
		adapter.fragment.contactClickedListener.onContactClicked(1);
		Log.d("Jdoe", "Selected row position " + adapter.fragment.contactList.getCheckedItemPosition());
	}
}
