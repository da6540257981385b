/*
 * Shows VoIP call-log rows from DialerDatabase in a ListView through a loader and a CursorAdapter,
 * asking for fifty more rows each time. onActivityCreated builds the adapter and posts the first
 * load, and each delivered cursor goes through showCursor. Binding the last row restarts the
 * loader with a larger page until a load brings no new rows. In selection mode, checked rows
 * collect their _ids in selectedIds, and the take-action button deletes them, or all non-spam rows
 * when select-all is checked. Tapping a row dials it through dialNumber.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;

import com.elvalio.itelmobiledialer.customview.CursorLoaderBase;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.util.DeviceUtils;
import com.elvalio.mobiledialer.inaani_pro.R;

import app.database.DialerDatabase;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class VoipCallsFragment extends Fragment implements LoaderManager.LoaderCallbacks, View.OnClickListener {
	private static Bundle savedState;
	public VoipCallsFragment(){}
	private ListView listView = null;
	private Handler handler = null;
	CallLogAdapter adapter;
	/**
	 * Scroll position and top offset of the first visible row, recorded by bindView and restored
	 * by showCursor when a larger page arrives.
	 */
	private int firstVisiblePosition = 0;
	/**
	 * Number of 50-row pages the next load asks for; starts at 1 and showCursor raises it each
	 * time the row count changes.
	 */
	private int page = 1;
	private int count = 0;
	/**
	 * Row count of the previously delivered cursor; showCursor compares the new count with it to
	 * tell whether the larger page brought more rows.
	 */
	private int lastCount = 0;
	private int topOffset = 0;
	/**
	 * Set once a load returns no more rows than the last one, which stops bindView from restarting
	 * the loader.
	 */
	private boolean noMoreData = false;
	/**
	 * _id values of the checked rows; created in onCreateView, so it is null until onCreateView has run.
	 */
	ArrayList<Long> selectedIds = null;
	private LinearLayout selectHeader;
	/**
	 * Latest delivered cursor, kept for the select-all walk.
	 */
	private Cursor cursor = null;
	/**
	 * True while row checkboxes and the select-all header are shown; toggleSelectionMode and
	 * exitSelectionMode switch it.
	 */
	private boolean selectionMode = false;
	CheckBox selectAllCheckBox;


	private ViewGroup rootView = null;
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		savedState = savedInstanceState;
		// bindView posts the contact loaders to this handler, so no row can be bound before this
		// line runs.
		handler = new Handler();
		// rootView is only set in onCreateView, so onCreateView must have run before this.
		listView = (ListView)rootView.findViewById(R.id.list_call_logs);
		// Starts with no cursor; rows appear once showCursor swaps in the loaded one.
		adapter = new CallLogAdapter(null);
		listView.setAdapter(adapter);
		registerForContextMenu(listView);
		handler.post(new LoaderStarter(this));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.delete_item) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
			if (info != null) {
				DialerDatabase dialerDatabase = DialerDatabase.getInstance(getActivity());
				// info.id is the row id CursorAdapter reports, the _id column, passed as a one-id
				// list.
				dialerDatabase.deleteCallLogByIds("" + info.id);
			}
			return true;
		}

		return false;
	}

	@Override
	public void onCreate(Bundle outState) {
		super.onCreate(outState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		savedState = savedInstanceState;
		rootView = (ViewGroup)inflater.inflate(R.layout.calllog_main, null);


		Button takeAction = rootView.findViewById(R.id.take_action);
		takeAction.setOnClickListener(this);

		selectHeader = rootView.findViewById(R.id.select_all_header);

		selectAllCheckBox = (CheckBox) rootView.findViewById(R.id.edit_option_select_all);

		// Checking selects every loaded row: it walks the cursor from the first position for count
		// rows, collects each _id, then rewinds. Unchecking empties the selection. Either way the
		// adapter rebinds so the row boxes follow.
		selectAllCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				if (selectAllCheckBox.isChecked()) {
					selectAllCheckBox.setChecked(true);
					// The header holding this box shows only in selection mode, which
					// toggleSelectionMode enters only with a non-zero count, so a cursor has been
					// delivered by then.
					cursor.moveToFirst();
					selectedIds.clear();
					for (int i = 0; i < count; i++) {
						selectedIds.add(cursor.getLong(cursor.getColumnIndex("_id")));
						cursor.moveToNext();
					}
					cursor.moveToFirst();
				} else {
					selectAllCheckBox.setChecked(false);
					selectedIds.clear();
				}
				adapter.notifyDataSetChanged();
			}
		});
		// Must exist before any row binds, since bindView and the check listeners read it.
		selectedIds = new ArrayList<Long>();
		return rootView;
	}

	/**
	 * Takes a delivered cursor, with null counting as zero rows. A changed count means the larger
	 * page brought rows, so the list returns to the saved position and page grows; an unchanged
	 * count marks the end. E.g. with 70 rows: the first load gives 50 (page becomes 2), the next
	 * gives 70 (page becomes 3), and the next gives 70 again, so noMoreData turns true.
	 */
	public void showCursor(Cursor data) {
		cursor = data;
		count = (data == null) ? 0 : data.getCount();
		adapter.swapCursor(data);
		if (count != lastCount) {
			listView.setSelectionFromTop(firstVisiblePosition, topOffset);
			lastCount = count;
			page++;
			noMoreData = false;
		} else {
			noMoreData = true;
		}
	}

	/**
	 * Hides the header, restores the activity's delete button icon and rebinds so the row boxes
	 * hide and uncheck; does nothing when not selecting.
	 */
	public void exitSelectionMode() {
		if (selectionMode) {
			selectionMode = false;
			selectHeader.setVisibility(View.GONE);
			View deleteButton = getActivity().findViewById(R.id.delete_call_log);
			deleteButton.setBackgroundResource(android.R.drawable.ic_menu_delete);
			adapter.notifyDataSetChanged();
		}
	}

	public void toggleSelectionMode() {
		// Entering is refused with an empty list, so selection mode always starts with rows to
		// pick.
		if (!selectionMode) {
			if (count == 0) {
				return;
			}
			selectionMode = true;
			selectHeader.setVisibility(View.VISIBLE);
			selectAllCheckBox.setChecked(false);
			View deleteButton = getActivity().findViewById(R.id.delete_call_log);
			deleteButton.setBackgroundResource(android.R.drawable.ic_delete);
			adapter.notifyDataSetChanged();
		} else {
			exitSelectionMode();
		}
	}

	@Override
	public void onLoadFinished(androidx.loader.content.Loader loader, Object data) {
		showCursor((Cursor) data);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume starts outside selection mode.
		exitSelectionMode();
	}

	@Override
	public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Each load queries again from the start, asking for page * 50 rows; on SQLException no
		// cursor is returned. showCursor takes the cursor and its count once it is delivered.
		return (new CursorLoaderBase(getActivity()) {




			@Override
			public Object loadInBackground() {
				Cursor cursor = null;
				try {
					DialerDatabase db = DialerDatabase.getInstance(getContext());
					// The VoIP page: every call but the call-through ones (type 3).
					cursor = db.getNonSpamCallLogs(page * 50);
				} catch (SQLException e) {
					e.printStackTrace();
				}
				if (cursor != null) {
					// Fills the cursor's window here, off the main thread.
					cursor.getCount();

					watchCursor(cursor, DialerDatabase.logUri);
				}
				return cursor;
			}
		});
	}

	@Override
	public void onLoaderReset(androidx.loader.content.Loader loader) {
		// Drops the adapter's cursor so the list shows no rows while no data is loaded.
		adapter.swapCursor(null);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.take_action) {
			// Builds a comma-separated _id list in selection order, e.g. ids 4, 7 and 9 give
			// "4,7,9"; with nothing selected it stays empty.
			String deleteList = "";
			for (int i = 0; i < selectedIds.size(); i++) {
				if (deleteList.length() == 0) {
					deleteList = new StringBuilder("").append(selectedIds.get(i)).toString();
				} else {
					deleteList = deleteList + "," + selectedIds.get(i);
				}
			}
			// A checked select-all box deletes every non-spam log row rather than only the listed
			// ids, so rows beyond the loaded page go too.
			if (selectAllCheckBox.isChecked()) {
				DialerDatabase dialerDatabase = DialerDatabase.getInstance(getActivity());
				dialerDatabase.deleteNonSpamCallLogs();
			} else {
				DialerDatabase dialerDatabase = DialerDatabase.getInstance(getActivity());
				dialerDatabase.deleteCallLogByIds(deleteList);
			}

			selectHeader.setVisibility(View.GONE);
			selectAllCheckBox.setChecked(false);

			adapter.notifyDataSetChanged();

			exitSelectionMode();
		}
	}

	@Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
        // Lets the activity add its own items before the edit-options menu is inflated into the
        // same menu.
        getActivity().onCreateContextMenu(menu, view, info);
        getActivity().getMenuInflater().inflate(R.menu.context_menu_edit_options, menu);

    }

	/**
	 * Binds call-log cursor rows into tagged row views. Its name and photo caches, keyed by
	 * number, are shared with the contact loaders that bindView posts.
	 */
	class CallLogAdapter extends CursorAdapter {
		final VoipCallsFragment fragment = VoipCallsFragment.this;
		HashMap<String, String> nameCache = new HashMap<String, String>();
		HashMap<String, Bitmap> imageCache = new HashMap<String, Bitmap>();

		public CallLogAdapter(Cursor c) {
			// The constructor argument is not used: the adapter starts with no cursor and
			// autoRequery off, and gets data only through swapCursor.
			super(VoipCallsFragment.this.getActivity(), null, false);
		}
		@Override
		public boolean areAllItemsEnabled() {
			// Tells the ListView that not every item counts as enabled, so it asks about each
			// item.
			return false;
		}
		@Override
		public void bindView(View itemView, final Context context, Cursor cursor) {

			if(cursor == null) {
				return;
			}

			int type;

			final String number;
			String duration;
			long date;
			ViewHolder view = (ViewHolder)itemView.getTag();
			// Recomputed on every bind because a reused view may now show a different row.
			view.showHeader = shouldShowHeader(cursor);

			// Recorded on every bind so showCursor can put the list back where it was once the larger page
			// arrives.
			firstVisiblePosition = listView.getFirstVisiblePosition();
			View v = listView.getChildAt(0);
			topOffset = (v == null) ? 0 : v.getTop();

			if (selectionMode) {
				view.selectBox.setVisibility(View.VISIBLE);
			} else {
				// Outside selection mode the box is hidden and unchecked.
				view.selectBox.setVisibility(View.GONE);
				view.selectBox.setChecked(false);
			}

			// Binding the last loaded row requests the next, larger page
			if ((cursor.getPosition() == count - 1) && !noMoreData) {
				LoaderManager.getInstance(VoipCallsFragment.this).restartLoader(0, null, VoipCallsFragment.this);
			}

			if (view.showHeader) {
				view.headerLayout.setVisibility(View.VISIBLE);
				// Dates are compared by day, month and year as text. A header matching today's
				// text, or yesterday's (now minus 86,400,000 ms), becomes the Today or Yesterday
				// string.
				SimpleDateFormat sdf = new SimpleDateFormat("dd, MMM yyyy");
				String headerText = sdf.format(new Date(cursor.getLong(cursor.getColumnIndex("date"))));
				String currentDate = sdf.format(new Date());
				String yesterday = sdf.format(new Date(System.currentTimeMillis() - (1000 * 60 * 60 * 24)));

				if (headerText.equals(currentDate)) {
					headerText = VoipCallsFragment.this.getString(R.string.today);
				} else if (headerText.equals(yesterday)) {
					headerText = VoipCallsFragment.this.getString(R.string.yesterday);
				}
				view.headerText.setText(headerText);
			} else {
				view.headerLayout.setVisibility(View.GONE);
			}

			number = cursor.getString(cursor.getColumnIndex("number"));
			duration = cursor.getString(cursor.getColumnIndex("duration"));
			type = cursor.getInt(cursor.getColumnIndex("type"));
			date = cursor.getLong(cursor.getColumnIndex("date"));
			view.id = cursor.getLong(cursor.getColumnIndex("_id"));

			// The checked state comes from selectedIds rather than from the reused box, so
			// selections survive scrolling.
			if (selectedIds.contains(view.id)) {
				view.selectBox.setChecked(true);
			} else {
				view.selectBox.setChecked(false);
			}




			DateFormat format = DateFormat.getTimeInstance(DateFormat.SHORT);
			Date dateObj = new Date(date);
			view.timeText.setText(format.format(dateObj));

			// Type 1 shows the incoming icon, 0 the outgoing one and 2 the missed one.
			if (type == 1) {
				view.typeIcon.setBackgroundResource(android.R.drawable.sym_call_incoming);
			} else if (type == 0) {
				view.typeIcon.setBackgroundResource(android.R.drawable.sym_call_outgoing);
			} else if (type == 2) {
				view.typeIcon.setBackgroundResource(android.R.drawable.sym_call_missed);
			}




			// Name and photo are filled in by runnables posted to the handler, so they run after
			// this bind returns.
			handler.post( new ContactNameLoader(this, number, view));
			handler.post( new ContactImageLoader(this, number, view));

			// duration must hold an integer as text; anything else makes parseLong throw.
			long durat = Long.parseLong(duration);
			String s = DeviceUtils.formatDurationMillis(durat).toString();
			view.durationText.setText(s);

			VoipCallClickListener eachListItem = new VoipCallClickListener(this, number, view);
			view.itemLayout.setOnClickListener(eachListItem);
			// New listeners are set on every bind because a row view, and the number it stands
			// for, change on reuse.
			view.itemLayout.setOnLongClickListener(new CallLogLongClickListener(this));
			view.selectBox.setOnCheckedChangeListener(new CallLogCheckListener(this));
			return;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {

			// The ViewHolder is stored as the view's tag so bindView can reuse the looked-up child views.
			View convertView = VoipCallsFragment.this.getLayoutInflater().inflate(R.layout.calllog_items, null);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.selectBox = (CheckBox) convertView.findViewById(R.id.item_select);
			viewHolder.itemLayout = (LinearLayout) convertView.findViewById(R.id.log_item);
			// bindView recomputes this, so the value here only holds until the first bind.
			viewHolder.showHeader = shouldShowHeader(cursor);
			viewHolder.headerText = (TextView) convertView.findViewById(R.id.header);
			viewHolder.nameText = (TextView) convertView.findViewById(R.id.pcl_name);
			viewHolder.typeIcon = (ImageView) convertView.findViewById(R.id.pcl_type);
			viewHolder.numberText = (TextView) convertView.findViewById(R.id.pcl_number);
			viewHolder.timeText = (TextView) convertView.findViewById(R.id.pcl_time);
			viewHolder.contactImage = (ImageView) convertView.findViewById(R.id.contact_image);
			viewHolder.headerLayout = (LinearLayout) convertView.findViewById(R.id.header_spec);
			viewHolder.durationText = (TextView) convertView.findViewById(R.id.pcl_duration);
			convertView.setTag(viewHolder);
			return convertView;
		}

		/**
		* Check if header needed or not
		*/

		public boolean shouldShowHeader(Cursor cursor) {
			// A row starts a new day group when it is first or when its date formats differently
			// from the previous row's. For row 0, moveToPosition(-1) fails and prev stays empty,
			// so row 0 always gets a header. Two rows on the same day give equal strings, so the
			// second gets no header.
			int position = cursor.getPosition();
			String prev = "";
			String current = "";

			SimpleDateFormat sdf = new SimpleDateFormat("dd, MMM yyyy");

			current = sdf.format(cursor.getLong(cursor.getColumnIndex("date")));

			if (cursor.moveToPosition(position - 1)) {
				prev = sdf.format(cursor.getLong(cursor.getColumnIndex("date")));
			}

			// Restores the caller's position, since bindView keeps reading columns from this cursor.
			cursor.moveToPosition(position);

			if (prev.equalsIgnoreCase("")) {
				return true;
			} else if (!current.equalsIgnoreCase(prev)) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Child views of one row, looked up once in newView, plus the row's _id and whether it shows a
	 * date header.
	 */
	static class ViewHolder {
		TextView nameText;
		ImageView contactImage;
		TextView timeText;
		ImageView typeIcon;
		TextView numberText;
		TextView durationText;
		LinearLayout headerLayout;
		TextView headerText;
		LinearLayout itemLayout;
		CheckBox selectBox;
		/**
		 * Set in bindView and read by CallLogCheckListener to add or remove this row from
		 * selectedIds.
		 */
		long id;
		boolean showHeader;
	}
	/**
	 * Switches the host to its dialpad tab and puts the number into the dialer there. The casts
	 * assume the fragment's activity sits inside a RootActivity whose current activity is an
	 * ITelMobileDialerGUI once the tab is shown; otherwise a ClassCastException follows.
	 */
	static void dialNumber(VoipCallsFragment fr, String number) {
		RootActivity activity = (RootActivity) fr.getActivity().getParent();
		activity.showDialpadTab();
		ITelMobileDialerGUI dialer = (ITelMobileDialerGUI) activity.getCurrentActivity();
		dialer.setNumber(number);
	}
}
