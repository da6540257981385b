package com.elvalio.itelmobiledialer.phonebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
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
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ListScrollListener;
import com.elvalio.mobiledialer.inaani_pro.R;

import java.io.InputStream;
import java.util.HashMap;

public class ShowFavoriteFragment extends Fragment implements LoaderManager.LoaderCallbacks {
	private static Context appContext;

	static class FavoriteViewHolder {
		TextView nameText;
		ImageView photo;
		ImageView callIcon;
	}

	private ViewGroup rootView = null;
	private FavoriteAdapter adapter = null;
	private ListView listView = null;
	private Bundle savedState = null;
	private ListScrollListener scrollListener;
	private OnContactClickedListener contactClickListener;

	private OnContactSelectedListener selectionListener;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			selectionListener = (OnContactSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnContactSelectedListener");
		}
	}

	public void clearSelection() {
		listView.setItemChecked(listView.getCheckedItemPosition(), false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		savedState = savedInstanceState;
		Log.d("ShowFavoriteFragment", "In method onCreate");
		LoaderManager.getInstance(this).initLoader(0, null, this);
	}

	public void onCursorLoaded(Cursor data) {
		adapter.swapCursor(data);

		if (getActivity().getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment) != null) {
			if (data.isBeforeFirst()) {
				if (listView.getCheckedItemPosition() == ListView.INVALID_POSITION /* not touched */) {
					if (savedState != null) {
						listView.setItemChecked(savedState.getInt("selectedItem"), true);
					}
				}

				Log.d("Jdoe", "Favourite fragment " + listView.getCheckedItemPosition());
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		appContext = inflater.getContext().getApplicationContext();
		rootView = (ViewGroup) inflater.inflate(R.layout.phonebook_show_favorite_inaani, container, false);
		listView = (ListView) rootView.findViewById(R.id.favorite);
		adapter = new FavoriteAdapter(null);
		scrollListener = new ListScrollListener(adapter);
		listView.setOnScrollListener(scrollListener);
		listView.setAdapter(adapter);
		return rootView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {}

	@Override
	public void onPause() {
		super.onPause();
		Log.d("ShowFavoriteFragment", "In method onPause");
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		onCursorLoaded((Cursor) data);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d("ShowFavoriteFragment", "In method onResume");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (getActivity().getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment) != null) {
			outState.putInt("selectedItem", listView.getCheckedItemPosition());
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if (getActivity().getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment) != null) {
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}
		try {
			contactClickListener = (OnContactClickedListener) getParentFragment();
		} catch (ClassCastException e) {
			throw new ClassCastException(getParentFragment().toString() + " must implement OnContactClickedListener");
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CursorLoaderBase(getActivity()) {
			@Override
			public Object loadInBackground() {
				Cursor cursor = null;

				try {
					cursor = getContext().getContentResolver().query(
						ContactsContract.Contacts.CONTENT_URI,
						new String[] {
							ContactsContract.Contacts.LOOKUP_KEY,
							ContactsContract.Contacts.DISPLAY_NAME,
							ContactsContract.Contacts._ID
						},
						ContactsContract.Contacts.STARRED + "=?",
						new String[] { "1" },
						null);
				}

				catch (SQLException e) {
					e.printStackTrace();
				}

				if (cursor != null) {
					// touch the cursor so its window is filled in the background
					cursor.getCount();
					// starring and un-starring change the contacts
					watchCursor(cursor, ContactsContract.Contacts.CONTENT_URI);
				}

				return cursor;
			}
		};
	}

	@Override
	public void onLoaderReset(Loader loader) {
		adapter.swapCursor(null);
	}

	private class FavoriteAdapter extends CursorAdapter {
		private HashMap<String, Bitmap> bitmapCache = null;

		public FavoriteAdapter(Cursor c) {
			super(ShowFavoriteFragment.this.getActivity(), null, true);

			bitmapCache = new HashMap<String, Bitmap>();
		}

		@Override
		public void bindView(View view, Context context, final Cursor cursor) {
			FavoriteViewHolder holder = (FavoriteViewHolder) view.getTag();

			final String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			String lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
			final long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));

			holder.nameText.setText(displayName);

			if (SIPProvider.registered && DialerDatabase.getInstance(appContext).subscriberLookupKeyExists(lookupKey)) {
				holder.callIcon.setImageResource(R.drawable.ic_phonebook_inaani);
			}

			else {
				holder.callIcon.setImageResource(R.drawable.ic_phonebook_transparent);
			}

			// Compute contact photo

			Bitmap contactPhoto;

			if (!bitmapCache.containsKey(lookupKey)) {
				Context activityContext = ShowFavoriteFragment.this.getActivity();
				Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
				InputStream inputStream = null;

				try {
					inputStream = ContactsContract.Contacts.openContactPhotoInputStream(activityContext.getContentResolver(), contactUri);
				}

				catch (Exception e) {}
				contactPhoto = null;
				if (inputStream != null) {
					contactPhoto = BitmapFactory.decodeStream(inputStream);
				}

				bitmapCache.put(lookupKey, contactPhoto);
			}

			else {
				contactPhoto = bitmapCache.get(lookupKey);
			}

			if (scrollListener.getScrollState() != AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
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

			final int position = cursor.getPosition();

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					bundle.putString("name", displayName);
					bundle.putLong("_id", contactId);
					listView.setItemChecked(position, true);
					selectionListener.onContactSelected(bundle);
					contactClickListener.onContactClicked(2);
				}
			});
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = ShowFavoriteFragment.this.getLayoutInflater().inflate(R.layout.phonebook_contact_row, null);

			// Set view background, header and list status indicator

			view.setBackgroundResource(R.drawable.phonebook_list_background_activated);
			view.findViewById(R.id.header).setVisibility(View.GONE);
			FavoriteViewHolder holder = new FavoriteViewHolder();
			holder.nameText = (TextView) view.findViewById(R.id.tvName);
			holder.callIcon = (ImageView) view.findViewById(R.id.callfree);
			holder.photo = (ImageView) view.findViewById(R.id.contact_image);
			view.setTag(holder);

			return view;
		}
	}
}
