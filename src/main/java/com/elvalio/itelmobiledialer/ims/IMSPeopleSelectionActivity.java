package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.database.DialerDatabase;

import com.elvalio.itelmobiledialer.asyncloading.ImageCache;
import com.elvalio.itelmobiledialer.asyncloading.ImageLoader;
import com.elvalio.itelmobiledialer.customview.CursorLoaderBase;
import com.elvalio.itelmobiledialer.util.SmileyParser;
import com.elvalio.mobiledialer.inaani_pro.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;

/**
 * Picks IM subscribers for a new chat or group, or the group members to remove, and returns their
 * numbers as "selectednumbers" with the "groupname" typed in.
 */
public class IMSPeopleSelectionActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

	/**
	 * Numbers whose profile picture changed (ProfilePicHelper). The next bind of such a number
	 * reads its picture again and takes it out of the set.
	 */
	private static HashSet<String> updatedNumbers = new HashSet<String>();

	private boolean showOnlyGroupMembers;
	/**
	 * Without showonlygroupmembers these numbers are left out of the list (already in the chat);
	 * with it, only they are listed.
	 */
	private String[] existingNumbers;
	private EditText groupNameText;
	private PeopleAdapter adapter;
	private ImageLoader imageLoader;
	// kept in the order of ticking
	private LinkedHashSet<String> selectedNumbers = new LinkedHashSet<String>();

	static class ViewHolder {
		TextView nameView;
		TextView statusView;
		ImageView presenceIcon;
		ImageView photo;
		CheckBox checkBox;
	}

	public static void updateImage(String number) {
		updatedNumbers.add(number);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ims_people_selection);

		showOnlyGroupMembers = getIntent().getBooleanExtra("showonlygroupmembers", false);
		existingNumbers = getIntent().getStringArrayExtra("existingnumbers");
		if (existingNumbers == null) {
			existingNumbers = new String[0];
		}

		groupNameText = (EditText) findViewById(R.id.editTextGroupName);
		if (getIntent().getBooleanExtra("showgroupname", false)) {
			groupNameText.setVisibility(View.VISIBLE);
		}

		findViewById(R.id.buttonOK).setOnClickListener(this);
		findViewById(R.id.buttonCancel).setOnClickListener(this);

		imageLoader = new ImageLoader(this, 96);
		imageLoader.setLoadingImage(BitmapFactory.decodeResource(getResources(), R.drawable.pic_phonebook_no_image));
		imageLoader.addImageCache(getSupportFragmentManager(), new ImageCache.CacheParams(this, "propicthumbs"));

		ListView listView = (ListView) findViewById(R.id.listViewContacts);
		adapter = new PeopleAdapter();
		listView.setAdapter(adapter);

		LoaderManager.getInstance(this).initLoader(0, null, this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		imageLoader.closeCache();
	}

	/**
	 * OK returns the ticked numbers; with none ticked it counts as a cancel.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.buttonOK:
			Intent data = new Intent();
			data.putStringArrayListExtra("selectednumbers", new ArrayList<String>(selectedNumbers));
			data.putExtra("groupname", groupNameText.getText().toString());
			setResult(selectedNumbers.isEmpty() ? RESULT_CANCELED : RESULT_OK, data);
			finish();
			break;

		case R.id.buttonCancel:
			setResult(RESULT_CANCELED);
			finish();
			break;
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CursorLoaderBase(this) {
			@Override
			public Object loadInBackground() {
				Cursor cursor = null;

				try {
					if (showOnlyGroupMembers) {
						cursor = DialerDatabase.getInstance(getContext()).getSubscribersWithExtras(existingNumbers);
					}
					else {
						cursor = DialerDatabase.getInstance(getContext()).getSubscribersNotIn(existingNumbers);
					}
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
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		adapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}

	private class PeopleAdapter extends CursorAdapter {
		public PeopleAdapter() {
			super(IMSPeopleSelectionActivity.this, null, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ViewHolder holder = (ViewHolder) view.getTag();

			final String number = cursor.getString(cursor.getColumnIndex("number"));
			String name = cursor.getString(cursor.getColumnIndex("name"));
			int state = cursor.getInt(cursor.getColumnIndex("presencestate"));
			String note = cursor.getString(cursor.getColumnIndex("presencenote"));

			if (name == null || name.equals("")) {
				holder.nameView.setText(number);
			}
			else {
				holder.nameView.setText(name);
			}

			holder.statusView.setText(SmileyParser.addSmileys(context, note));

			if (state == 1 /* online */) {
				holder.presenceIcon.setImageResource(android.R.drawable.presence_online);
			}
			else if (state == 3 /* away */) {
				holder.presenceIcon.setImageResource(android.R.drawable.presence_away);
			}
			else if (state == 2 /* busy */) {
				holder.presenceIcon.setImageResource(android.R.drawable.presence_busy);
			}
			else /* offline */ {
				holder.presenceIcon.setImageResource(android.R.drawable.presence_offline);
			}

			imageLoader.loadImage(number, holder.photo, updatedNumbers.remove(number));

			// Rows are recycled, so the tick comes from the selection, not from the view.
			holder.checkBox.setChecked(selectedNumbers.contains(number));
			final CheckBox checkBox = holder.checkBox;
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (selectedNumbers.remove(number)) {
						checkBox.setChecked(false);
					}
					else {
						selectedNumbers.add(number);
						checkBox.setChecked(true);
					}
				}
			});
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = LayoutInflater.from(IMSPeopleSelectionActivity.this).inflate(R.layout.ims_people_selection_row, parent, false);
			ViewHolder holder = new ViewHolder();
			holder.nameView = (TextView) view.findViewById(R.id.name);
			holder.statusView = (TextView) view.findViewById(R.id.status);
			holder.presenceIcon = (ImageView) view.findViewById(R.id.state);
			holder.photo = (ImageView) view.findViewById(R.id.contact_image);
			holder.checkBox = (CheckBox) view.findViewById(R.id.item_select);
			view.setTag(holder);

			return view;
		}
	}
}
