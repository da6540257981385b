/*
 * Shows the device's contacts that have a phone number, with a letter header at the start of each
 * section, a photo, and a badge for contacts found in the local subscriber table. Loader 0 queries
 * the Contacts provider, filtered by the search box, and its cursor feeds the adapter and the side
 * index. Loader 1 reads the subscriber table into presenceById, which bindView checks for the
 * badge. Dragging on the side index goes through indexGestureDetector to IndexScrollListener and
 * then updateIndexHeader, which scrolls the list to the section touched. onCreateView must run
 * before onActivityCreated, because that method reads rootView and appContext to build the adapter
 * and find the views.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.database.DialerDatabase;
import app.database.SubscriberEntry;

import com.elvalio.itelmobiledialer.customview.CursorLoaderBase;
import com.elvalio.itelmobiledialer.customview.CustomLinearLayout;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ListScrollListener;
import com.elvalio.mobiledialer.inaani_pro.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

// Fragment showing the contact list (in dual pane layout, beside the contact details fragment)
public class ContactsFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
	/**
	 * Static and public, so it is shared by every instance; each assignment in this class sets it
	 * to true.
	 */
	public static boolean dataReady = true;
	OnContactSelectedListener contactSelectedListener;
	OnContactClickedListener contactClickedListener;
	/**
	 * The application context, captured in onCreateView and used by the adapter constructor, the
	 * photo lookups and the gesture detectors.
	 */
	static Context appContext;
	/**
	 * Serves as the list's scroll listener; bindView reads the scroll state it reports to decide
	 * whether to load photos.
	 */
	private ListScrollListener scrollStateTracker;
	/**
	 * Static, so the last shown or hidden state is shared by all instances of this fragment within
	 * the process.
	 */
	private static boolean listVisible;

	/**
	 * Restarts loader 0 only when the search text actually changes, and onCreateLoader then builds
	 * its query from that text.
	 */
	private class SearchTextWatcher implements TextWatcher
	{
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			// The text is read from the field rather than from s, and empty text counts as null.
			// For example, clearing "an" gives null, which differs from "an", so the loader
			// restarts and lists every contact again.
			String newFilter = !TextUtils.isEmpty(searchText.getText().toString()) ? searchText.getText().toString()
					: null;

			// / Don't do anything if the filter is null or empty
			if (searchQuery == null && newFilter == null)
			{
				return;
			}

			// / Don't do anything if the filter has not changed
			if ((searchQuery != null) && (searchQuery.equals(newFilter)))
			{
				return;
			}

			// / Store the new filter string
			searchQuery = newFilter;

			// / Restart the Cursor Loader
			LoaderManager.getInstance(ContactsFragment.this).restartLoader(0, null, ContactsFragment.this);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int before, int count)
		{
		}

		@Override
		public void afterTextChanged(Editable s)
		{
		}
	}

	private Bundle savedState;

	/**
	 * Cached child views of one row, stored as the row's tag by newView so that bindView does not
	 * look them up again.
	 */
	static class ContactRowHolder
	{
		TextView nameLabel;
		TextView headerText;

		ImageView photoView;
		ImageView callFreeIcon;
		LinearLayout headLayout;
		LinearLayout contentLayout;

		boolean sectionStart;
	}

	/**
	 * Binds contact rows from the loader 0 cursor, which arrives through swapCursor; the
	 * constructor ignores its argument and starts with no cursor.
	 */
	class ContactListAdapter extends CursorAdapter
	{
		/**
		 * Lets ContactRowClickListener reach the fragment's list and listeners through the
		 * adapter.
		 */
		final ContactsFragment fragment = ContactsFragment.this;

		HashMap<Long, ContactRowHolder> viewholders = new HashMap<Long, ContactRowHolder>();

		public ContactListAdapter(Cursor c)
		{
			super(appContext, null, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			if (cursor == null)
			{
				return;
			}

			// The tag was set by newView, so every row view given here carries a ContactRowHolder.
			final ContactRowHolder viewholder = (ContactRowHolder) view.getTag();

			// Recomputed on every bind, because a recycled view may now show a row at a different
			// position.
			viewholder.sectionStart = isFirstInSection(cursor);

			String name = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));

			if (viewholder.sectionStart)
			{
				viewholder.headLayout.setVisibility(View.VISIBLE);

				// Names that start with a letter get that letter in upper case, such as "b" for
				// "bob" shown as "B"; any other first character shows "#".
				if (Character.isLetter(name.charAt(0)))
				{
					viewholder.headerText.setText(name.substring(0, 1).toUpperCase());
				}
				else
				{
					viewholder.headerText.setText("#");
				}
			}
			else
			{
				viewholder.headLayout.setVisibility(View.GONE);
			}

			viewholder.nameLabel.setText(name);

			// Used only as a null check: a contact with no PHOTO_ID gets the placeholder even if a
			// stream decodes.
			String uri = cursor.getString(cursor.getColumnIndex(Phone.PHOTO_ID));
			long id = cursor.getLong(cursor.getColumnIndex(Phone._ID));
			// Photos are skipped while the list is flinging
			if (scrollStateTracker.getScrollState() != AbsListView.OnScrollListener.SCROLL_STATE_FLING)
			{
				// The contact's _id from this cursor is appended to the Contacts URI to open its
				// photo; a missing photo leaves the decoded bitmap null, and the placeholder is
				// shown.
				InputStream is = ContactsContract.Contacts.openContactPhotoInputStream(appContext.getContentResolver(),
						ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id));
				Bitmap bm = BitmapFactory.decodeStream(is);

				if ((uri == null) || (bm == null))
				{
					viewholder.photoView.setImageResource(R.drawable.pic_phonebook_no_image);
				}
				else
				{
					viewholder.photoView.setImageBitmap(bm);
				}
			}
			else
			{
				// While the list is flinging, the row shows the placeholder without opening any
				// stream; the presence check below still sets the final badge either way.
				viewholder.photoView.setImageResource(R.drawable.pic_phonebook_no_image);
				viewholder.callFreeIcon.setImageResource(R.drawable.ic_phonebook_transparent);
			}
			// A badge shows only when this contact id is a key in presenceById and
			// SIPProvider.subscriberIconEnabled is true; any other case gets the transparent icon.
			SubscriberEntry presence = getPresence(id);
			if (presence != null && SIPProvider.subscriberIconEnabled)
			{
				viewholder.callFreeIcon.setImageResource(R.drawable.ic_phonebook_inaani);
			}
			else
			{
				viewholder.callFreeIcon.setImageResource(R.drawable.ic_phonebook_transparent);
			}

			int position = cursor.getPosition();
			// A new listener is made on each bind, so a recycled view carries the name, id and
			// position of the row it now shows.
			viewholder.contentLayout.setOnClickListener(new ContactRowClickListener(this, name, id, position));

			// Records where the row was touched in the static touchX and touchY; returning false
			// lets the click still reach the content layout.
			view.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View view, MotionEvent event) {

					touchX = event.getX();
					touchY = event.getY();
					return false;
				}
			});
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			View view = getLayoutInflater().inflate(R.layout.phonebook_contact_row_inaani, null);
			view.setBackgroundResource(R.drawable.phonebook_list_background_activated);
			ContactRowHolder viewholder = new ContactRowHolder();
			viewholder.nameLabel = (TextView) view.findViewById(R.id.tvName);
			viewholder.callFreeIcon = (ImageView) view.findViewById(R.id.callfree);
			viewholder.photoView = (ImageView) view.findViewById(R.id.contact_image);
			viewholder.headerText = (TextView) view.findViewById(R.id.header);
			viewholder.contentLayout = (LinearLayout) view.findViewById(R.id.content);
			viewholder.headLayout = (LinearLayout) view.findViewById(R.id.head);
			// Only a first value: bindView sets this again before anything reads it.
			viewholder.sectionStart = isFirstInSection(cursor);
			view.setTag(viewholder);
			return view;
		}

		/**
		 * Compares the first letter of this row with that of the row before, then moves the cursor
		 * back to where it was, so the caller's later reads use the right row. Example: "Bob"
		 * after "Alex" starts a section, "anna" after "Alex" does not, and "#1" after "Zed" does
		 * not, because a name that starts with something other than a letter never opens a new
		 * section unless it is the first row.
		 */
		public boolean isFirstInSection(Cursor cursor)
		{
			int position = cursor.getPosition();
			String previous = "";
			String current = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));

			// At position 0 the move to -1 fails, so previous stays empty and the first row always
			// starts a section; the query leaves out empty names, so only this case gives an empty
			// previous.
			if (cursor.moveToPosition(position - 1))
			{
				previous = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
			}

			cursor.moveToPosition(position); // reset the cursor to current
													// position

			return previous.equalsIgnoreCase("")
					|| (Character.isLetter(current.toUpperCase(Locale.ENGLISH).charAt(0)) && !current
					.toUpperCase(Locale.ENGLISH).substring(0, 1)
					.equalsIgnoreCase(previous.toUpperCase(Locale.ENGLISH).substring(0, 1)));
		}

		@Override
		public boolean areAllItemsEnabled()
		{
			// Tells the list that some rows may be disabled.
			return false;
		}
	};

	/**
	 * Moves touchX and touchY along by each scroll step, so they follow the finger from the point
	 * a row touch recorded.
	 */
	class ContactScrollListener extends GestureDetector.SimpleOnGestureListener
	{

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{

			touchX -= distanceX;
			touchY -= distanceY;

			return super.onScroll(e1, e2, distanceX, distanceY);
		}

		@Override
		public boolean onDown(MotionEvent e)
		{
			return true;
		}
	}

	/**
	 * Receives the side index gestures that SideIndexTouchListener feeds to indexGestureDetector.
	 */
	class IndexScrollListener extends GestureDetector.SimpleOnGestureListener
	{

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{

			// The touch listener has put this event's position there already; e2 is that position,
			// so the movement is not added a second time.
			indexScrollX = e2.getX();
			indexScrollY = e2.getY();
			if (indexScrollX >= 0 && indexScrollY >= 0)
			{
				updateIndexHeader();
			}
			// Lifting the finger hides the letter popup that updateIndexHeader showed.
			if ((e1.getAction() == MotionEvent.ACTION_UP) || (e2.getAction() == MotionEvent.ACTION_UP))
			{
				indexPopupText.setVisibility(View.INVISIBLE);
			}

			return super.onScroll(e1, e2, distanceX, distanceY);
		}

		@Override
		public boolean onDown(MotionEvent e)
		{
			return true;
		}
	}

	private ArrayList<Object[]> sectionIndex = null;

	/**
	 * Maps the finger's Y on the side index to one section entry. It shows that entry's label in
	 * the popup and scrolls the list to the entry's start row. Each entry is read as a label in
	 * slot 0 and a row number in slot 1.
	 */
	public void updateIndexHeader()
	{

		if (sectionIndex != null && sectionIndex.size() > 0)
		{

			// / Find the index header item we've scrolled to
			double sectionHeight = sideIndex.getHeight();
			// Every section gets an equal share of the index's height; for example, 520 px over 26
			// entries gives 20 px each.
			sectionHeight = sectionHeight / sectionIndex.size();

			// With 20 px sections, Y = 95 gives 4, the fifth entry; values past either end are
			// clamped to the first or last entry.
			int itemPosition = (int) (indexScrollY / sectionHeight);
			if (itemPosition >= sectionIndex.size())
			{
				itemPosition = sectionIndex.size() - 1;
				Log.d("itemPosition converted", "" + itemPosition);
			}
			if (itemPosition < 0)
			{
				itemPosition = 0;
				Log.d("itemPosition converted", "" + itemPosition);
			}
			Log.d("Index Item Position", "" + itemPosition);

			Object[] item = sectionIndex.get(itemPosition);
			final String index = (String) item[0];

			indexPopupText.setVisibility(View.VISIBLE);
			// Posted to the UI thread's queue, so the label changes after the current touch event
			// is handled.
			uiHandler.post(new Runnable()
			{

				@Override
				public void run()
				{
					indexPopupText.setText(index);

				}
			});

			int rowNo = Integer.parseInt(item[1].toString()); // row number of the section start
			// A negative start row is raised to 0 so that setSelection is given a valid position.
			if (rowNo < 0)
			{
				rowNo = 0;
			}

			this.getListView().setSelection(rowNo);
		}
	}

	/**
	 * Hands every touch to indexGestureDetector and returns false, so the view's own handling
	 * still runs.
	 */
	private class SideIndexTouchListener implements View.OnTouchListener
	{

		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			indexGestureDetector.onTouchEvent(event);
			return false;
		}

	}

	/**
	 * Returning true lets every draw go ahead.
	 */
	private class SideIndexPreDrawListener implements ViewTreeObserver.OnPreDrawListener
	{

		@Override
		public boolean onPreDraw()
		{
			return true;
		}

	}

	/**
	 * Static, so all instances share one last row touch point, which ContactScrollListener shifts
	 * during a scroll.
	 */
	private static float touchX = 0, touchY = 0;
	private View rootView = null;
	ListView contactList = null;
	TextView indexPopupText = null;
	CustomLinearLayout sideIndex = null;
	private RelativeLayout mainWindow = null;
	private ViewTreeObserver treeObserver = null;

	EditText searchText = null;
	private ImageButton addContactButton = null;

	/**
	 * Static; IndexScrollListener sets these from the latest event, and updateIndexHeader reads
	 * only the Y value.
	 */
	static float indexScrollX = 0, indexScrollY = 0;
	GestureDetector indexGestureDetector;

	View overlayView = null;

	ContactListAdapter adapter;

	private String[] projection;
	String searchQuery;

	private Handler uiHandler = null;

	/**
	 * Cleared by the first finished contact load in two-pane mode; it is saved and restored under
	 * "fisrtLoad".
	 */
	private boolean firstLoad = true;

	/**
	 * Needs searchText and the activity, so it can only run after onActivityCreated has found the
	 * views.
	 */
	private void hideKeyboard()
	{
		InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
	}

	/**
	 * Creates the adapter and handler and looks up the views in rootView, so the loader callbacks
	 * and listeners that use these fields depend on this step.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		savedState = savedInstanceState;

		adapter = new ContactListAdapter(null);
		setListAdapter(adapter);
		dataReady = true;

		uiHandler = new Handler();

		/* Phone layout */
		mainWindow = (RelativeLayout) rootView.findViewById(R.id.main_window);

		searchText = (EditText) rootView.findViewById(R.id.searchText);
		searchText.addTextChangedListener(new SearchTextWatcher());

		addContactButton = (ImageButton) rootView.findViewById(R.id.add_contact);
		// Focus goes to the button, so the search field does not take it when the fragment opens.
		addContactButton.requestFocus();

		addContactButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Creates a new Intent to insert a contact
				Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
				// Sets the MIME type to match the Contacts Provider
				intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);

				// Opens the system's new-contact screen; onActivityResult does nothing with the
				// result, and the contacts loader is left to pick up changes itself.
				startActivityForResult(intent, 1);

			}
		});

		indexPopupText = (TextView) rootView.findViewById(R.id.scroll_text);
		indexPopupText.setVisibility(View.INVISIBLE);

		treeObserver = mainWindow.getViewTreeObserver();
		treeObserver.addOnPreDrawListener(new com.elvalio.itelmobiledialer.phonebook.SideIndexPreDrawListener(this));

		contactList = (ListView) rootView.findViewById(android.R.id.list);

		scrollStateTracker = new ListScrollListener(adapter);
		contactList.setOnScrollListener(scrollStateTracker);

		sideIndex = (CustomLinearLayout) rootView.findViewById(R.id.side_index);
		// Side index drags go through this detector to IndexScrollListener.
		indexGestureDetector = new GestureDetector(appContext, new IndexScrollListener());
		sideIndex.setOnTouchListener(new com.elvalio.itelmobiledialer.phonebook.SideIndexTouchListener(this));

		new GestureDetector(appContext, new ContactScrollListener());

	}

	/**
	 * The host activity must implement OnContactSelectedListener; if it does not, a
	 * ClassCastException naming the activity stops the attach.
	 */
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		try
		{
			contactSelectedListener = (OnContactSelectedListener) activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement OnContactSelectedListener");
		}
	}

	/**
	 * Pager visibility changes go through switchListVisibility with a fade.
	 */
	@Override
	public void setMenuVisibility(final boolean visible)
	{
		switchListVisibility(visible, true);
	}

	public void switchListVisibility(final boolean visible, boolean animate)
	{
		// A repeat call with the same state returns here, so the fades only run on a real change.
		// Nothing assigns overlayView (the pager calls this before the views exist), so without it
		// the list is left as it is.
		if (listVisible == visible || overlayView == null)
		{
			return;
		}
		listVisible = visible;

		// Showing the list fades the overlay out and the list in; hiding does the reverse.
		if (visible)
		{
			if (animate)
			{
				overlayView.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
				contactList.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
			}
			// The final visibility is set whether or not it was animated, so the end state is the
			// same either way.
			overlayView.setVisibility(View.GONE);
			contactList.setVisibility(View.VISIBLE);
		}
		else
		{
			if (animate)
			{
				overlayView.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
				contactList.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
			}
			overlayView.setVisibility(View.VISIBLE);
			contactList.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Event raised when the fragment has been created, though before any views
	 * have been created in it. Stores the value of savedInstance
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		savedState = savedInstanceState;

		if (savedInstanceState != null)
		{
			// Reads the same key that onSaveInstanceState writes.
			firstLoad = savedInstanceState.getBoolean("fisrtLoad");
		}
		LoaderManager.getInstance(this).initLoader(0, null, this);
		// The map is created before loader 1 starts, because onLoadFinished and getPresence use it
		// without a null check.
		presenceById = new HashMap<Long, SubscriberEntry>();
		LoaderManager.getInstance(this).initLoader(1, null, this);
	}

	/**
	 * The same visibility switch, without animation.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		switchListVisibility(isVisibleToUser, false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		// Stored in a static field, so the adapter and gesture detectors built later in
		// onActivityCreated can use it.
		appContext = inflater.getContext().getApplicationContext();
		rootView = inflater.inflate(R.layout.phonebook_contacts_inaani, container, false);
		return rootView;
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Leaves no letter popup or keyboard behind when the fragment is paused.
		indexPopupText.setVisibility(View.INVISIBLE);
		hideKeyboard();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}

	/**
	 * Loader 0 results replace the adapter's cursor and rebuild the side index; any other loader
	 * id is the subscriber table.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor newCursor)
	{
		if (loader.getId() == 0)
		{
			adapter.swapCursor(newCursor);

			// Only in two-pane mode, with the details fragment present, and only for a cursor not
			// yet moved: the row checked before a save is restored, if no row is checked now.
			if (getActivity().getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment) != null
					&& newCursor.isBeforeFirst())
			{
				if (firstLoad)
				{
					firstLoad = false;
				}

				// / Restore the item that was checked before the state was saved
				if (contactList.getCheckedItemPosition() == ListView.INVALID_POSITION)
				{
					if (savedState != null)
					{
						contactList.setItemChecked(savedState.getInt("selectedItem"), true);
					}
				}
			}

			dataReady = true;
			if (newCursor != null)
			{
				// The index is rebuilt from each new cursor, so a search narrows the side index to
				// the names shown.
				sectionIndex = sideIndex.buildIndexFromCursor(newCursor, Phone.DISPLAY_NAME);
				sideIndex.populateSideIndex(sectionIndex);
				indexPopupText.setVisibility(View.GONE);
			}
		}
		else
		{
			// Each load holds the whole subscriber table, so the entries start again from it.
			presenceById.clear();
			if (newCursor != null && newCursor.moveToFirst())
			{
				do
				{
					SubscriberEntry entry = new SubscriberEntry();
					entry.id = newCursor.getInt(newCursor.getColumnIndex("_id"));
					entry.number = newCursor.getString(newCursor.getColumnIndex("number"));

					synchronized (presenceById)
					{
						presenceById.put((long) entry.id, entry);
					}
				}
				while (newCursor.moveToNext());
			}
			// the rows bound before the subscribers came show their badge now
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Releases the data for the loader being reset: the adapter drops its cursor, or the
	 * subscriber map is emptied.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		int loaderId = loader.getId();

		if (loaderId == 0)
		{
			// / Clear the Cursor we were using with another call to the swap
			// method, passing null as the new Cursor
			adapter.swapCursor(null);
		}
		else
		{
			presenceById.clear();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		dataReady = true;
		mainWindow.requestFocus();
		indexPopupText.setVisibility(View.INVISIBLE);
		hideKeyboard();
	}

	/**
	 * Saves currently selected contact item to the bundle
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Written whether or not the details pane is present; "selectedItem" is stored only in
		// two-pane mode, the only case onLoadFinished reads it.
		outState.putBoolean("fisrtLoad", firstLoad);

		if (getActivity().getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment) != null)
		{
			outState.putInt("selectedItem", contactList.getCheckedItemPosition());
		}
	}

	/**
	 * Sets single choice mode on the list when the details pane is present and
	 * binds the contact click listener from the host.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		// Set the list item selection mode
		if (getActivity().getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment) != null)
		{
			// Single choice lets setItemChecked show one selected row while the details pane is
			// shown beside the list.
			contactList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}

		try
		{
			// The host must implement OnContactClickedListener, or the start fails with a
			// ClassCastException naming it.
			contactClickedListener = (OnContactClickedListener) this.getHost();
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(getHost().toString() + " must implement OnContactClickedListener");
		}
	}

	/**
	 * Id 0 builds the contacts query; any other id builds the subscriber loader.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{

		if (id == 0)
		{

			projection = new String[] { Phone._ID, Phone.DISPLAY_NAME, Phone.LOOKUP_KEY,
					Phone.PHOTO_ID};

			// onCreate starts this loader before onActivityCreated finds searchText, so the first
			// query uses searchQuery as it stands, which is null on a new fragment and lists all
			// contacts.
			if (searchText != null)
			{
				searchQuery = searchText.getText().toString();
			}
			Uri contacturi = null;
			// Typed text is encoded into the provider's filter URI; for example, "ann" queries
			// CONTENT_FILTER_URI with "ann" appended.
			if (searchQuery != null && !searchQuery.equals(""))
			{
				contacturi = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI,
						Uri.encode(searchQuery));
			}
			else
			{
				contacturi = ContactsContract.Contacts.CONTENT_URI;
			}

			// Keeps only contacts whose display name is neither null nor empty and that have a
			// phone number.
			String selection= "((" + ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
					+ " NOTNULL) AND ("
					+ ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER
					+ "=1) AND (" + ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
					+ " != '' ))";
			// The rows are sorted by name in the device's locale, which the section headers and
			// side index depend on.
			String sortOrder = Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC";

			return new CursorLoader(getActivity(), contacturi, projection, selection, null, sortOrder);
		}
		else
		{
			// Reads the subscriber table through DialerDatabase; an SQLException is printed and
			// yields a null cursor, which onLoadFinished handles by leaving the map empty.
			return new CursorLoaderBase(getActivity()) {
				@Override
				public Cursor loadInBackground()
				{
					// Runs on a background thread; loads the subscribers from the local database.
					Cursor cursor = null;
					try
					{
						cursor = DialerDatabase.getInstance(ContactsFragment.this.getActivity()).getSubscribers();
					}
					catch (SQLException e)
					{
						e.printStackTrace();
					}

					if (cursor != null)
					{
						// Ensure the cursor window is filled.
						cursor.getCount();
						// ...and register for a change callback
						watchCursor(cursor, DialerDatabase.subscriberUri);
					}

					return cursor;
				}

			};
		}
	}

	/**
	 * Unchecks whichever row is currently checked.
	 */
	public void clearSelection()
	{
		int position = contactList.getCheckedItemPosition();
		contactList.setItemChecked(position, false);

	}

	/**
	 * Keyed by the subscriber row's _id, and looked up with the contact _id from the contacts
	 * cursor.
	 */
	private HashMap<Long, SubscriberEntry> presenceById = null;

	/**
	 * Returns null when the contact has no subscriber row, which bindView treats as no badge.
	 */
	private SubscriberEntry getPresence(long contact)
	{
		return presenceById.get(contact);
	}

}
