package com.elvalio.itelmobiledialer.phonebook;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.content.Loader;

import app.database.DialerDatabase;
import com.elvalio.itelmobiledialer.customview.CursorLoaderBase;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.ims.ProfilePicHelper;
import com.elvalio.itelmobiledialer.ims.SendMessageActivity;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.itelmobiledialer.util.ListScrollListener;
import com.elvalio.itelmobiledialer.util.SmileyParser;
import com.elvalio.mobiledialer.inaani_pro.R;

import java.io.File;

public class ImsFriendsFragment extends Fragment implements c.j.a.a.a_2 {
	static class ContactViewHolder {
		TextView nameText;
		ImageView stateIcon;
		TextView statusText;
		TextView notificationText;
		ImageView photo;
	}

	private ViewGroup rootView = null;

	private ContactAdapter adapter = null;
	private ListView listView = null;
	private DialerDatabase contactsDatabase;
	private Bundle savedState = null;
	private ListScrollListener scrollListener;

	@Override
	public void H(Bundle savedInstanceState) {
		super.H(savedInstanceState);

		contactsDatabase = DialerDatabase.getInstance(g());
		adapter = new ContactAdapter(null);
		scrollListener = new ListScrollListener(adapter);
		listView.setOnScrollListener(scrollListener);
		listView.setAdapter(adapter);
	}

	public void onCursorLoaded(Cursor data) {
		adapter.h(data);
	}

	@Override
	public void N(Bundle savedInstanceState) {
		super.N(savedInstanceState);
		savedState = savedInstanceState;
		c.j.a.a.b(this).c(0, null, this);
	}

	@Override
	public View Q(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = (ViewGroup) inflater.inflate(R.layout.ims_friends_layout, null);
		listView = (ListView) rootView.findViewById(R.id.friend_list);

		return rootView;
	}

	@Override
	public void c(Loader loader, Object data) {
		onCursorLoaded((Cursor) data);
	}

	@Override
	public Loader<Cursor> f(int id, Bundle args) {
		return new CursorLoaderBase(g()) {
			@Override
			public Object y() {
				Cursor cursor = null;

				try {
					cursor = contactsDatabase.getSubscribers();
				}

				catch (SQLException e) {
					e.printStackTrace();
				}

				if (cursor != null) {
					// touch the cursor so its window is filled in the background
					cursor.getCount();
					B(cursor, DialerDatabase.subscriberUri);
				}

				return cursor;
			}
		};
	}

	@Override
	public void i(Loader arg0) {
		adapter.h(null);
	}

	private class ContactAdapter extends c.g.a.a {
		public ContactAdapter(Cursor c) {
			super(ImsFriendsFragment.this.g(), null, false);
		}

		@Override
		public void d(View view, Context context, Cursor cursor) {
			ContactViewHolder holder = (ContactViewHolder) view.getTag();

			final int contactId = cursor.getInt(cursor.getColumnIndex("_id"));
			final String number = cursor.getString(cursor.getColumnIndex("number"));
			String name = cursor.getString(cursor.getColumnIndex("name"));
			int state = cursor.getInt(cursor.getColumnIndex("presencestate"));
			String statusText = cursor.getString(cursor.getColumnIndex("presencenote"));
			String imageHash = cursor.getString(cursor.getColumnIndex("subscriberimagehash"));

			if (name == null || name.equals("")) {
				holder.nameText.setText(number);
			}

			else {
				holder.nameText.setText(name);
			}

			holder.statusText.setText(SmileyParser.addSmileys(context, statusText));

			if (state == 1 /* online */) {
				holder.stateIcon.setBackgroundResource(android.R.drawable.presence_online);
			}

			else if (state == 3 /* away */) {
				holder.stateIcon.setBackgroundResource(android.R.drawable.presence_away);
			}

			else if (state == 2 /* busy */) {
				holder.stateIcon.setBackgroundResource(android.R.drawable.presence_busy);
			}

			else /* offline */{
				holder.stateIcon.setBackgroundResource(android.R.drawable.presence_offline);
			}

			// Compute contact photo

			if (scrollListener.getScrollState() != AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
				Bitmap contactPhoto = null;

				if (imageHash != null) {
					File file = ProfilePicHelper.getProfilePicFile(ImsFriendsFragment.this.g(), number);
					if ((file != null) && (file.exists())) {
						contactPhoto = ProfilePicHelper.decodeSampledBitmap(file.getAbsolutePath(), holder.photo.getWidth(), holder.photo.getHeight());
					}
				}

				else {
					contactPhoto = ContactUtils.getContactPhoto(ImsFriendsFragment.this.g(), contactId);
				}

				if (contactPhoto == null) {
					holder.photo.setImageResource(R.drawable.pic_phonebook_no_image);
				}

				else {
					holder.photo.setImageBitmap(contactPhoto);
				}
			}

			else {
				holder.photo.setImageResource(R.drawable.pic_phonebook_no_image);
			}

			int notifNumber = DialerDatabase.getInstance(ImsFriendsFragment.this.g()).getUnreadMessageCount(number);
			String notifNumberString = notifNumber + "";

			if (notifNumber > 0) {
				holder.notificationText.setVisibility(View.VISIBLE);
				holder.notificationText.setText(notifNumberString);
			}

			else {
				holder.notificationText.setVisibility(View.GONE);
			}

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent sendMessageActivity = new Intent(ImsFriendsFragment.this.g(), SendMessageActivity.class);
					sendMessageActivity.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

					sendMessageActivity.putExtra("number", number);
					ImsFriendsFragment.this.D0(sendMessageActivity);
					DialerDatabase.getInstance(ImsFriendsFragment.this.g()).markMessagesNotified(number);
					((RootActivity) ((PhoneBookContainerActivity) ImsFriendsFragment.this.g()).getParent()).updateTabBadge();
				}
			});
		}

		@Override
		public View g(Context context, Cursor cursor, ViewGroup parent) {
			if (savedState != null);
			View view = ImsFriendsFragment.this.s().inflate(R.layout.ims_contact_row, null);
			ContactViewHolder holder = new ContactViewHolder();
			holder.nameText = (TextView) view.findViewById(R.id.name);
			holder.stateIcon = (ImageView) view.findViewById(R.id.state);
			holder.statusText = (TextView) view.findViewById(R.id.status);
			holder.notificationText = (TextView) view.findViewById(R.id.notification);
			holder.photo = (ImageView) view.findViewById(R.id.contact_image);
			view.setTag(holder);

			return view;
		}
	}
}
