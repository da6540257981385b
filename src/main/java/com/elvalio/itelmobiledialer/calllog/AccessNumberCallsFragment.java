/*
 * Shows a paged list of call-log rows loaded through a loader, grouped under per-day headers,
 * where a tap dials the row and an edit mode picks rows to delete. onActivityCreated builds the
 * adapter and posts LoaderInitRunnable. Each load asks the database for page × 50 rows, and
 * showCursor swaps the result in, advancing page when the count grew and setting endReached when
 * it did not. Binding the last loaded row restarts the loader, so scrolling to the bottom pulls
 * the next page. The selection lives in selectedIds, shared by SelectionChangeListener, the
 * select-all box and the take-action delete.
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

public class AccessNumberCallsFragment extends androidx.fragment.app.Fragment implements LoaderManager.LoaderCallbacks, View.OnClickListener {
	private ListView listView = null;
	private Handler handler=null;
	/**
	 * First visible position and its pixel offset, recorded on every bind so showCursor can put
	 * the list back at the same spot after a bigger cursor is swapped in.
	 */
	private int savedFirstPosition = 0;
	/**
	 * Number of 50-row pages to request; the first load asks for 50 rows, and after showCursor
	 * sees growth the next asks for 100.
	 */
	private int page = 1;
	private int cursorCount = 0;
	/**
	 * Row count of the previous delivery; a new delivery with the same count means the database
	 * had no further rows.
	 */
	private int previousCount = 0;
	private int savedTopOffset = 0;
	
	/**
	 * Once set, bindView stops restarting the loader at the last row; showCursor clears it again
	 * when a load brings more rows.
	 */
	private boolean endReached = false;
	/**
	 * Holds the _id values of checked rows; it is created in onCreateView, so binding and
	 * selection code assume that has run.
	 */
	ArrayList<Long> selectedIds = null;
	
	private LinearLayout selectAllHeader;
	CheckBox selectAllBox;
	

	CallLogAdapter adapter;

	private Cursor cursor = null;

	private static Bundle savedBundle;
	private boolean editMode = false;

	public AccessNumberCallsFragment() {
		super();
	}	

	private ViewGroup rootView = null;

	/**
	 * The two caches are keyed by the raw number string and also store null results, so a number
	 * with no contact match is looked up only once.
	 */
	class CallLogAdapter extends CursorAdapter {
		HashMap<String, String> nameCache = new HashMap<String, String>();
		HashMap<String, Bitmap> photoCache = new HashMap<String, Bitmap>();

		// Gives the lookup runnables access to the owning fragment
		final AccessNumberCallsFragment fragment = AccessNumberCallsFragment.this;

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		/**
		 * Starts with no cursor and no auto-requery; rows arrive later through swapCursor in
		 * showCursor and onLoaderReset.
		 */
		public CallLogAdapter(Cursor c) {
			super(AccessNumberCallsFragment.this.getActivity(), null, false);

		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			if (null == cursor)
				return;
			final CallLogViewHolder holder = (CallLogViewHolder) view.getTag();

			// Recomputed on each bind because a recycled view may have shown a row from another
			// day.
			holder.showHeader = isNewDateGroup(cursor);

			// Saves the scroll spot while the rows are on screen, for showCursor to restore once
			// the next page arrives.
			savedFirstPosition = listView.getFirstVisiblePosition();

			View v = listView.getChildAt(0);

			savedTopOffset = (v == null) ? 0 : v.getTop();

			// Checkbox state is reset on every bind because recycled views keep whatever the
			// previous row left in them.
			if (editMode)
				holder.selectBox.setVisibility(CheckBox.VISIBLE);
			else {
				holder.selectBox.setVisibility(CheckBox.GONE);
				holder.selectBox.setChecked(false);
			}

			// Last loaded row reached: load the next page
			if (cursor.getPosition() == cursorCount - 1 && !endReached) {
				// Example: with 50 rows loaded and page already raised to 2, binding position 49
				// restarts loader 0, whose new load asks for 100 rows.
				LoaderManager.getInstance(AccessNumberCallsFragment.this).restartLoader(0, null, AccessNumberCallsFragment.this);
			}
				

			if (holder.showHeader) {
				holder.headerLayout.setVisibility(View.VISIBLE);

				// Day-level format, so two timestamps match whenever they fall on the same
				// calendar day.
				DateFormat df = new SimpleDateFormat("dd, MMM yyyy");

				String formattedDate = df
						.format(new Date(
								cursor.getLong(cursor
										.getColumnIndex(CallLog.Calls.DATE))));

				String today = df.format(new Date());

				// Yesterday is taken as now minus 86,400,000 ms and then compared by day string.
				String yesterday = df.format(new Date(System
						.currentTimeMillis() - (1000 * 60 * 60 * 24)));

				if(formattedDate.equals(today))
					formattedDate = getString(R.string.today);
				else if(formattedDate.equals(yesterday))
					formattedDate = getString(R.string.yesterday);
				
				
				holder.headerText.setText(formattedDate);									
			}
			else
				holder.headerLayout.setVisibility(View.GONE);
				
			
				
			String callerID = cursor.getString(cursor
					.getColumnIndex(CallLog.Calls.NUMBER));
			String callDuration = cursor.getString(cursor
					.getColumnIndex(CallLog.Calls.DURATION));
			cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
			long date = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
			long rowId = cursor.getLong(cursor.getColumnIndex(CallLog.Calls._ID));
			
			holder.rowId = rowId;

			// Rebuilds the check from selectedIds so a row keeps its selection when its view is
			// reused for another position.
			if (selectedIds.contains(rowId))
				holder.selectBox.setChecked(true);
			else
				holder.selectBox.setChecked(false);

			holder.timeText.setText(DateFormat.getTimeInstance(DateFormat.SHORT)
					.format(new Date(date)));

			// Every row gets the outgoing call-through icon.
			holder.typeIcon.setBackgroundResource(R.drawable.outgoing_callthrough);

			// Both lookups run later on the main-thread handler and write into this holder after
			// bindView returns.
			handler.post(new NameLookupRunnable(this, callerID, holder));
			handler.post(new PhotoLookupRunnable(this, callerID, holder));
			
			// The duration column is parsed as a count of seconds; a non-numeric value would make
			// Long.parseLong throw.
			holder.durationText
					.setText(DeviceUtils.formatDurationSeconds(Long
							.parseLong(callDuration)).toString());

			holder.itemLayout.setOnClickListener(new DialClickListener(this, callerID, holder));
			holder.itemLayout
					.setOnLongClickListener(new ItemLongClickListener(this));
			holder.selectBox.setOnCheckedChangeListener(new SelectionChangeListener(this));

		}

		/**
		 * Compares the day string of the current row with the row before it; the first row has no
		 * predecessor, moveToPosition(-1) fails and the result is true. Example: rows dated the
		 * 4th, 4th, 3rd give true, false, true.
		 */
		public boolean isNewDateGroup(Cursor cursor) {
			int position = cursor.getPosition();
			String prevDate = "";
			String currentDate = "";

			long storedDate = 0;

			DateFormat df = new SimpleDateFormat("dd, MMM yyyy");

			storedDate = cursor.getLong(cursor
					.getColumnIndex(CallLog.Calls.DATE));

			currentDate = df.format(storedDate);

			if (cursor.moveToPosition(position - 1)) {
				storedDate = cursor.getLong(cursor
						.getColumnIndex(CallLog.Calls.DATE));

				prevDate = df.format(storedDate);
				
			}else
				prevDate = "";
				
			

			// The cursor must be returned to its row because bindView keeps reading columns from
			// the same cursor after this call.
			cursor.moveToPosition(position);

			if (prevDate.equalsIgnoreCase("")) {
				return true;
			} else {
				boolean newDateCheck = !currentDate.equalsIgnoreCase(prevDate);

				return newDateCheck;
			}

		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {

			View view = getLayoutInflater()
					.inflate(
							R.layout.calllog_items,
							null);

			CallLogViewHolder holder = new CallLogViewHolder();


			holder.selectBox = (CheckBox) view.findViewById(R.id.item_select);
			holder.itemLayout = (LinearLayout) view.findViewById(R.id.log_item);
			holder.showHeader = this.isNewDateGroup(cursor);
			holder.headerText = (TextView) view.findViewById(R.id.header);
			holder.nameText = (TextView) view.findViewById(R.id.pcl_name);
			holder.typeIcon = (ImageView) view.findViewById(R.id.pcl_type);
			holder.numberText = (TextView) view.findViewById(R.id.pcl_number);
			holder.timeText = (TextView) view.findViewById(R.id.pcl_time);
			holder.contactImage = (ImageView) view.findViewById(R.id.contact_image);
			
			holder.headerLayout = (LinearLayout) view
					.findViewById(R.id.header_spec);

			holder.durationText = (TextView) view.findViewById(R.id.pcl_duration);
			view.setTag(holder);

			return view;
		}

	}
	
	/**
	 * rowId ties a row view to its _id, so SelectionChangeListener can find which id a checkbox
	 * belongs to.
	 */
	static class CallLogViewHolder {

		boolean showHeader;
		TextView headerText;
		TextView nameText;
		ImageView typeIcon;
		TextView numberText;
		TextView timeText;
		TextView durationText;
		LinearLayout itemLayout;
		LinearLayout headerLayout;
		ImageView contactImage;
		CheckBox selectBox;
		long rowId;
	}
	

	@Override
	public void onActivityCreated(Bundle savedState) {
		super.onActivityCreated(savedState);
		savedBundle = savedState;
		handler = new Handler();
		
		listView = (ListView) rootView.findViewById(R.id.list_call_logs);
		adapter = new CallLogAdapter(null);
		
		listView.setAdapter(adapter);

		registerForContextMenu(listView);
		
		// The loader is started from a posted runnable, so it begins after this callback has
		// returned.
		handler.post(new LoaderInitRunnable(this));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.delete_item:
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();
			// info.id is the adapter's row id, which CursorAdapter takes from the cursor's _id
			// column, so one log row is deleted.
			if (info != null) {
				DialerDatabase.getInstance(getActivity()).deleteCallLogByIds(
						info.id + "");

			}
			return true;
		default:
			return false;
		}
	}

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedState) {

		savedBundle = savedState;
		this.rootView = (ViewGroup) inflater.inflate(
				R.layout.calllog_main, null);
		
		Button takeAction = (Button) rootView.findViewById(R.id.take_action);
		
		takeAction.setOnClickListener(this);
		
		selectAllHeader = (LinearLayout) rootView.findViewById(R.id.select_all_header);
		
		selectAllBox = (CheckBox) rootView.findViewById(R.id.edit_option_select_all);
		
		// Select-all walks the first cursorCount rows from the top, collecting every loaded _id,
		// then moves the cursor back to the first row.
		selectAllBox.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(selectAllBox.isChecked())
				{
					selectAllBox.setChecked(true);
					
					cursor.moveToFirst();
					
					// Cleared first so ids selected one by one are not added twice.
					selectedIds.clear();
					
					for(int i = 0; i<cursorCount; i++)
					{
							selectedIds.add(cursor.getLong(cursor.getColumnIndex("_id")));
					
							cursor.moveToNext();
					}
					
					cursor.moveToFirst();

				}
				else
				{
					selectAllBox.setChecked(false);
					selectedIds.clear();
				}
				
				// Rebinds the rows so each checkbox reflects the new selectedIds.
				adapter.notifyDataSetChanged();
			}
		});
		
		selectedIds = new ArrayList<Long>();
		return rootView;
	}


	/**
	 * Example: the first load returns 50 rows, so 50 differs from 0, the scroll spot is restored,
	 * previousCount becomes 50 and page becomes 2; if the next load again returns 50, endReached
	 * is set and page stays 2.
	 */
	public void showCursor(Cursor c) {

		cursor = c;
		cursorCount = (c == null) ? 0 : c.getCount();
		adapter.swapCursor(c);

		
		if (cursorCount != previousCount) 
		{
			listView.setSelectionFromTop(savedFirstPosition, savedTopOffset);
			previousCount = cursorCount;
			page++;
			endReached = false;
		} else
			endReached = true;

	}

	/**
	 * Does nothing outside edit mode; otherwise hides the select-all header and resets the
	 * activity's delete button icon.
	 */
	public void exitEditMode() {
		if(editMode)
		{
			this.editMode = false;
			this.selectAllHeader.setVisibility(LinearLayout.GONE);
			getActivity().findViewById(R.id.delete_call_log).setBackgroundResource(android.R.drawable.ic_menu_delete);
	
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Called from CallLogActivity's delete button when this page is shown; a second call leaves
	 * edit mode.
	 */
	public void toggleEditMode() {

		if (!editMode) {

			// Edit mode is entered only once a load has delivered at least one row.
			if (cursorCount != 0) {

				editMode = true;

				this.selectAllHeader.setVisibility(LinearLayout.VISIBLE);

				this.selectAllBox.setChecked(false);

				getActivity().findViewById(R.id.delete_call_log).setBackgroundResource(android.R.drawable.ic_delete);
				
		
				adapter.notifyDataSetChanged();
			}
			
			
		} else 
			exitEditMode();

	}
	

	@Override
	public void onLoadFinished(Loader loader, Object cursor) {
		showCursor((Cursor)cursor);
		
	}


	@Override
	public void onResume() {
		super.onResume();
		
		exitEditMode();
		
	}


	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		return new CursorLoaderBase(getActivity()) {
			@Override
			public Object loadInBackground() {

				Cursor cursor = null;
				try 
				{
					// showCursor takes the cursor and its count once onLoadFinished delivers it. If
					// an SQLException is thrown, no cursor is returned. The access-number page:
					// the call-through calls (type 3).
					cursor = DialerDatabase.getInstance(getContext()).getSpamCallLogs(AccessNumberCallsFragment.this.page
							* 50);
				} 
				catch (SQLException e) 
				{

					e.printStackTrace();
				}
			

				if (cursor != null) 
				{
					// Fills the cursor's window here, off the main thread.
					cursor.getCount();

					watchCursor(cursor, DialerDatabase.logUri);
				}

				return cursor;

			}
		};

	}

	@Override
	public void onLoaderReset(Loader loader) {
		adapter.swapCursor(null);
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.take_action)
		{
			String ids = "";
			
			for(int i = 0; i < selectedIds.size(); i++)
			{
				if(ids.length() == 0)
					ids = MiscUtils.newBuilder("").append(selectedIds.get(i)).toString();
				else
					ids = ids + "," + String.valueOf(selectedIds.get(i));
			}
			
			// Select-all deletes every call-through row of the log, including rows not yet
			// loaded into the cursor.
			if(selectAllBox.isChecked())
			{
				DialerDatabase.getInstance(getActivity()).deleteSpamCallLogs();
			}
			else
			{
				DialerDatabase.getInstance(getActivity()).deleteCallLogByIds(ids);
			}
			
			// The header and select-all box are reset here, and exitEditMode then restores the
			// delete button and rebinds the list.
			selectAllHeader.setVisibility(LinearLayout.GONE);
			selectAllBox.setChecked(false);
			adapter.notifyDataSetChanged();
			
			exitEditMode();
		}
		
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		// The activity builds its menu first, then the edit-options items are inflated into the
		// same menu.
		this.getActivity().onCreateContextMenu(menu, v, menuInfo);
		getActivity().getMenuInflater().inflate(R.menu.context_menu_edit_options, menu);
	}
	
	/**
	 * Expects the activity's parent to be a RootActivity whose current activity, after switching
	 * to the dialpad tab, is an ITelMobileDialerGUI, and puts the number into it.
	 */
	static void dialNumber(AccessNumberCallsFragment fragment, String number)
	{
		RootActivity root = (RootActivity) fragment.getActivity().getParent();
		
		root.showDialpadTab();
		
		ITelMobileDialerGUI dialer = (ITelMobileDialerGUI) root.getCurrentActivity();
		
		dialer.setNumber(number);
	}
}
