/*
 * Shows a searchable list of message summaries, covering group chats and single-number chats, from
 * DialerDatabase, and lets the user pick groups to delete. A loader fills the shared cursor and
 * rowCount fields in the background; onLoadFinished hands the cursor to updateCursor, which swaps
 * it into HistoryAdapter. When the last row is bound, the adapter restarts the same loader.
 * updateCursor stops these restarts once a reload returns no more rows than before. Selection mode
 * shows a checkbox on each row, keeps the chosen group ids, and the take_action button deletes
 * them. The lifecycle order matters: onCreateView builds the views and the selection list before
 * onActivityCreated creates the adapter that uses them.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.elvalio.itelmobiledialer.customview.CursorLoaderBase;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.itelmobiledialer.util.ListScrollListener;
import com.elvalio.itelmobiledialer.util.SmileyParser;
import com.elvalio.mobiledialer.inaani_pro.R;
import app.database.DialerDatabase;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class ImsGroupHistoryFragment extends Fragment implements LoaderManager.LoaderCallbacks, View.OnClickListener{
	private ViewGroup rootView = null;
	private CursorAdapter adapter;
	private Bundle savedState = null;
	private ListScrollListener scrollListener;
	private ListView historyList;
	private EditText searchText;
	
	/**
	 * Top row index and its pixel offset, saved on every bind so that updateCursor can restore the
	 * scroll position after a larger cursor is swapped in.
	 */
	private int firstVisiblePosition = 0;
	private int pageIndex = 1;
	private int rowCount = 0;
	/**
	 * Row count of the last cursor that grew the list; updateCursor compares the new rowCount
	 * against it to decide whether more rows came in.
	 */
	private int previousRowCount = 0;

	private int firstVisibleOffset = 0;
	
	/**
	 * Set once a reload returns the same number of rows as before; while true, binding the last
	 * row starts no new load.
	 */
	private boolean allRowsLoaded = false;
	private LinearLayout selectAllHeader;
	private CheckBox selectAllCheckBox;

	/** 
	 * This ArrayList will hold the group ids of the groups(checked items) that the user has selected for removal
	 */
	private ArrayList<String> selectedGroupIds = null;

	/**
	 * Written by the loader's background thread and read by the select-all handler and
	 * toggleSelectionMode, so it holds the most recently loaded result.
	 */
	private Cursor cursor = null;
	String searchQuery;
	
	private boolean inSelectionMode = false;
	
	/**
	 * Caches the child views of a row, found once in newView and stored as the row's tag; groupId
	 * records the group of the row most recently bound into it.
	 */
	static class ViewHolder
	{
		String groupId;
		TextView dateHeader;
		CheckBox checkBox;
		ImageView typeIcon;
		TextView numberText;
		TextView nameText;
		TextView timeText;
		ImageView contactImage;
		TextView messageText;
		TextView notificationText;
		LinearLayout contentLayout;
		LinearLayout headerLayout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final Handler handler = new Handler();
		
		historyList = (ListView)rootView.findViewById(R.id.ims_history);
		
		
		// The adapter starts with no cursor; rows appear only after the first onLoadFinished swaps
		// one in.
		scrollListener = new ListScrollListener(adapter = new HistoryAdapter(cursor));
		historyList.setOnScrollListener(scrollListener);
		
		historyList.setAdapter(adapter);
		
		selectAllCheckBox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The click has already flipped the box, so isChecked reports the new state.
				// Checked means every loaded row's groupid is collected.
				if(selectAllCheckBox.isChecked())
				{
					selectAllCheckBox.setChecked(true);
					cursor.moveToFirst();
					selectedGroupIds.clear();
					// rowCount is the count of the last loaded cursor, so each row in it is
					// visited exactly once.
					for(int i=0; i<rowCount; i++)
					{
						selectedGroupIds.add(cursor.getString(cursor.getColumnIndex("groupid")));
						cursor.moveToNext();
					}
					cursor.moveToFirst(); //resetting position of the cursor after changing it to check the number of items
				}
				else
				{
					selectAllCheckBox.setChecked(false);
					selectedGroupIds.clear();
				}
				// Rebinding makes each visible checkbox match selectedGroupIds again.
				adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Binds one summary row per cursor position. Contact names and photos are cached by number for
	 * the lifetime of the adapter, so each number is looked up in contacts at most once.
	 */
	private class HistoryAdapter extends CursorAdapter
	{
		private HashMap<String, String> phoneNameCache = new HashMap<String, String>();
		private HashMap<String, Bitmap> photoCache = new HashMap<String, Bitmap>();
		public HistoryAdapter(Cursor c) {
			super(getActivity(), null, false);
		}
		
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}
		
		/**
		 * Inflates a row and stores its ViewHolder in the tag, so bindView never has to search the
		 * view tree.
		 */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			Bundle savedState = ImsGroupHistoryFragment.this.savedState;
			View view = getLayoutInflater().inflate(R.layout.ims_history_items, null);
			
			ViewHolder holder = new ViewHolder();
			holder.dateHeader = (TextView) view.findViewById(R.id.pcl_header);
			holder.checkBox = (CheckBox) view.findViewById(R.id.item_select);
			holder.nameText = (TextView) view.findViewById(R.id.pcl_name);
			holder.typeIcon = (ImageView) view.findViewById(R.id.pcl_type);
			holder.numberText = (TextView) view.findViewById(R.id.pcl_number);
			holder.timeText = (TextView) view.findViewById(R.id.pcl_time);
			holder.contactImage = (ImageView) view.findViewById(R.id.contact_image);
			holder.messageText = (TextView) view.findViewById(R.id.pcl_duration);
			holder.notificationText = (TextView) view.findViewById(R.id.notification);
			holder.contentLayout = (LinearLayout) view.findViewById(R.id.pcl_content);
			holder.headerLayout = (LinearLayout) view.findViewById(R.id.header);
			
			 
			view.setTag(holder);

			return view;
		}

		/**
		 * Fills a reused row from the cursor's current position. It also shows or hides the date
		 * header, sets the checkbox state, unread badge and click handlers, and may trigger
		 * loading of the next page.
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ViewHolder holder = (ViewHolder)view.getTag();	
			
			firstVisiblePosition = historyList.getFirstVisiblePosition();
			
			View v = historyList.getChildAt(0);
			firstVisibleOffset = (v == null)? 0 : v.getTop();
			
			if(inSelectionMode)
			{
				holder.checkBox.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.checkBox.setVisibility(View.GONE);
				holder.checkBox.setChecked(false);
			}
			
			// Paging trigger. For example, if 20 rows are loaded and row 19 is bound, the loader
			// restarts. If the reload again has 20 rows, updateCursor sets allRowsLoaded and this
			// stops firing.
			if(cursor.getPosition() == rowCount -1 && allRowsLoaded ==  false)
				LoaderManager.getInstance(ImsGroupHistoryFragment.this).restartLoader(0, null, ImsGroupHistoryFragment.this);
			final String number = cursor.getString(cursor.getColumnIndex("number"));
			
			String content = cursor.getString(cursor.getColumnIndex("messagecontent"));
			int messageType = cursor.getInt(cursor.getColumnIndex("messagetype"));	
			long date = cursor.getLong(cursor.getColumnIndex("date"));
			final long rowId = cursor.getLong(cursor.getColumnIndex("_id"));
			final String groupId = cursor.getString(cursor.getColumnIndex("groupid"));
			
			// A header is shown when this row's day differs from the previous row's day. At
			// position 0, moveToPosition(-1) fails, tempDate stays empty, and the header is shown.
			// The cursor must be moved back because the reads below use the current position.
			int currentPos = cursor.getPosition();
			
			DateFormat df = new SimpleDateFormat("dd, MMM yyyy"); // Just the date
	        String currentDate = df.format(cursor.getLong(cursor.getColumnIndex("date")));
	        String tempDate = "";
	        if(cursor.moveToPosition(currentPos-1))
	        {
	        	tempDate = df.format(cursor.getLong(cursor.getColumnIndex("date")));
	        }
	        cursor.moveToPosition(currentPos);
	        boolean dateOn = ( tempDate.equalsIgnoreCase("") || !currentDate.equalsIgnoreCase(tempDate) );
	        
	        
			if(dateOn)
			{
				holder.headerLayout.setVisibility(View.VISIBLE);
				DateFormat df1 = new SimpleDateFormat("dd, MMM yyyy"); // Just the date
		        String dateString = df1.format(date);
		        String todayString = df1.format(new Date());
		        // Yesterday is taken as now minus 24 hours, formatted to the same day pattern, so
		        // it can be compared as a string with the row's date.
		        String yesterdayString = df1.format(new Date(System.currentTimeMillis() - (1000 * 60 * 60 * 24)));
	
		        if (dateString.equals(todayString)) {
		            dateString = getString(R.string.today);
		        } else if (dateString.equals(yesterdayString)) {
		            dateString = getString(R.string.yesterday);
		        }
	
		        holder.dateHeader.setText(dateString);
			}
			else
			{
				holder.headerLayout.setVisibility(View.GONE);
			}
			// holder.groupId is set before setChecked so that a listener left from an earlier bind acts
			// on this row's group id. The checked state mirrors selectedGroupIds, so that listener
			// leaves the list unchanged.
			holder.groupId = groupId;
			if(selectedGroupIds.contains(groupId))
				holder.checkBox.setChecked(true);
			else
				holder.checkBox.setChecked(false);
			holder.timeText.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(date)));
			
			// Type 0 gets the outgoing icon, and types 1 and 2 both get the incoming icon. Any
			// other value leaves whatever icon the reused view already had.
			if (messageType == 0)			
				holder.typeIcon.setBackgroundResource(R.drawable.ims_outgoing);
			else if (messageType == 1)			
				holder.typeIcon.setBackgroundResource(R.drawable.ims_incoming);
			else if (messageType == 2) 
				holder.typeIcon.setBackgroundResource(R.drawable.ims_incoming);
			
			String name = "";
			// containsKey rather than a null check means a number with no contact name is cached
			// as-is and not queried again.
			if(!phoneNameCache.containsKey(number))
			{
				name = ContactUtils.getContactName(getActivity(), number);
				phoneNameCache.put(number, name);
			}
			else
				name = phoneNameCache.get(number);
			
			// Group rows take their title and participant count from the database. The contact
			// name looked up above is used only for rows without a group.
			if(groupId != null)
			{
				holder.nameText.setText(DialerDatabase.getInstance(getActivity()).getGroupName(groupId));
				holder.numberText.setText(DialerDatabase.getInstance(getActivity()).getGroupNumbers(groupId).length+" Participants");
			}
			else
			{
				// Without a contact name, the number becomes the title and the second line reads
				// "unknown".
				if (name == null || name.equals(""))
				{
					holder.nameText.setText(number);
					holder.numberText.setText("" + getString(R.string.unknown));
						
				}
				else
				{
					holder.nameText.setText(name);
					holder.numberText.setText(number);
				}
			}
			
			Bitmap photo = null;
			if(!photoCache.containsKey(number))
			{
				photo = ContactUtils.getContactPhoto(getActivity(), number);
				photoCache.put(number, photo);
			}
			else
				photo = photoCache.get(number);
			
			// Group rows always show the group icon, even if a photo was found for the number.
			if(groupId != null)
			{
				holder.contactImage.setImageResource(R.drawable.ic_action_group);
			}
			else if(photo == null) 
			{
				holder.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
			}
			else
			{
				holder.contactImage.setImageBitmap(photo);
			}
			
			holder.messageText.setText(SmileyParser.addSmileys(context, content));
			
			// Unread count comes from the per-number query or the per-group query, and the badge
			// is hidden when the count is zero.
			int count = 0;
			if(groupId == null)
				count = DialerDatabase.getInstance(getActivity()).getUnreadMessageCount(number);
			else
				count = DialerDatabase.getInstance(getActivity()).getGroupUnreadCount(groupId);
			
			if(count > 0)
			{
				holder.notificationText.setVisibility(View.VISIBLE);
				holder.notificationText.setText(count+"");
			}
			else
			{
				holder.notificationText.setVisibility(View.GONE);
			}
				
			// A new listener is set on every bind so the captured rowId, number and groupId belong
			// to the row now shown. It opens the conversation, marks its messages notified, and
			// returns the activity to its root.
			holder.contentLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) { //Go to message conversation window
					Intent intent = new Intent(getActivity(), SendMessageActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
					intent.putExtra("_id", rowId);
					
					if(groupId != null)
					{
						intent.putExtra("groupid", groupId);
						intent.putExtra("selectednumbers", DialerDatabase.getInstance(getActivity()).getGroupNumbers(groupId));
					}
					else
						intent.putExtra("number", number);
					startActivity(intent);
					if(groupId == null)
						DialerDatabase.getInstance(getActivity()).markMessagesNotified(number);
					else
						DialerDatabase.getInstance(getActivity()).markGroupMessagesNotified(groupId);
					((IMSFragmentActivity)getActivity()).returnToRoot();
				}
			});
			
			// Adding only when the id is absent and removing only when it is present keeps
			// selectedGroupIds free of duplicates. Unchecking any row also clears the select-all
			// box.
			holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The row's holder is reached through the checkbox's grandparent view, so this
					// relies on the checkbox sitting two levels below the row's root view.
					ViewHolder holder1 = (ViewHolder)((View)buttonView.getParent().getParent()).getTag();
					if(selectedGroupIds.contains(holder1.groupId) && !isChecked)
					{
						selectedGroupIds.remove(holder1.groupId);
						
						if(selectAllCheckBox.isChecked())
							selectAllCheckBox.setChecked(false);
					}
					else if(!selectedGroupIds.contains(holder1.groupId) && isChecked)
					{
						selectedGroupIds.add(holder1.groupId);
					}
				}
			});
		}
	}
	
	/**
	 * Called with each load result. rowCount was already set by the loader, so a change from
	 * previousRowCount means new rows arrived. For example, going from 0 to 15 restores the scroll
	 * position and allows another page, while 15 followed by 15 marks everything loaded.
	 */
	public void updateCursor(Cursor c)
	{	
		adapter.swapCursor(c);
		if(this.rowCount != this.previousRowCount)
		{
			historyList.setSelectionFromTop(firstVisiblePosition, firstVisibleOffset);
			previousRowCount = rowCount;
			pageIndex ++;
			allRowsLoaded = false;
		}
		else
		{
			allRowsLoaded = true;
		}
	}
	
	/**
	 * Does nothing outside selection mode. Otherwise it clears the picks, hides the select-all
	 * header, restores the activity's delete icon, and rebinds the rows so the checkboxes are
	 * hidden and unchecked.
	 */
	public void exitSelectionMode()
	{
		if(inSelectionMode)
		{
			inSelectionMode = false;
			selectedGroupIds.clear();
			selectAllHeader.setVisibility(View.GONE);
			View item = getActivity().findViewById(R.id.delete_ims_log);
			item.setBackgroundResource(android.R.drawable.ic_menu_delete);
			adapter.notifyDataSetChanged();
		}
	}

	public void toggleSelectionMode()
	{
		if(! inSelectionMode)
		{
			// With an empty cursor there is nothing to select, so selection mode is not entered.
			if(cursor.getCount() == 0)
			{}
			else
			{
				inSelectionMode = true;
				selectAllHeader.setVisibility(View.VISIBLE);
				selectAllCheckBox.setChecked(false);
				View item = getActivity().findViewById(R.id.delete_ims_log);
				item.setBackgroundResource(android.R.drawable.ic_delete);
				adapter.notifyDataSetChanged();
			}
		}
		else
		{
			exitSelectionMode();

		}			
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		this.savedState = savedInstanceState;
		// Loader id 0 is the same id every restartLoader call uses, so a restart replaces this
		// load and does not start a second one.
		LoaderManager.getInstance(this).initLoader(0, null, this);
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {	
		rootView = (ViewGroup) inflater.inflate(R.layout.ims_history_layout, null);
		searchText = (EditText) rootView.findViewById(R.id.searchText);				
		searchText.addTextChangedListener(new SearchTextWatcher());

		// Initialize CreateGroupButton
		android.widget.ImageButton createGroupButton = (android.widget.ImageButton) rootView.findViewById(R.id.create_group_button);

		createGroupButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), IMSPeopleSelectionActivity.class);
				intent.putExtra("showgroupname", true);			
				// Request code 1001 is matched in onActivityResult to handle the chosen group
				// members.
				startActivityForResult(intent, 1001);
			}
		});
		
		Button actionButton = (Button) rootView.findViewById(R.id.take_action);
		actionButton.setOnClickListener(this);
		
		selectAllHeader = (LinearLayout) rootView.findViewById(R.id.select_all_header);
		selectAllCheckBox = (CheckBox) rootView.findViewById(R.id.edit_option_select_all);
		// The selection list is created here, before onActivityCreated builds the adapter whose
		// bindView reads it.
		selectedGroupIds = new ArrayList<String>();
		
		return rootView;
	}

	private class SearchTextWatcher implements TextWatcher{

		@Override
		public void afterTextChanged(Editable s) {	

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
			// Empty text is treated as null. A reload runs only when this value differs from the
			// last query, so clearing an already empty box restarts nothing, while typing "a" and
			// then "ab" restarts twice.
			String search = searchText.getText().toString();
			if( TextUtils.isEmpty(search) )			
				search = null;
			
			if ((searchQuery != null || search != null) &&
					(searchQuery == null || !searchQuery.equals(search) )){
				searchQuery = search;				
				LoaderManager.getInstance(ImsGroupHistoryFragment.this).restartLoader(0, null, ImsGroupHistoryFragment.this);

			}

		}
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		updateCursor( (Cursor) data);		
		
	}

	/**
	 * The loader reads the search box again itself, then queries matching messages for non-empty
	 * text or group summaries otherwise. If an SQLException occurs, the cursor field keeps its
	 * earlier value, which is returned again.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CursorLoaderBase(getActivity()) {
			@Override
			public Object loadInBackground() {
				try
				{
					if(searchText != null)
						searchQuery = searchText.getText().toString();	

					if (searchQuery != null && !searchQuery.equals(""))
						cursor = DialerDatabase.getInstance(getActivity()).searchMessages(searchQuery);
					else
						cursor = DialerDatabase.getInstance(getActivity()).getGroupSummaries();
				}catch( SQLException e )
				{
					e.printStackTrace();
				}
				// rowCount is updated here, off the main thread, before updateCursor compares it
				// with previousRowCount.
				if( cursor != null )
				{
					rowCount = cursor.getCount();
					watchCursor(cursor, DialerDatabase.messagesUri);
				}
				return cursor;
			} };
	}

	/**
	 * Detaches the cursor so the adapter no longer reads a cursor whose data the loader is
	 * discarding.
	 */
	@Override
	public void onLoaderReset(Loader loader) {
		adapter.swapCursor(null);		
	}
	
	/**
	 * After a successful selection, the chosen numbers are forwarded as a String array, along with
	 * the group name and the create_group flag, to SendMessageActivity.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 1001) //Returned from IMSPeopleSelectionActivity  for group creation
		{
			if(resultCode == Activity.RESULT_OK)
			{
				ArrayList<String> numbers = data.getStringArrayListExtra("selectednumbers");
				String groupName = data.getStringExtra("groupname");
				
				Log.d("MobileDialer", "Selected numbers "+numbers);
				
				Intent intent = new Intent(getActivity(), SendMessageActivity.class);
				intent.putExtra("selectednumbers", numbers.toArray(new String[numbers.size()]));
				intent.putExtra("groupname", groupName);
				intent.putExtra("create_group", true);
				startActivity(intent);
			}
			else if(resultCode == Activity.RESULT_CANCELED)
			{
				Toast.makeText(getActivity(), "Selection Canceled", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		hideKeyboard();
	}
	
	private void hideKeyboard(){
		InputMethodManager imm = (InputMethodManager) ( getActivity().getSystemService(Context.INPUT_METHOD_SERVICE) );
		imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
	}
	
	/**
	 * Leaving the screen ends selection mode, so stale picks are not kept.
	 */
	@Override
	public void onStop() {
		super.onStop();
		exitSelectionMode();
		hideKeyboard();
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.take_action)
		{
			// Joins the selected ids with commas; for example, ["7","9"] becomes "7,9".
			String ids ="";
			for(int i=0; i<selectedGroupIds.size(); i++)
			{
				if(ids.length() == 0)
					ids = ids + selectedGroupIds.get(i);
				else
					ids += ","+selectedGroupIds.get(i);
			}
			
			// With select-all checked, every group's messages are cleared in one call, and the
			// joined ids are not used.
			if(selectAllCheckBox.isChecked()){
				DialerDatabase.getInstance(getActivity()).clearGroupMessages();
			}
			else{
				DialerDatabase.getInstance(getActivity()).deleteGroupsByIds(ids);
			}
			
			((IMSFragmentActivity)getActivity()).returnToRoot();
			exitSelectionMode();
						
		}

	}
}
