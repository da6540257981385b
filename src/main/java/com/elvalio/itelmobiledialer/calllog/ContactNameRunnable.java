/*
 * Fills one row's name and number views from a contact lookup keyed by phone number, cached in the
 * adapter's nameCache.
 */
package com.elvalio.itelmobiledialer.calllog;

import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.mobiledialer.inaani_pro.R;

class ContactNameRunnable implements Runnable {

	final AllCallsFragment.CallLogAdapter adapter;
	final String number;
	final AllCallsFragment.CallLogViewHolder holder;
	ContactNameRunnable(AllCallsFragment.CallLogAdapter adapter, String number, AllCallsFragment.CallLogViewHolder holder) {
		this.adapter = adapter;
		this.number = number;
		this.holder = holder;
	}

	@Override
	public void run() {
		String name;
		// Uses containsKey, not a null check, so a number with no contact is looked up once and
		// its null result is reused.
		if (!this.adapter.nameCache.containsKey(number)) {
			name = ContactUtils.getContactName(this.adapter.fragment.getActivity(), number);
			this.adapter.nameCache.put(number, name);
		} else {
			name = this.adapter.nameCache.get(number);
		}

		// Without a name, the number moves to the name line and the number line shows the unknown
		// label.
		if (name == null || name.equals("")) {
			this.holder.nameText.setText(number);
			this.holder.numberText.setText(this.adapter.fragment.getString(R.string.unknown));
		} else {
			this.holder.nameText.setText(name);
			this.holder.numberText.setText(number);
		}
	}
}
