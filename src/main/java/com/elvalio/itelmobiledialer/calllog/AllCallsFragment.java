/*
 * Shows a call log from the dialer's database as a list that grows a page at a time, with a header
 * for each day, contact names and photos, and a selection mode for deleting rows. A loader reads
 * up to pageNumber × 50 rows off the main thread. updateCursor swaps the result into
 * CallLogAdapter, and binding the last row asks for the next page until a load brings no new rows.
 * bindView queues name and photo lookups on the fragment's handler and attaches listener classes
 * that reach the fragment through the adapter's fragment field. selectedIds is shared by the
 * select-all box, the row check boxes and the delete button.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.database.DialerDatabase;
import app.misc.util.MiscUtils;

import com.elvalio.itelmobiledialer.customview.CursorLoaderBase;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.util.DeviceUtils;
import com.elvalio.mobiledialer.inaani_pro.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class AllCallsFragment extends Fragment implements LoaderManager.LoaderCallbacks, View.OnClickListener {

	private ListView listView = null;
	private Handler handler = null;
	CallLogAdapter adapter;
	/**
	 * Recorded on every bind so updateCursor can return the list to the same scroll spot after a
	 * larger page replaces the cursor.
	 */
	private int firstVisiblePosition = 0;
	private int pageNumber = 1;
	private static Bundle savedState;
	/**
	 * rowCount is the latest load's size and previousRowCount the size before it. Equal sizes mean
	 * the last load added no rows.
	 */
	private int rowCount = 0;
	private int previousRowCount = 0;
	private int firstVisibleTop = 0;
	/**
	 * Set once a load returns no more rows than the one before it. While it is set, bindView stops
	 * asking for further pages.
	 */
	private boolean allLoaded = false;
	/**
	 * Holds the _id values of the rows chosen for deletion. The select-all box fills it, and
	 * ItemCheckedListener adds and removes single ids.
	 */
	ArrayList<Long> selectedIds = null;
	CheckBox selectAllCheckBox;
	/**
	 * Latest cursor from the loader. The select-all box walks it as well as the adapter.
	 */
	private Cursor cursor = null;
	private boolean selectionMode = false;
	private LinearLayout selectAllHeader;
	private ViewGroup rootView = null;

	public AllCallsFragment() {
		// Required empty public constructor
	}
	
	/**
	 * Switches the host RootActivity to its dialpad tab, then hands the number to the activity
	 * that tab shows. The tab is shown before getCurrentActivity is read because the cast expects
	 * the dialer to be current by then.
	 */
	static void dialNumber(AllCallsFragment fragment, String number) {
		
		// The fragment's activity sits inside a RootActivity, which is reached through getParent.
		RootActivity parent = ((RootActivity) fragment.getActivity().getParent());

		parent.showDialpadTab();
		
		ITelMobileDialerGUI dialer = (ITelMobileDialerGUI) parent.getCurrentActivity();
		dialer.setNumber(number);
		
		
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		savedState = savedInstanceState;
		// Created on the main thread, so every posted runnable runs there.
		handler = new Handler();
		listView = (ListView) rootView.findViewById(R.id.list_call_logs);
		// The adapter starts empty. Rows arrive only when the loader delivers a cursor.
		adapter = new CallLogAdapter(null);
		listView.setAdapter(adapter);
		registerForContextMenu(listView);
		// Posting defers the first load until this callback has returned.
		handler.post(new InitLoaderRunnable(this));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.delete_item:
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			if (info != null) {
				
				// info.id is the row's _id, because CursorAdapter reports that column as the item
				// id. It is passed as a one-id list, in the same comma-separated form that onClick
				// builds.
				DialerDatabase.getInstance(getActivity()).deleteCallLogByIds(info.id + "");

			}
			return true;

		default:
			return false;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		savedState = savedInstanceState;
		rootView = (ViewGroup) inflater.inflate(R.layout.calllog_main_inaani, null);
		Button deleteButton = (Button) rootView.findViewById(R.id.take_action);
		deleteButton.setOnClickListener(this);
		selectAllHeader = (LinearLayout) rootView.findViewById(R.id.select_all_header);
		selectAllCheckBox = (CheckBox) rootView.findViewById(R.id.edit_option_select_all);
		selectAllCheckBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checking the box selects the rowCount rows loaded so far by walking the cursor
				// from its first row. Unchecking empties the selection.
				if(selectAllCheckBox.isChecked() == true){
					selectAllCheckBox.setChecked(true);
					cursor.moveToFirst();
					selectedIds.clear();
					for(int i=0; i<rowCount; i++){
						selectedIds.add(Long.valueOf(cursor.getLong(cursor.getColumnIndex(CallLog.Calls._ID))));
						cursor.moveToNext();
					}
					// Puts the cursor back on its first row before the adapter redraws.
					cursor.moveToFirst();
				} else {
					selectAllCheckBox.setChecked(false);
					selectedIds.clear();
				}
				// Rebinds every row so each check box matches selectedIds again.
				adapter.notifyDataSetChanged();
			}
		});
		selectedIds = new ArrayList<Long>();
		return rootView;
	}

	/**
	 * Takes the loaded cursor and its row count on the main thread. If the count changed since the
	 * last load, the scroll position is restored and the next load asks for another page. If it
	 * did not change, allLoaded stops further paging. Example: page 1 returns 50 rows, so
	 * pageNumber becomes 2 and the next load asks for 100.
	 */
	public void updateCursor(Cursor cursor) {
		this.cursor = cursor;
		rowCount = (cursor == null) ? 0 : cursor.getCount();
		adapter.swapCursor(cursor);
		if (rowCount != previousRowCount) {
			listView.setSelectionFromTop(firstVisiblePosition, firstVisibleTop);
			previousRowCount = rowCount;
			pageNumber++;
			allLoaded = false;
		} else {
			allLoaded = true;
		}		
	}

	/**
	 * Hides the select-all header, restores the delete icon and rebinds the rows so their boxes
	 * hide and clear. It does nothing outside selection mode, so onPause and the pager listener
	 * can call it at any time.
	 */
	public void exitSelectionMode() {
		if (selectionMode) {
			selectionMode = false;
			selectAllHeader.setVisibility(View.GONE);
			getActivity().findViewById(R.id.delete_call_log).setBackgroundResource(android.R.drawable.ic_menu_delete);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Entering needs a delivered load with at least one row; before that, or with zero rows, the
	 * call does nothing.
	 */
	public void toggleSelectionMode() {
		if (!selectionMode) {
			if (rowCount != 0) {
				selectionMode = true;
				selectAllHeader.setVisibility(View.VISIBLE);
				// Selection mode always opens with select-all unchecked.
				selectAllCheckBox.setChecked(false);
				getActivity().findViewById(R.id.delete_call_log).setBackgroundResource(android.R.drawable.ic_delete);
				adapter.notifyDataSetChanged();
			}
		} else {
			exitSelectionMode();
		}
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		updateCursor((Cursor) data);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Ends selection mode whenever the screen pauses.
		exitSelectionMode();
	}

	/**
	 * Binds each cursor row to a call-log item. nameCache and photoCache last as long as the
	 * adapter and map a number to its lookup result, null results included.
	 */
	class CallLogAdapter extends CursorAdapter {
		final HashMap<String, String> nameCache = new HashMap<String, String>();
		final HashMap<String, Bitmap> photoCache = new HashMap<String, Bitmap>();
		final AllCallsFragment fragment = AllCallsFragment.this;

		public CallLogAdapter(Cursor cursor) {
			// Starts with no cursor and autoRequery off, so rows come only through swapCursor.
			super(AllCallsFragment.this.getActivity(), null, false);
		}

		@Override
		public void bindView(View itemView, Context context, final Cursor cursor) {
			if (cursor == null) {
				return;
			}

			CallLogViewHolder holder = (CallLogViewHolder) itemView.getTag();

			// Worked out again on each bind, because a reused view may have shown another
			// position.
			holder.showHeader = needsDateHeader(cursor);
			
			firstVisiblePosition = listView.getFirstVisiblePosition();
			View v = listView.getChildAt(0);
			firstVisibleTop = (v == null) ? 0 : v.getTop();

			if (selectionMode) {
				holder.selectCheckBox.setVisibility(View.VISIBLE);
			} else {
				holder.selectCheckBox.setVisibility(View.GONE);
				holder.selectCheckBox.setChecked(false);
			}

			// Binding the last loaded row triggers the next page. Example with 73 calls: page 1
			// gives 50 rows. Binding row 49 reloads with a limit of 100 and gets 73, so pageNumber
			// becomes 3. Binding row 72 reloads with 150 and gets 73 again, so updateCursor sets
			// allLoaded and paging stops.
			if(cursor.getPosition() == rowCount - 1){
				if (!allLoaded) {
					LoaderManager.getInstance(AllCallsFragment.this).restartLoader(0, null, AllCallsFragment.this);
				}
			}
			if (holder.showHeader) {
				holder.headerLayout.setVisibility(View.VISIBLE);
				DateFormat formatter = new SimpleDateFormat("dd, MMM yyyy");
				String date = formatter.format(new Date(cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE))));
				// Days are compared as formatted strings. A call on the current calendar day shows
				// the today label, and one on the day of the moment 24 hours ago shows yesterday.
				// Other days keep the dd, MMM yyyy text.
				if (date.equals(formatter.format(new Date()))) {
					date = getString(R.string.today);
				} else if (date.equals(formatter.format(new Date(System.currentTimeMillis() - 24 * 60 * 60 * 1000)))) {
					date = getString(R.string.yesterday);
				}

				holder.headerText.setText(date);
			} else {
				holder.headerLayout.setVisibility(View.GONE);
			}

			String number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
			String duration = cursor.getString(cursor.getColumnIndex(CallLog.Calls.DURATION));
			int type = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
			long time = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
			holder.rowId = cursor.getLong(cursor.getColumnIndex(CallLog.Calls._ID));

			// Check state is taken from selectedIds, not from the reused view, so boxes stay
			// correct while the list scrolls.
			if (selectedIds.contains(holder.rowId)) {
				holder.selectCheckBox.setChecked(true);
			} else {
				holder.selectCheckBox.setChecked(false);
			}

			// Short time in the device locale.
			holder.timeText.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(time)));

			// the dialer's own call types: 1 incoming, 0 outgoing, 2 missed, 3 call-through
			if (type == 1) {
				holder.typeIcon.setBackgroundResource(R.drawable.incoming);
			} else if (type == 0) {
				holder.typeIcon.setBackgroundResource(R.drawable.outgoing);
			} else if (type == 2) {
				holder.typeIcon.setBackgroundResource(R.drawable.missed);
			} else if (type == 3) {
				holder.typeIcon.setBackgroundResource(R.drawable.outgoing_callthrough);
			}

			// Both lookups run on the main thread after this bind returns, and each fills this
			// holder's views.
			handler.post(new ContactNameRunnable(this, number, holder));
			handler.post(new ContactPhotoRunnable(this, number, holder));

			// Type 3 rows are formatted with formatDurationSeconds and all others with
			// formatDurationMillis. duration must parse as a long.
			if (type == 3) {
				holder.durationText.setText(DeviceUtils.formatDurationSeconds(Long.parseLong(duration)).toString());
			} else {
				holder.durationText.setText(DeviceUtils.formatDurationMillis(Long.parseLong(duration)).toString());
			}

			// New listeners on every bind capture this row's number and holder.
			holder.itemLayout.setOnClickListener(new CallLogClickListener(this, number, holder));

			holder.itemLayout.setOnLongClickListener(new AllCallsLongClickListener(this));

			// add event when check box is checked
			holder.selectCheckBox.setOnCheckedChangeListener(new ItemCheckedListener(this));
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// The holder is kept as the view's tag so bindView does no view lookups.
			View itemView = getLayoutInflater().inflate(R.layout.calllog_items_inaani, null);

			CallLogViewHolder holder = new CallLogViewHolder();
			holder.selectCheckBox = (CheckBox) itemView.findViewById(R.id.item_select);
			holder.itemLayout = (LinearLayout) itemView.findViewById(R.id.log_item);

			holder.showHeader = needsDateHeader(cursor);
			holder.headerText = (TextView) itemView.findViewById(R.id.header);
			holder.nameText = (TextView) itemView.findViewById(R.id.pcl_name);
			holder.typeIcon = (ImageView) itemView.findViewById(R.id.pcl_type);
			holder.numberText = (TextView) itemView.findViewById(R.id.pcl_number);
			holder.timeText = (TextView) itemView.findViewById(R.id.pcl_time);
			holder.photoView = (ImageView) itemView.findViewById(R.id.contact_image);
			holder.headerLayout = (LinearLayout) itemView.findViewById(R.id.header_spec);
			holder.durationText = (TextView) itemView.findViewById(R.id.pcl_duration);
			itemView.setTag(holder);
			return itemView;
		}

		/**
		 * Returns true when the row is the first one or its day differs from the row above.
		 * Example: rows dated 5 Mar, 5 Mar and 4 Mar get headers on rows 0 and 2.
		 */
		public boolean needsDateHeader(Cursor c) {
			int pos = c.getPosition();
			DateFormat formatter = new SimpleDateFormat("dd, MMM yyyy");
			String date = formatter.format(Long.valueOf(c.getLong(c.getColumnIndex(CallLog.Calls.DATE))));
			String dateAbove = "";
			// For row 0 the move to -1 fails, so dateAbove stays empty and a header is shown.
			if (c.moveToPosition(pos - 1)) {
				dateAbove = formatter.format(Long.valueOf(c.getLong(c.getColumnIndex(CallLog.Calls.DATE))));
			}
			// Moves back to the original row, since the caller goes on reading the same cursor
			// afterwards.
			c.moveToPosition(pos);
			if (dateAbove.equalsIgnoreCase("") || !date.equalsIgnoreCase(dateAbove)) {
				return true;
			}
			return false;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}
	}

	/**
	 * Holds the views of one row and is stored as its tag. rowId is the _id last bound into it,
	 * which ItemCheckedListener reads.
	 */
	static class CallLogViewHolder {
		boolean showHeader;
		ImageView typeIcon;
		TextView nameText, numberText, timeText, headerText, durationText;
		ImageView photoView;
		LinearLayout itemLayout, headerLayout;
		CheckBox selectCheckBox;
		long rowId;
	}

	@NonNull
	@Override
	public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
		// Runs off the main thread; the fragment takes the cursor and its count in updateCursor,
		// once it is delivered. The limit grows with pageNumber; page 3 asks for 150 rows. On
		// SQLException no cursor is returned.
		return new CursorLoaderBase(getActivity()) {
			@Override
			public Cursor loadInBackground() {
				Cursor cursor = null;
				try {
					cursor = DialerDatabase.getInstance(this.getContext()).getCallLogs(pageNumber * 50);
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
		};
	}

	@Override
	public void onLoaderReset(@NonNull Loader loader) {
		// Drops the adapter's cursor when the loader resets.
		adapter.swapCursor(null);
	}

	@Override
	public void onClick(View v) {
		// With select-all checked the whole call log is cleared, not just the loaded pages.
		// Otherwise the selected ids are joined with commas: 12, 15 and 20 become "12,15,20".
		// Selection mode then ends.
		if (v.getId() == R.id.take_action) {
			String deleteIds = "";
			for(int i=0; i<selectedIds.size(); i++) {
				if(deleteIds.length() == 0){
					deleteIds = MiscUtils.newBuilder(deleteIds).append(selectedIds.get(i)).toString();
				} else {
					deleteIds = deleteIds +","+ selectedIds.get(i);
				}
			}

			if (selectAllCheckBox.isChecked()) {
				DialerDatabase.getInstance(getActivity()).clearCallLog();
			} else {
				DialerDatabase.getInstance(getActivity()).deleteCallLogByIds(deleteIds);
			}
			selectAllHeader.setVisibility(View.GONE);
			selectAllCheckBox.setChecked(false);
			adapter.notifyDataSetChanged();
			exitSelectionMode();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The activity adds its items first, then the edit options are appended.
		getActivity().onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getActivity().getMenuInflater();
		inflater.inflate(R.menu.context_menu_edit_options, menu);
	}
}
