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

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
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

public class ImsFriendsFragment extends Fragment implements LoaderManager.LoaderCallbacks {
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
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		contactsDatabase = DialerDatabase.getInstance(getActivity());
		adapter = new ContactAdapter(null);
		scrollListener = new ListScrollListener(adapter);
		listView.setOnScrollListener(scrollListener);
		listView.setAdapter(adapter);
	}

	public void onCursorLoaded(Cursor data) {
		adapter.swapCursor(data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		savedState = savedInstanceState;
		LoaderManager.getInstance(this).initLoader(0, null, this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = (ViewGroup) inflater.inflate(R.layout.ims_friends_layout, null);
		listView = (ListView) rootView.findViewById(R.id.friend_list);

		return rootView;
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		onCursorLoaded((Cursor) data);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CursorLoaderBase(getActivity()) {
			@Override
			public Object loadInBackground() {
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
					watchCursor(cursor, DialerDatabase.subscriberUri);
				}

				return cursor;
			}
		};
	}

	@Override
	public void onLoaderReset(Loader loader) {
		adapter.swapCursor(null);
	}

	private class ContactAdapter extends CursorAdapter {
		public ContactAdapter(Cursor c) {
			super(ImsFriendsFragment.this.getActivity(), null, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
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
					File file = ProfilePicHelper.getProfilePicFile(ImsFriendsFragment.this.getActivity(), number);
					if ((file != null) && (file.exists())) {
						// the view's own size: a row not laid out yet has no measured size
						contactPhoto = ProfilePicHelper.decodeSampledBitmap(file.getAbsolutePath(), holder.photo.getLayoutParams().width, holder.photo.getLayoutParams().height);
					}
				}

				else {
					contactPhoto = ContactUtils.getContactPhoto(ImsFriendsFragment.this.getActivity(), contactId);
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

			int notifNumber = DialerDatabase.getInstance(ImsFriendsFragment.this.getActivity()).getUnreadMessageCount(number);

			if (notifNumber > 0) {
				holder.notificationText.setVisibility(View.VISIBLE);
				holder.notificationText.setText(notifNumber + "");
			}

			else {
				holder.notificationText.setVisibility(View.GONE);
			}

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ImsFriendsFragment.this.getActivity(), SendMessageActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

					intent.putExtra("number", number);
					ImsFriendsFragment.this.startActivity(intent);
					DialerDatabase.getInstance(ImsFriendsFragment.this.getActivity()).markMessagesNotified(number);
					((RootActivity) ((PhoneBookContainerActivity) ImsFriendsFragment.this.getActivity()).getParent()).updateTabBadge();
				}
			});
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = ImsFriendsFragment.this.getLayoutInflater().inflate(R.layout.ims_contact_row, null);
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
